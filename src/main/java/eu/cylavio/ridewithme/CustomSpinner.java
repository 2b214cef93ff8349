package eu.cylavio.ridewithme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that tells a listener when its dropdown opens and closes, so a screen can mark the
 * spinner as selected while it is open and act once the user is done with it (e.g. reload after
 * filters were changed in the dropdown). Opening is a click on the spinner; closing is the
 * spinner's window getting the focus back after the dropdown went away.
 */
public class CustomSpinner extends AppCompatSpinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The dropdown is shown by the super call; the listener hears of it first.
        mOpenInitiated = true;
        if (mListener != null)
            mListener.onSpinnerOpened();
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOpenInitiated && hasWindowFocus)
            performClosedEvent();
    }

    private void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null)
            mListener.onSpinnerClosed();
    }
}
