/*
 * Builds the first-run welcome pager with a fading page transition and appends pages in order: a
 * welcome page, an animated intro page, a settings intro page, SettingsFragment, HelpFragment and,
 * only when some calendar, contacts or location permission is not granted, a permission page. It
 * implements the image callback so that the intro page, of secondType, gets the scrolling tiled
 * background driven by BackgroundAnimRunnable and ScrollUpdateListener. createBackgroundBitmap
 * builds that oversized bitmap.
 */
package app.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements DayFragment2.ImageCallback {

    /**
     * Page type codes passed in PageConfig and compared in bindImage to decide which page gets the
     * animated background.
     */
    private int firstType = 1;
    private int secondType = 2;
    private int thirdType = 3;
    private int fourthType = 4;

    /**
     * Draws the background onto a canvas twice the image's size: one copy centred, plus copies
     * shifted a full image up, down, left and right, then the logo centred. For a 100x80 image the
     * canvas is 200x160 with copies at (50,40), (50,-40), (50,120), (-50,40) and (150,40).
     */
    static Bitmap createBackgroundBitmap(WelcomeActivity activity) {
        Bitmap baseBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.spring_background);
        Bitmap bg = Bitmap.createBitmap(baseBitmap.getWidth() << 1, baseBitmap.getHeight() << 1, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bg);
        int halfWidth = baseBitmap.getWidth() / 2;
        int halfHeight = baseBitmap.getHeight() / 2;
        canvas.drawBitmap(baseBitmap, halfWidth, halfHeight, null);
        canvas.drawBitmap(baseBitmap, halfWidth, -halfHeight, null);
        canvas.drawBitmap(baseBitmap, halfWidth, halfHeight * 3, null);
        canvas.drawBitmap(baseBitmap, -halfWidth, halfHeight, null);
        canvas.drawBitmap(baseBitmap, halfWidth * 3, halfHeight, null);
        // The source bitmaps are recycled once drawn, since only the composed bitmap is kept.
        baseBitmap.recycle();
        baseBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_logo);
        canvas.drawBitmap(baseBitmap, (canvas.getWidth() - baseBitmap.getWidth()) / 2, (canvas.getHeight() - baseBitmap.getHeight()) / 2, null);
        baseBitmap.recycle();
        return bg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options.enabled = true;
        pager.transformer = new AlphaPageTransformer(this);
        PageConfig config = new PageConfig();
        config.type = firstType;
        config.primaryColor = R.color.welcome_page_primary;
        config.secondaryColor = R.color.welcome_page_secondary;
        config.imageRes = R.drawable.spring_background;
        config.title = getString(R.string.MenuWelcome);
         config.text = getString(R.string.WelcomeHTML);
        // Every page is appended at the end of the adapter's list and the adapter notified, so the
        // order of these blocks is the page order.
        DayFragment2 welcomeFragment = DayFragment2.newInstance(config);
        adapter.fragments.add(adapter.fragments.size(), welcomeFragment);
        adapter.notifyDataSetChanged();

        PageConfig animPage = new PageConfig();
        // secondType is the type bindImage recognises, so this page alone gets the animated
        // background.
        animPage.type = secondType;
        animPage.primaryColor = R.color.animatedWelcomePagePrimary;
        animPage.secondaryColor = R.color.animatedWelcomePageSecondary;
        animPage.imageRes = R.drawable.spring_background;
        animPage.title = getString(R.string.FirstTimeTitle);
        animPage.text = getString(R.string.FirstTimeText);
        DayFragment2 animFragment = DayFragment2.newInstance(animPage);
        adapter.fragments.add(adapter.fragments.size(), animFragment);
        adapter.notifyDataSetChanged();

        PageConfig configerPage = new PageConfig();
        configerPage.type = thirdType;
        configerPage.primaryColor = R.color.settingsPagePrimary;
        configerPage.secondaryColor = R.color.settingsPageSecondary;
        configerPage.imageRes = R.drawable.settings_background;
        configerPage.title = getString(R.string.SettingsTitle);
        configerPage.text = getString(R.string.SettingsText);
        DayFragment2 configerFragment = DayFragment2.newInstance(configerPage);
        adapter.fragments.add(adapter.fragments.size(), configerFragment);
        adapter.notifyDataSetChanged();

        SettingsFragment settingsFragment = new SettingsFragment();
        adapter.fragments.add(adapter.fragments.size(), settingsFragment);
        adapter.notifyDataSetChanged();

        HelpFragment helpFragment = new HelpFragment();
        adapter.fragments.add(adapter.fragments.size(), helpFragment);
        adapter.notifyDataSetChanged();

        List<String> calendarDenied = getDeniedPermissions(new String[]{
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
        });
        List<String> contactsDenied = getDeniedPermissions(new String[]{
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION
        });
        // The permission page is added only when at least one checked permission is denied.
        if (calendarDenied.size() > 0 || contactsDenied.size() > 0) {
            ArrayList<String> permissionText = new ArrayList<>(2);
            // Denied calendar access together with denied contacts gives one combined reminder;
            // otherwise whichever is denied gets its own line. Denied location adds a separate
            // line in any of these cases.
            if (calendarDenied.size() > 0 && contactsDenied.contains(Manifest.permission.READ_CONTACTS))
                permissionText.add(getString(R.string.PermissionReminder));
            else if (calendarDenied.size() > 0)
                permissionText.add(getString(R.string.PermissionCalendar));
            else if (contactsDenied.contains(Manifest.permission.READ_CONTACTS))
                permissionText.add(getString(R.string.PermissionContacts));
            if (contactsDenied.contains(Manifest.permission.ACCESS_FINE_LOCATION))
                permissionText.add(getString(R.string.PermissionLocation));
            CharSequence allText = new SpannableString("");
            for (String s : permissionText) {
                SpannableString ss = new SpannableString(s + "\n");
                BulletSpan bs = new BulletSpan(30);
                // The bullet span covers the text without its newline, while the alignment span
                // covers the whole line.
                ss.setSpan(bs, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlignmentSpan as = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                ss.setSpan(as, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                allText = TextUtils.concat(allText, ss);
            }
            PageConfig permPage = new PageConfig();
            permPage.type = thirdType;
            permPage.primaryColor = R.color.settingsPagePrimary;
            permPage.secondaryColor = R.color.settingsPageSecondary;
            // The denied permission lists travel with the page config so the page can act on
            // exactly those permissions.
            permPage.contactPermissions = contactsDenied.toArray(new String[0]);
            permPage.calendarPermissions = calendarDenied.toArray(new String[0]);
            permPage.imageRes = R.drawable.spring_background;
            permPage.title = getString(R.string.settingsHeader);
            permPage.text = allText;
            DayFragment2 permFragment = DayFragment2.newInstance(permPage);
            adapter.fragments.add(adapter.fragments.size(), permFragment);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void bindImage(ImageView iv, int type) {
        if (type == secondType) {
            iv.setBackgroundColor(Color.WHITE);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setVisibility(View.INVISIBLE);
            iv.post(new BackgroundAnimRunnable(this, iv));
        }
    }

    /**
     * Returns the permissions not granted, in the order given; empty names are skipped rather than
     * checked.
     */
    private ArrayList<String> getDeniedPermissions(String[] permissions) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String p : permissions) {
            if (!TextUtils.isEmpty(p)) {
                int checkResult = ContextCompat.checkSelfPermission(this, p);
                if (checkResult != PackageManager.PERMISSION_GRANTED)
                    deniedPermissions.add(p);
            }
        }
        return deniedPermissions;
    }

}
