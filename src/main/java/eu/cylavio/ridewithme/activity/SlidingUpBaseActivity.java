package eu.cylavio.ridewithme.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.cylavio.ridewithme.R;

/**
 * A screen with a map under a panel that slides up over it. The layout (getLayoutResId) holds the
 * map (@id/layoutMap), a Scrollable (createScrollable) whose content starts with a transparent
 * spacer (@id/slideUpSpacer) followed by the panel (@id/layoutSlideUp), and the floating buttons
 * (@id/fab, @id/layoutNavigationButton, @id/layoutOptionsButton).
 * At scroll 0 the panel shows only its top (the peek height) at the bottom of the screen;
 * scrolled by the spacer's height it covers the map. The floating buttons ride on the panel's
 * top edge. A touch on the transparent part above the panel that hits none of
 * getListOfActiveControls() goes to the map below. When the panel gets back to the bottom,
 * onSlidedBottom() is called.
 */
public abstract class SlidingUpBaseActivity<S extends Scrollable> extends AppCompatActivity
        implements ObservableScrollViewCallbacks {

    private static final long SLIDE_DURATION_MS = 250;

    protected FloatingActionButton mFab;
    protected View layoutSlideUp;
    protected ImageView imgSlideUp;
    protected View layoutNavigationButton;
    protected ImageView imgNavigationBtn;
    protected ImageView imgNavigationBtnBg;
    protected View layoutOptionsButton;
    protected ImageView imgOptionsBtn;
    protected ImageView imgOptionsBtnBg;

    protected S mScrollable;

    private View mSpacer;
    private View mMapLayer;
    /** How far the panel slides: the spacer's height. */
    private int mSlideRange = 0;
    private int mScrollY = 0;
    /** The panel has left the bottom since onSlidedBottom was last called. */
    private boolean mAwayFromBottom = false;
    /** The current gesture started above the panel, off the active controls: it goes to the map. */
    private boolean mTouchGoesToMap = false;
    private ValueAnimator mSlideAnimator;

    protected abstract int getLayoutResId();

    /** Finds the layout's scrollable and hooks it up; called once the layout is set. */
    protected abstract S createScrollable();

    /** Views above the map that take their own touches (buttons, the panel). */
    public abstract View[] getListOfActiveControls();

    /** The panel is back at the bottom. */
    public abstract void onSlidedBottom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mFab = findViewById(R.id.fab);
        layoutSlideUp = findViewById(R.id.layoutSlideUp);
        imgSlideUp = findViewById(R.id.imgSlideUp);
        layoutNavigationButton = findViewById(R.id.layoutNavigationButton);
        imgNavigationBtn = findViewById(R.id.imgNavigationBtn);
        imgNavigationBtnBg = findViewById(R.id.imgNavigationBtnBg);
        layoutOptionsButton = findViewById(R.id.layoutOptionsButton);
        imgOptionsBtn = findViewById(R.id.imgOptionsBtn);
        imgOptionsBtnBg = findViewById(R.id.imgOptionsBtnBg);
        mSpacer = findViewById(R.id.slideUpSpacer);
        mMapLayer = findViewById(R.id.layoutMap);

        mScrollable = createScrollable();

        if (imgSlideUp != null) {
            imgSlideUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mScrollY >= mSlideRange) {
                        slideDown();
                    } else {
                        slideUp();
                    }
                }
            });
        }

        // The spacer fills the screen above the panel's peek; it is sized once the window's
        // height is known, and again whenever it changes.
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateSlideRange(content.getHeight());
            }
        });
    }

    private void updateSlideRange(int screenHeight) {
        if (mSpacer == null || screenHeight <= 0) {
            return;
        }
        int peek = getResources().getDimensionPixelSize(R.dimen.slide_up_peek_height);
        int range = Math.max(0, screenHeight - peek);
        ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
        if (params.height != range) {
            params.height = range;
            mSpacer.setLayoutParams(params);
        }
        // The panel is at least a screen high, so it can slide all the way up.
        if (layoutSlideUp != null && layoutSlideUp.getMinimumHeight() != screenHeight) {
            layoutSlideUp.setMinimumHeight(screenHeight);
        }
        mSlideRange = range;
        placeFloatingControls();
    }

    /** Slides the panel up over the map. */
    public void slideUp() {
        slideTo(mSlideRange);
    }

    /** Slides the panel back to the bottom. */
    public void slideDown() {
        slideTo(0);
    }

    private void slideTo(int target) {
        if (mScrollable == null) {
            return;
        }
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        mSlideAnimator = ValueAnimator.ofInt(mScrollable.getCurrentScrollY(), target);
        mSlideAnimator.setDuration(SLIDE_DURATION_MS);
        mSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScrollable.scrollVerticallyTo((Integer) animation.getAnimatedValue());
            }
        });
        mSlideAnimator.start();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        mScrollY = scrollY;
        placeFloatingControls();

        if (scrollY > 0) {
            mAwayFromBottom = true;
        } else if (mAwayFromBottom) {
            mAwayFromBottom = false;
            onSlidedBottom();
        }
    }

    @Override
    public void onDownMotionEvent() {
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
    }

    /** A drag let go half way finishes in the direction it went. */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (mScrollY <= 0 || mScrollY >= mSlideRange) {
            return;
        }
        if (scrollState == ScrollState.UP) {
            slideUp();
        } else if (scrollState == ScrollState.DOWN) {
            slideDown();
        }
    }

    /**
     * The floating buttons sit half over the panel's top edge; the handle turns from pointing up
     * (panel down) to pointing down (panel up).
     */
    private void placeFloatingControls() {
        int panelTop = Math.max(0, mSlideRange - Math.min(mScrollY, mSlideRange));
        for (View v : new View[]{mFab, layoutNavigationButton, layoutOptionsButton}) {
            if (v != null) {
                v.setTranslationY(Math.max(0, panelTop - v.getHeight() / 2f));
            }
        }
        if (imgSlideUp != null) {
            float slided = mSlideRange > 0 ? Math.min(1f, mScrollY / (float) mSlideRange) : 0f;
            imgSlideUp.setRotation(180f * slided);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchGoesToMap = mMapLayer != null && mMapLayer.getVisibility() == View.VISIBLE
                    && isAboveThePanel(ev) && !isOnActiveControl(ev);
        }
        if (mTouchGoesToMap) {
            int[] at = new int[2];
            mMapLayer.getLocationOnScreen(at);
            MotionEvent forMap = MotionEvent.obtain(ev);
            forMap.setLocation(ev.getRawX() - at[0], ev.getRawY() - at[1]);
            mMapLayer.dispatchTouchEvent(forMap);
            forMap.recycle();
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchGoesToMap = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAboveThePanel(MotionEvent ev) {
        if (layoutSlideUp == null) {
            return false;
        }
        int[] at = new int[2];
        layoutSlideUp.getLocationOnScreen(at);
        return ev.getRawY() < at[1];
    }

    private boolean isOnActiveControl(MotionEvent ev) {
        View[] controls = getListOfActiveControls();
        if (controls == null) {
            return false;
        }
        int[] at = new int[2];
        for (View v : controls) {
            if (v == null || !v.isShown()) {
                continue;
            }
            v.getLocationOnScreen(at);
            float x = ev.getRawX(), y = ev.getRawY();
            if (x >= at[0] && x < at[0] + v.getWidth() && y >= at[1] && y < at[1] + v.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
