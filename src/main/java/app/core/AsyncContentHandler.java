/*
 * Builds ContentResolver requests for ContentOperations.execute and turns incoming Messages into
 * query callbacks. Each request method fills a ContentOperations.Operation with a numeric type
 * code (1 query, 2 insert, 3 update, 4 delete, 5 batch), the context's ContentResolver, this
 * handler as target and a caller-chosen token, then passes it on. handleMessage expects msg.obj to
 * be such an Operation, msg.what the token and msg.arg1 the type code. Only code 1 reaches
 * onQueryComplete, which does nothing unless a subclass overrides it.
 */
package app.core;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.core.ContentOperations.Operation;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

//------------------------------------------------------------------------------
// base handler for asynchronous content operations
//------------------------------------------------------------------------------
public class AsyncContentHandler extends Handler {

	/**
	 * Static, so every instance draws from one shared sequence; getAndIncrement wraps from
	 * Integer.MAX_VALUE to Integer.MIN_VALUE rather than failing.
	 */
	private static AtomicInteger tokenCounter = new AtomicInteger(0);
	/**
	 * Always this instance; it is stored in each Operation as the handler meant to receive that
	 * operation's Message.
	 */
	private AsyncContentHandler handler = this;
	private Context context;
	
	
	/**
	 * The implicit no-argument Handler constructor binds to the Looper of the constructing thread,
	 * so that thread must have one, and handleMessage runs on it.
	 */
	public AsyncContentHandler(Context context) {
		this.context = context;
	}
	
	//--------------------------------------------------------------------------
	// next operation token number
	//--------------------------------------------------------------------------
	public static int nextToken() {
		// Returns the value before incrementing, so the first token handed out is 0.
		return tokenCounter.getAndIncrement();
	}

	//--------------------------------------------------------------------------
	// starts asynchronous query
	//--------------------------------------------------------------------------
	public final void query(int token, Uri uri, String[] projection, String selection, String[] selectArgs, String sortOrder) {
		Operation op = new Operation();
		// Type 1 is the only code handleMessage turns into a callback; handleMessage reads the
		// token back from msg.what, so callers can match results to requests by token.
		op.type = 1;
		op.resolver = context.getContentResolver();
		op.handler = handler;
		op.token = token;
		op.cookie = null;
		op.uri = uri;
		op.projection = projection;
		op.selection = selection;
		op.selectionArgs = selectArgs;
		op.sortOrder = sortOrder;
		ContentOperations.execute(context, op);
	}
	
	//--------------------------------------------------------------------------
	// starts asynchronous insert
	//--------------------------------------------------------------------------
	public final void insert(int token, Uri uri, ContentValues cv) {
	    Operation op = new Operation();
	    op.type = 2;
	    op.resolver = context.getContentResolver();
	    op.handler = handler;
	    op.token = token;
	    op.cookie = null;
	    op.uri = uri;
	    op.values = cv;
	    op.delay = 0L;
	    ContentOperations.execute(context, op);		
	}
	
	//--------------------------------------------------------------------------
	// starts asynchronous update
	//--------------------------------------------------------------------------
	public final void update(int token, Uri uri, ContentValues cv) {
	    Operation op = new Operation();
	    op.type = 3;
	    op.resolver = context.getContentResolver();
	    op.handler = handler;
	    op.token = token;
	    op.cookie = null;
	    op.uri = uri;
	    op.values = cv;
	    // Selection is always null, so the update applies to every row the URI matches.
	    op.selection = null;
	    op.selectionArgs = null;
	    op.delay = 0L;
	    ContentOperations.execute(context, op);			
	}

	//--------------------------------------------------------------------------
	// starts asynchronous delete
	//--------------------------------------------------------------------------
	public final void delete(int token, Uri uri) {
	    Operation op = new Operation();
	    op.type = 4;
	    op.resolver = context.getContentResolver();
	    op.handler = handler;
	    op.token = token;
	    op.cookie = null;
	    op.uri = uri;
	    // As with update, there is no selection: the URI alone decides which rows are deleted.
	    op.selection = null;
	    op.selectionArgs = null;
	    op.delay = 0L;
	    ContentOperations.execute(context, op);	
	}

	//--------------------------------------------------------------------------
	// starts asynchronous batch
	//--------------------------------------------------------------------------
	public final void applyBatch(int token, String authority, ArrayList<ContentProviderOperation> cpo) {
	    Operation op = new Operation();
	    op.type = 5;
	    op.resolver = context.getContentResolver();
	    op.handler = handler;
	    op.token = token;
	    op.cookie = null;
	    // A batch is addressed by an authority and an operation list instead of a URI.
	    op.authority = authority;
	    op.operations = cpo;
	    op.delay = 0L;
	    ContentOperations.execute(context, op);		
	}
	
	//--------------------------------------------------------------------------
	// override to handle query completion
	//--------------------------------------------------------------------------
	public void onQueryComplete(int token, Cursor cursor) {
	}

	//--------------------------------------------------------------------------
	// handle message; only query results are delivered to a callback
	//--------------------------------------------------------------------------
	@Override
    public void handleMessage(Message msg) {
        Operation op = (Operation)msg.obj;
        int token = msg.what;
        switch (msg.arg1) {
            case 1:
            	// Hands the Cursor held in op.result to the subclass; a result that is not a
            	// Cursor would throw ClassCastException here.
            	onQueryComplete(token, (Cursor)op.result);
                break;
            // Messages for insert, update, delete, batch or unknown codes are dropped without any
            // callback.
            default:
                break;
        }
    }
}
