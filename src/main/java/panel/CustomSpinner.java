/*
 * Extends Spinner with open and close callbacks. performClick sets a flag and reports the opening
 * before the list is shown. onWindowFocusChanged reports the closing when the window regains focus
 * while the flag is set, then clears the flag. That flag is the only state the two methods share.
 */
package panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells a listener when its list opens and when it closes again. The list opens
 * on performClick; it has closed when the window gets the focus back while the list is open.
 */
public class CustomSpinner extends Spinner {

    /**
     * Hears the opening and the closing of the spinner's list.
     */
    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private OnSpinnerEventsListener mListener;
    /**
     * Stays true from a tap that opened the list until its close is reported. A focus gain without
     * a prior tap, such as returning from another screen, reports nothing.
     */
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    /**
     * The open list holds the focus; when the spinner's window has it again, the list closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOpenInitiated && hasWindowFocus) {
            // The flag is cleared before the listener runs, so one opening gives one close call.
            mOpenInitiated = false;
            if (mListener != null) {
                mListener.onSpinnerClosed(this);
            }
        }
    }
}
