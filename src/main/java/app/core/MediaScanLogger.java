package app.core;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Listener for the media scan of a saved share image; it only builds a message that is never output.
 */
final class MediaScanLogger implements MediaScannerConnection.OnScanCompletedListener {
    private ShareImageBuilder builder;

    MediaScanLogger(ShareImageBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // The path is ignored, and the uri may be null when the scan fails.
        new StringBuilder("-> uri=").append(uri);
    }
}
