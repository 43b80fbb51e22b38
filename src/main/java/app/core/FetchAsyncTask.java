/*
 * Resolves the redirect target of the first URL argument off the main thread, then on the main
 * thread hands a non-null target to handleRedirect with the stored context; a null result does
 * nothing.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;

final class FetchAsyncTask extends AsyncTask<String, Void, String> {

    private AdClientSettings adClient;
    private Context context;
    
    FetchAsyncTask(final AdClientSettings adClient, final Context context) {
        super();
        this.adClient = adClient;
        this.context = context;
    }

    @Override
    protected final String doInBackground(final String... array) {
        return HttpUtil.getRedirectLocation(array[0]);
    }
    
    @Override
    protected final void onPostExecute(final String s) {
        if (s != null) {
            this.adClient.handleRedirect(this.context, s);
        }
    }
}
