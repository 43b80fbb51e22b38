/*
 * Composes several on-screen views into one PNG, stacked top to bottom, with an optional coloured
 * text strip below them, and hands the file to other apps. Callers add views with addView,
 * optionally call setFooter, then call saveImage, which renders every view into a bitmap as wide
 * as the widest one, writes it to the pictures directory and asks the media scanner to index it.
 * shareImage then sends the returned file through a chooser as a content URI.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A utility class that joins a set of views with a footer into an image
 * to be shared.
 */
public final class ShareImageBuilder {
    /**
     * Views in the order added, which is their top-to-bottom order in the image; null until the
     * first addView.
     */
    private ArrayList<ViewEntry> entries;
    private int maxWidth;
    private int minWidth;
    private String headerText;
    private int headerColor;
    private int textColor;
    /**
     * Height in pixels of the bottom strip; stays 0 until setFooter is called, and 0 means no
     * strip is drawn.
     */
    private int headerHeight;
    private int backgroundColor;
    private int cursorX;
    private int cursorY;
    private int footerColor;
    private Drawable icon;

    /**
     * backgroundColor fills the whole bitmap first, so it shows beside views narrower than the
     * widest.
     */
    public ShareImageBuilder(int backgroundColor, int footerColor) {
        this.backgroundColor = backgroundColor;
        this.cursorX = 0;
        this.cursorY = 0;
        this.minWidth = 0;
        this.maxWidth = 0;
        this.footerColor = footerColor;
    }

    public final void addView(View view, int backgroundColor) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        ViewEntry entry = new ViewEntry();
        entry.view = view;
        entry.backgroundColor = backgroundColor;
        entries.add(entry);
    }

    public final void setFooter(String label, int backgroundColor, int textColor, Drawable icon) {
        this.headerText = label;
        this.headerColor = backgroundColor;
        this.textColor = textColor;
        // 24 dp converted to pixels; at 480 dpi this is 480 / 160 * 24 = 72.
        this.headerHeight = (int) ((((float) Resources.getSystem().getDisplayMetrics().densityDpi) / 160.0f) * 24.0f);
        this.icon = icon;
    }

    public final File saveImage(Context context, String imageName) {
        Bitmap bitmap;
        // Nothing to draw, so no file is written and null is returned.
        if (entries == null || entries.size() == 0) {
            return null;
        }
        if (entries == null || entries.size() == 0) {
            bitmap = null;
        } else {
            int maxWidth = 0;
            int finalHeight = 0;
            for (ViewEntry entry : entries) {
                if (entry.view.getWidth() > maxWidth) {
                    maxWidth = entry.view.getWidth();
                }
                finalHeight += entry.view.getHeight();
            }
            // The strip height is added below the stacked views; it adds nothing if setFooter was
            // never called.
            finalHeight += this.headerHeight;
            int finalWidth = maxWidth;
            int startY = 0;
            // Views must already be laid out: a zero width or height makes createBitmap throw,
            // outside the try below. RGB_565 has no alpha channel.
            bitmap = Bitmap.createBitmap(maxWidth, finalHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(this.backgroundColor);
            int startX = 0;
            for (ViewEntry entry2 : entries) {
                int w = entry2.view.getWidth();
                int h = entry2.view.getHeight();
                // Narrower views are centred: a 1000 px view in a 1080 px image starts at x = 40;
                // an odd difference rounds down.
                startX = (finalWidth - w) / 2;
                // Save, translate and clip confine each view's background fill and drawing to its
                // own slot; restore undoes them before the next view.
                canvas.save();
                canvas.translate((float) startX, (float) startY);
                canvas.clipRect(0, 0, w, h);
                canvas.drawColor(entry2.backgroundColor);
                entry2.view.draw(canvas);
                canvas.restore();
                startY += h;
            }
            Paint halfAlphaPaint = new Paint();
            Rect bounds = new Rect();
            if (this.headerHeight > 0) {
                canvas.save();
                canvas.translate(0.0f, (float) startY);
                canvas.clipRect(0, 0, finalWidth, this.headerHeight);
                canvas.drawColor(this.headerColor);
                halfAlphaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                halfAlphaPaint.setColor(this.textColor);
                // Text size is two thirds of the strip height, e.g. 48 px for a 72 px strip.
                halfAlphaPaint.setTextSize((float) ((this.headerHeight << 1) / 3));
                halfAlphaPaint.setTextAlign(Paint.Align.LEFT);
                halfAlphaPaint.getTextBounds(this.headerText, 0, this.headerText.length(), bounds);
                // Centres the measured text bounds: x subtracts half the text width and
                // bounds.left from the midpoint; the baseline sits at half the strip height plus
                // half the text height, minus bounds.bottom.
                canvas.drawText(this.headerText, (((float) finalWidth) / 2.0f) - (((float) bounds.width()) / 2.0f) - ((float) bounds.left), (((float) this.headerHeight) / 2.0f) + (((float) bounds.height()) / 2.0f) + ((float) (-bounds.bottom)), halfAlphaPaint);
                if (this.icon != null) {
                    // With a 72 px strip the icon is 48 px square with 12 px padding, so it covers
                    // x 12 to 60 on the left.
                    int finalDim = (this.headerHeight << 1) / 3;
                    int padding = this.headerHeight / 6;
                    this.icon.setBounds(padding, padding, padding + finalDim, padding + finalDim);
                    this.icon.draw(canvas);
                    // The same drawable is re-bounded and drawn again at the right edge, mirroring
                    // the left copy.
                    this.icon.setBounds((finalWidth - finalDim) - padding, padding, finalWidth - padding, padding + finalDim);
                    this.icon.draw(canvas);
                }
                canvas.restore();
            }
            halfAlphaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            halfAlphaPaint.setColor(this.footerColor);
        }
        File fileToShare = null;
        // The file is imageName plus ".png" in this directory; FileOutputStream truncates any
        // existing file of that name.
        File picturesDir = CalendarUtils.getPictureDir();
        File fileToShare2 = new File(picturesDir, imageName + ".png");
        // try-with-resources closes the stream even on error; any exception is logged and null is
        // returned, because fileToShare is set only after compress succeeds.
        try (FileOutputStream out = new FileOutputStream(fileToShare2)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            fileToShare = fileToShare2;
            // A null MIME type array lets the scanner infer the type from the path;
            // MediaScanLogger receives the completion callback.
            MediaScannerConnection.scanFile(context, new String[]{fileToShare2.toString()}, null, new MediaScanLogger(this));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return fileToShare;
    }

    /**
     * Pairs a view with the colour painted behind it inside its own slot.
     */
    static final class ViewEntry {
        int backgroundColor;
        View view;

    }

    public static void shareImage(Context context, File imageFile) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/png");
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, letting the receiving app read the
        // content URI.
        shareIntent.addFlags(1);
        // getUriForFile throws IllegalArgumentException unless the file lies under a path
        // configured for this provider authority.
        shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(context, "com.nortetec.hebdate.fileprovider", imageFile));
        context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }
}
