/*
 * View that holds a tab's text, icon and custom layout id, read once from its XML attributes
 * during construction.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public final class TabItem extends View {

    final int customLayout;

    final Drawable icon;

    final CharSequence text;

    public TabItem(Context context) {
        this(context, null);
    }

    public TabItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        StyledAttributes styledAttributes = new StyledAttributes(context, context.obtainStyledAttributes(attributeSet, DesignStyleable.TabItem));
        this.text = styledAttributes.typedArray.getText(DesignStyleable.TabItem_android_text);
        this.icon = styledAttributes.getDrawable(DesignStyleable.TabItem_android_icon);
        // A default of 0 stands for no custom layout given.
        this.customLayout = styledAttributes.typedArray.getResourceId(DesignStyleable.TabItem_android_layout, 0);
        // Recycled only after all three values are read, since the TypedArray must not be accessed
        // once recycled.
        styledAttributes.typedArray.recycle();
    }
}
