/*
 * Carries a result callback across processes as a parcelable binder. The sending side makes its
 * stub on the first writeToParcel call and writes it into the parcel. The receiving side wraps
 * that binder as an IResult proxy. A result that reaches the stub is posted to the handler when
 * there is one, and otherwise goes straight to onReceiveResult, which subclasses override.
 */
package app.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class BundleResultReceiver implements Parcelable {
    public static final Parcelable.Creator<BundleResultReceiver> CREATOR = new ResultReceiverCreator();
    /**
     * Null on the local side until the first writeToParcel; in an instance rebuilt from a parcel
     * it holds the remote proxy.
     */
    IResult binder;
    final boolean local;
    final Handler handler;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Holding the lock means concurrent writes create only one stub, so every parcel written
        // from this instance carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ReceiverStub();
            }
            out.writeStrongBinder(this.binder.asBinder());
        }
    }

    /**
     * Rebuilt instances have no handler and are not local, so results they receive are never
     * posted to a thread.
     */
    BundleResultReceiver(Parcel in) {
        this.local = false;
        this.handler = null;
        this.binder = IResult.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Empty by default; subclasses override it to consume the result code and bundle.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    final class ReceiverStub extends IResult.Stub {
        @Override
        public final void onReceiveResult(int resultCode, Bundle resultData) {
            if (BundleResultReceiver.this.handler != null) {
                // Runs the delivery on the handler's thread instead of the binder thread that made
                // the call.
                BundleResultReceiver.this.handler.post(new ResultDelivery(resultCode, resultData));
            } else {
                BundleResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    final class ResultDelivery implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDelivery(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public final void run() {
            BundleResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
