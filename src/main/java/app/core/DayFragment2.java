package app.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page of the intro (BaseActivity). The plain page shows the image, title and text of its
 * PageConfig; a page given permissions offers a button that asks for them. Subclasses bring their
 * own view, colours and title.
 */
public class DayFragment2 extends Fragment implements View.OnClickListener {

    /** Fills a page's image by the page type; the activity that shows the pages implements it. */
    public interface ImageCallback {
        void bindImage(ImageView iv, int type);
    }

    static DayFragment2 newInstance(PageConfig config) {
        Bundle args = new Bundle();
        args.putInt("type", config.type);
        args.putInt("primaryColor", config.primaryColor);
        args.putInt("secondaryColor", config.secondaryColor);
        args.putInt("imageRes", config.imageRes);
        args.putString("title", config.title);
        args.putCharSequence("text", config.text);
        args.putStringArray("calendarPermissions", config.calendarPermissions);
        args.putStringArray("contactPermissions", config.contactPermissions);
        DayFragment2 fragment = new DayFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        Bundle args = getArguments();
        View v = li.inflate(R.layout.intro_page, vg, false);
        ((TextView) v.findViewById(R.id.intro_title)).setText(args.getString("title"));
        ((TextView) v.findViewById(R.id.intro_text)).setText(args.getCharSequence("text"));
        ImageView image = (ImageView) v.findViewById(R.id.intro_image);
        if (args.getInt("imageRes") != 0)
            image.setImageResource(args.getInt("imageRes"));
        if (getActivity() instanceof ImageCallback)
            ((ImageCallback) getActivity()).bindImage(image, args.getInt("type"));
        if (getPermissions().length > 0) {
            View button = v.findViewById(R.id.intro_permission_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }
        return v;
    }

    /** The calendar permissions, then the contact and location ones, that this page asks for. */
    private String[] getPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        for (String key : new String[]{"calendarPermissions", "contactPermissions"}) {
            String[] group = getArguments().getStringArray(key);
            if (group != null)
                permissions.addAll(Arrays.asList(group));
        }
        return permissions.toArray(new String[0]);
    }

    /** The permission button asks for the page's permissions. */
    @Override
    public void onClick(View v) {
        requestPermissions(getPermissions(), 1);
    }

    /** Colour resource of the page's background. */
    public int getPrimaryColor() {
        return getArguments().getInt("primaryColor");
    }

    /** Colour resource of the button bar under the page. */
    public int getSecondaryColor() {
        return getArguments().getInt("secondaryColor");
    }

    /** Whether the user may go on past this page. */
    public boolean canSkip() {
        return true;
    }

    /** The page's title; none for a subclass page without a PageConfig. */
    public String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }
}
