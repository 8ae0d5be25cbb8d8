/*
 * Renders a TableLayout of TextView rows from separator-joined strings, and can scale the text by
 * a pinch or by buttons. Data passes through static buffers: callers fill TABLE_TITLE_STRINGS and
 * TABLE_CONTENT_STRINGS, and the read methods strip the leading separator to give the form that
 * setTitle and setContent split. The setters only store values, so they must run before build(),
 * which draws from them and then empties the buffers. The zoom field is shared by newRow and
 * setZoom, so rows built after a zoom start at the current scale.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.regex.Pattern;

/**
 * A table of text cells built from two strings: the title (the column names) and the content (the
 * cells of every row, row after row). Callers append each name and cell to the static buffers with
 * LEGACY_COLUMN_SEPERATOR in front of it, read them with readLegacyTitle() and readLegacyContent(),
 * and build() empties the buffers once the table is drawn.
 */
public class LegacyTableView extends TableLayout {
    /**
     * Static, so they are shared by every instance and every caller until build() resets them.
     */
    public static String TABLE_TITLE_STRINGS = "";
    public static String TABLE_CONTENT_STRINGS = "";
    /**
     * The ASCII unit separator, a character that table values do not hold.
     */
    public static String LEGACY_COLUMN_SEPERATOR = "\u001F";

    private static final float TEXT_SIZE_SP = 14f;
    private static final float ZOOM_STEP = 1.25f;

    /**
     * Hold the split cells. contents is read in slices of titles.length, one slice per row.
     */
    private String[] titles = new String[0];
    private String[] contents = new String[0];
    private int tablePadding = 0;
    private boolean zoomEnabled = false;
    private boolean showZoomControls = false;
    /**
     * Scale applied to TEXT_SIZE_SP; 1 gives 14 sp.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public LegacyTableView(Context context) {
        this(context, null);
    }

    public LegacyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dark background shows between the cells as grid lines.
        setBackgroundColor(Color.GRAY);
        // The scale factor is relative to the previous event, so multiplying it into zoom
        // accumulates the pinch: two steps of 1.1 give a zoom of 1.21.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * The column names in the title buffer, without the separator in front of the first.
     */
    public static String readLegacyTitle() {
        return dropLeadingSeparator(TABLE_TITLE_STRINGS);
    }

    /**
     * The cells in the content buffer, without the separator in front of the first.
     */
    public static String readLegacyContent() {
        return dropLeadingSeparator(TABLE_CONTENT_STRINGS);
    }

    /**
     * Only one separator is removed, so a buffer that starts with two still keeps an empty first
     * cell.
     */
    private static String dropLeadingSeparator(String text) {
        if (text.startsWith(LEGACY_COLUMN_SEPERATOR)) {
            return text.substring(LEGACY_COLUMN_SEPERATOR.length());
        }
        return text;
    }

    private static String[] split(String text) {
        // Without this check an empty string would split into one empty cell, which would draw a
        // title row with a single blank column.
        if (text.isEmpty()) {
            return new String[0];
        }
        // The separator is quoted so that it is matched literally. The limit -1 keeps trailing
        // empty cells: "a", separator, "b", separator splits into three cells, the last one empty,
        // and not into two.
        return text.split(Pattern.quote(LEGACY_COLUMN_SEPERATOR), -1);
    }

    /**
     * Column names joined by LEGACY_COLUMN_SEPERATOR.
     */
    public void setTitle(String title) {
        titles = split(title);
    }

    /**
     * Cells joined by LEGACY_COLUMN_SEPERATOR, row after row; each row has one cell per title.
     */
    public void setContent(String content) {
        contents = split(content);
    }

    /**
     * Padding of every cell, in dp.
     */
    public void setTablePadding(int padding) {
        tablePadding = padding;
    }

    /**
     * Lets a pinch scale the table's text.
     */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Shows zoom in and out buttons above the table.
     */
    public void setShowZoomControls(boolean show) {
        showZoomControls = show;
    }

    /**
     * Draws the title row and the content rows, then empties the static buffers so that the next
     * load starts from nothing.
     */
    public void build() {
        // Each call starts from an empty table, so calling build() again does not stack rows on
        // top of the old ones.
        removeAllViews();
        if (showZoomControls) {
            ZoomControls zoomControls = new ZoomControls(getContext());
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setZoom(zoom * ZOOM_STEP);
                }
            });
            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setZoom(zoom / ZOOM_STEP);
                }
            });
            zoomControls.setBackgroundColor(Color.WHITE);
            // The zoom controls become the first child; setZoom skips them because they are not a
            // TableRow.
            addView(zoomControls);
        }
        // With no titles there is no row width, and the loop below would step by zero forever, so
        // no rows are drawn.
        if (titles.length > 0) {
            addView(newRow(titles, 0, titles.length, true));
            // For example, 3 titles and 7 cells give rows starting at 0, 3 and 6. Math.min cuts
            // the last row to the single cell at index 6 instead of reading past the array.
            for (int start = 0; start < contents.length; start += titles.length) {
                addView(newRow(contents, start, Math.min(start + titles.length, contents.length), false));
            }
        }
        // Cleared after drawing, so the next caller's appends begin from empty rather than after
        // this table's data.
        TABLE_TITLE_STRINGS = "";
        TABLE_CONTENT_STRINGS = "";
    }

    private TableRow newRow(String[] cells, int start, int end, boolean isTitle) {
        TableRow row = new TableRow(getContext());
        // Converts the dp padding to pixels for this screen: 4 dp at a density of 2 gives 8 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tablePadding,
                getResources().getDisplayMetrics()));
        for (int i = start; i < end; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(cells[i]);
            cell.setPadding(padding, padding, padding, padding);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP * zoom);
            cell.setTextColor(Color.BLACK);
            cell.setBackgroundColor(isTitle ? Color.LTGRAY : Color.WHITE);
            if (isTitle) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.MATCH_PARENT);
            // The 1 px margins leave the gaps where the gray table background shows through as
            // grid lines.
            params.setMargins(1, 1, 1, 1);
            row.addView(cell, params);
        }
        return row;
    }

    private void setZoom(float newZoom) {
        // Rows already drawn are resized in place, and newRow reads zoom for any row built later;
        // a zoom of 1.25 gives 17.5 sp.
        zoom = newZoom;
        for (int r = 0; r < getChildCount(); r++) {
            if (getChildAt(r) instanceof TableRow) {
                TableRow row = (TableRow) getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    ((TextView) row.getChildAt(c)).setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP * zoom);
                }
            }
        }
    }

    /**
     * The cells take no touches, so every touch on the table reaches here. A two-finger touch
     * keeps the scrolling parents from taking the pinch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) {
            if (event.getPointerCount() > 1) {
                // Only a touch with more than one pointer blocks the parent, so a one-finger drag
                // can still be taken by a scrolling parent.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scaleDetector.onTouchEvent(event);
            // Returning true claims the gesture, so the following move and up events also arrive
            // here for the detector.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
