/*
 * Sends one tracking report to the AdClient server on the calling thread. actionType picks the
 * endpoint, banner click for 1 and message action for 2, and payload is written as the UTF-8
 * request body. The response code is read but not used, and I/O failures are dropped silently.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class ReportActionRunnable implements Runnable {

    private AdClientSettings adClient;
    private int actionType;
    private String payload;

    ReportActionRunnable(final AdClientSettings adClient, final int actionType, final String payload) {
        super();
        this.adClient = adClient;
        this.actionType = actionType;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String string = null;
        // Any other actionType leaves the URL string null; new URL then throws
        // MalformedURLException and run returns without sending.
        if (actionType == 1) {
            string = AdClientSettings.getServerUrl() + "/banners/bannerclick";
        } else if (actionType == 2) {
            string = AdClientSettings.getServerUrl() + "/messages/notifyaction";
        }
        final URL url;
        try {
            url = new URL(string);
        } catch (final MalformedURLException ex) {
            return;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            // Enabling output turns the request into a POST.
            httpURLConnection.setDoOutput(true);
            final OutputStream outputStream = httpURLConnection.getOutputStream();
            final BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(payload);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            // Reading the response code makes the request complete; its value is not used.
            httpURLConnection.getResponseCode();
        } catch (final IOException ex2) {
            // Failures are ignored
        } finally {
            // The connection is released even after an IOException.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
