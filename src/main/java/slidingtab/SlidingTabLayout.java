/*
 * Fills a horizontal LinearLayout with one TextView tab per page of a ViewPager's adapter and
 * keeps the tab colours in step with the pager. setViewPager builds the tabs, colours the current
 * one and adds a page-change listener. A tap on a tab sets the pager's page, which fires
 * onPageSelected and so markTab. Tab index and page index are the same because the tabs are added
 * in page order and nothing else is added to the layout.
 */
package slidingtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tenant.ourproperty.com.ourtenant.R;

/**
 * A strip of tabs for a ViewPager, one tab per page, each showing the page title. The tab of the
 * current page is drawn in the accent colour; tapping a tab selects its page.
 */
public class SlidingTabLayout extends LinearLayout {
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds one tab per page of the pager's adapter and keeps the marked tab on the current page.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clears earlier tabs, so a second call rebuilds the strip instead of appending to it.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A copy per loop turn, so each click listener selects its own page.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the strip's width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        markTab(pager.getCurrentItem());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
    }

    private void markTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // colour is a resource id, resolved to a colour value below. For three pages at
            // position 1, tab 1 is accent and tabs 0 and 2 are primary.
            int colour = i == position ? R.color.colorAccent : R.color.colorPrimary;
            getChildAt(i).setBackgroundColor(ContextCompat.getColor(getContext(), colour));
        }
    }
}
