/*
 * Renders the current day page into an image, saves it and shares it through ShareImageBuilder.
 * The activity's date row, the activity title (zmanim layout only) and the first child of the
 * day's scroll view are stacked in that order. A footer with the app link text, a colour and the
 * launcher icon is added. The file name is built from a prefix plus the day's date.
 */
package app.core;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.R;

import java.io.File;
import java.util.Locale;

final class ShareDayRunnable implements Runnable {
    private DayFragment fragment;
    private DayFragment.DayView dayView;

    ShareDayRunnable(DayFragment fragment, DayFragment.DayView dayView) {
        this.fragment = fragment;
        this.dayView = dayView;
    }

    @Override
    public final void run() {
        // A fragment position of 7 selects the zmanim variant, which adds the title view and a
        // prefix based on the title.
        boolean isZmanim = fragment.getPosition() == 7;

        // Collect the views to render into the image
        View inflatedDate2 = fragment.getActivity().findViewById(R.id.date_row1);
        ScrollView scrollView = ((ScrollView) dayView.findViewById(R.id.scrollView));

        View scrollViewChild0 = scrollView.getChildAt(0);

        int imageSize = ContextCompat.getColor(fragment.getContext(), R.color.holiday_event);
        ShareImageBuilder imageBuilder = new ShareImageBuilder(imageSize, imageSize);
        imageBuilder.addView(inflatedDate2, imageSize);
        TextView inflatedTitle = ((TextView) fragment.getActivity().findViewById(R.id.title));
        if (isZmanim)
            imageBuilder.addView(inflatedTitle, imageSize);
        // The scroll view's content child, not the scroll view itself, is added, with the
        // share_content_background colour.
        imageBuilder.addView(scrollViewChild0, ContextCompat.getColor(fragment.getContext(), R.color.share_content_background));
        imageBuilder.setFooter(fragment.getString(R.string.linkAppPlay), imageSize,
                ContextCompat.getColor(fragment.getContext(), R.color.icon_on_primary),
                ContextCompat.getDrawable(fragment.getContext(), R.mipmap.ic_launcher));

        //Prepare the filename
        String prefix = isZmanim ? "zmanim_" + inflatedTitle.getTag().toString().replaceAll("\\W+", "_") : "info";
        // Runs of non-word characters in the title tag become underscores, so "Shabbat Times"
        // gives "zmanim_Shabbat_Times". The gregorian year, month and day fields are each
        // incremented by one and zero-padded to 4, 2 and 2 digits; month field 0 and day field 4
        // give "-01-05".
        String path = String.format(Locale.US, "%s_%04d-%02d-%02d", prefix, dayView.day.gregorian.year + 1,
                dayView.day.gregorian.month + 1, dayView.day.gregorian.day + 1);

        // Save and share image
        File file = null;
        try {
            file = imageBuilder.saveImage(fragment.getContext(), path);
        } catch (Exception ex) {
            // A failed save is logged to Crashlytics and leaves file null, which the check below
            // turns into an error toast.
            Crashlytics.logException(ex);
        }

        if (file == null) {
            showFileSaveError();
        } else {
            showFileSavedToast(file);
            ShareImageBuilder.shareImage(fragment.getContext(), file);
        }
    }

    private void showFileSaveError() {
        Toast.makeText(fragment.getContext(), R.string.FailedToSaveImage, Toast.LENGTH_LONG).show();
    }

    /**
     * FileSaved is a format string, filled in with the saved file's path.
     */
    private void showFileSavedToast(File saved) {
        Toast.makeText(fragment.getContext(), String.format(
                fragment.getResources().getString(R.string.FileSaved), saved.getPath()), Toast.LENGTH_SHORT).show();
    }
}
