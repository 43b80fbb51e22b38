/*
 * Model loader for string models built on a Uri-to-InputStream loader; its Factory looks that
 * loader up in the registry each time build is called.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public final class StringStreamLoader extends StringUriLoader<InputStream> implements ModelLoader<String, InputStream> {

    public static final class Factory implements LoaderFactory<String, InputStream> {
        @Override
        public final ModelLoader<String, InputStream> build(Context context, LoaderRegistry registry) {
            return new StringStreamLoader(registry.getLoader(Uri.class, InputStream.class));
        }
    }

    public StringStreamLoader(ModelLoader<Uri, InputStream> modelLoader) {
        super(modelLoader);
    }
}
