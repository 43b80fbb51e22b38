package app.core;

import android.view.View;

public final class OpaquePageTransformer implements ViewTransformer {
    @Override
    public final void transformPage(View view, float position) {
        // Every page stays fully opaque, whatever its scroll position.
        view.setAlpha(1.0f);
    }
}
