/*
 * Small view helpers: a grid column count from screen width, circular reveal and hide animations
 * centered on a view, and ShowcaseView tutorial overlays whose end button uses a custom font.
 */
package eu.cylavio.ridewithme.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.MultiEventListener;

public class UIUtil {

    /**
     * Number of 96 dp columns that fit the screen width, e.g. 1080 px at density 3 is 360 dp,
     * giving 3 columns.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int columnWidth = 96;
        return (int)(dpWidth / columnWidth);
    }

    public static void doCircularReveal(View myView) {

        // get the center for the clipping circle
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);

// make the view visible and start the animation
        myView.setVisibility(View.VISIBLE);
        anim.start();

    }

    public static void undoCircularReveal(View myView) {

        // get the center for the clipping circle
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the initial radius for the clipping circle
        float initialRadius = (float) Math.hypot(cx, cy);

        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);

// make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                myView.setVisibility(View.INVISIBLE);
            }
        });

        anim.start();

    }

    /**
     * Inflates the custom showcase button and gives it the font bundled in assets; both
     * showShowcase overloads use it as the end button.
     */
    public static Button createGotItButton(Activity ctx) {
        Button btnGotIt = (Button) ctx.getLayoutInflater().inflate(
                R.layout.showcase_custom_button, null);
        btnGotIt.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/salaryma.ttf"));
        return btnGotIt;

    }

    /**
     * Highlights the view with id targetResId in this activity; a touch outside dismisses it, and
     * events go to listener.
     */
    public static void showShowcase(Activity ctx, int targetResId, int titleResId, int textResId, MultiEventListener listener) {
        Button btnGotIt = createGotItButton(ctx);

        new ShowcaseView.Builder(ctx)
                .setTarget(new ViewTarget(targetResId, ctx))
                .setContentTitle(titleResId)
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText(textResId)
                .hideOnTouchOutside()
                .setShowcaseEventListener(listener)
                .replaceEndButton(btnGotIt)
                .build();
    }

    /**
     * Same overlay as the resource-id overload, but aimed at an existing View.
     */
    public static void showShowcase(Activity ctx, View target, int titleResId, int textResId, MultiEventListener listener) {
        Button btnGotIt = createGotItButton(ctx);

        new ShowcaseView.Builder(ctx)
                .setTarget(new ViewTarget(target))
                .setContentTitle(titleResId)
                .setStyle(R.style.CustomShowcaseTheme)
                .setContentText(textResId)
                .hideOnTouchOutside()
                .setShowcaseEventListener(listener)
                .replaceEndButton(btnGotIt)
                .build();
    }

}
