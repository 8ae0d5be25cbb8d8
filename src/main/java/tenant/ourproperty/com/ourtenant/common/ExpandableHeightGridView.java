/*
 * Measures a grid either as a plain GridView or, after setExpanded(true), against a very large
 * AT_MOST height so it reports the height of all its rows and stores that height in its own layout
 * params. The flag is only read during onMeasure and setExpanded does not request a new layout, so
 * set it before the first layout or request one afterwards.
 */
package tenant.ourproperty.com.ourtenant.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, takes the full height of its rows, so that every row shows
 * inside a scrolling parent.
 */
public class ExpandableHeightGridView extends GridView {
    /**
     * Off by default, so the grid keeps GridView measuring until setExpanded(true).
     */
    private boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest size a MeasureSpec holds, as AT_MOST, lets the grid measure all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // The stored height makes the parent lay the grid out at its full height on later
            // passes; getLayoutParams() must already be non-null here.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
