package app.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Base of the intro screen: a pager of the DayFragment2 pages that the subclass adds to
 * adapter.fragments in onCreate, on each page's primary colour, over a bar of back and next
 * buttons in its secondary colour. Next on the last page finishes with RESULT_OK; neither next nor
 * a swipe goes past a page whose canSkip() is false.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /** Screen options that the subclass sets in onCreate. */
    static final class Options {
        /** Shows the back button on every page after the first. */
        boolean enabled;
    }

    /**
     * The intro pager. Its transformer gets the back button and how far the first page has been
     * left, from 0 to 1.
     */
    public static final class Pager extends ViewPager {
        ViewPager.PageTransformer transformer;

        public Pager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    final Options options = new Options();
    Pager pager;
    DayPagerAdapter2 adapter;
    private View bar;
    private Button backButton;
    private Button nextButton;
    /** The page shown last; a swipe forward from it comes back while it can't be skipped. */
    private int shownPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        bar = findViewById(R.id.intro_bar);
        backButton = (Button) findViewById(R.id.intro_back);
        nextButton = (Button) findViewById(R.id.intro_next);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        adapter = new DayPagerAdapter2(getSupportFragmentManager());
        pager = (Pager) findViewById(R.id.intro_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has added its pages by now.
        shownPage = pager.getCurrentItem();
        showPage(shownPage);
    }

    private void showPage(int position) {
        DayFragment2 page = adapter.getItem(position);
        pager.setBackgroundColor(ContextCompat.getColor(this, page.getPrimaryColor()));
        bar.setBackgroundColor(ContextCompat.getColor(this, page.getSecondaryColor()));
        nextButton.setText(position == adapter.getCount() - 1 ? R.string.intro_done : R.string.intro_next);
        onPageScrolled(position, 0f, 0);
    }

    @Override
    public void onClick(View v) {
        int position = pager.getCurrentItem();
        if (v == backButton) {
            pager.setCurrentItem(position - 1);
        } else if (!adapter.getItem(position).canSkip()) {
            Toast.makeText(this, R.string.intro_cannot_skip, Toast.LENGTH_SHORT).show();
        } else if (position == adapter.getCount() - 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            pager.setCurrentItem(position + 1);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (position > shownPage && !adapter.getItem(shownPage).canSkip()) {
            Toast.makeText(this, R.string.intro_cannot_skip, Toast.LENGTH_SHORT).show();
            pager.setCurrentItem(shownPage);
            return;
        }
        shownPage = position;
        setTitle(adapter.getItem(position).getTitle());
        showPage(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        float shown = position == 0 ? offset : 1f;
        backButton.setVisibility(options.enabled && shown > 0f ? View.VISIBLE : View.INVISIBLE);
        if (pager.transformer != null)
            pager.transformer.transformPage(backButton, shown);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
