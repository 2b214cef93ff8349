package eu.cylavio.ridewithme.common;

import android.view.MotionEvent;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A ShowcaseView event listener that passes every event on to the listeners it holds, in the
 * order they were given, so one showcase can drive several reactions (e.g. a screen's "show the
 * next tip" chain besides its own bookkeeping).
 */
public class MultiEventListener implements OnShowcaseEventListener {

    private final List<OnShowcaseEventListener> listeners = new ArrayList<>();

    public MultiEventListener(OnShowcaseEventListener... listeners) {
        if (listeners != null) {
            for (OnShowcaseEventListener l : Arrays.asList(listeners)) {
                if (l != null)
                    this.listeners.add(l);
            }
        }
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        for (OnShowcaseEventListener l : listeners)
            l.onShowcaseViewHide(showcaseView);
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        for (OnShowcaseEventListener l : listeners)
            l.onShowcaseViewDidHide(showcaseView);
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        for (OnShowcaseEventListener l : listeners)
            l.onShowcaseViewShow(showcaseView);
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        for (OnShowcaseEventListener l : listeners)
            l.onShowcaseViewTouchBlocked(motionEvent);
    }
}
