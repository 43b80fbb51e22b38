package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A menu icon that shows today's day of the month: the base icon with the day's number drawn in
 * its middle. Toolbar images showing it are kept out of key focus.
 */
public final class FocusDrawable extends Drawable {
    private final Drawable base;
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public FocusDrawable(Drawable base, String text, int textColor) {
        this.base = base;
        this.text = text;
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (base != null) {
            base.setBounds(bounds);
        }
        // The number takes about a third of the icon's height.
        paint.setTextSize(bounds.height() * 0.36f);
    }

    @Override
    public void draw(Canvas canvas) {
        if (base != null) {
            base.draw(canvas);
        }
        Rect bounds = getBounds();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // A little below the middle, under the page rings of a calendar icon.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() + bounds.height() * 0.08f - textBounds.exactCenterY(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return base != null ? base.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return base != null ? base.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (base != null) {
            base.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (base != null) {
            base.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
