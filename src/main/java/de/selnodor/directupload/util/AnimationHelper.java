/*
 * Plays an XML animation resource on a view after a delay. The view is made visible when the
 * animation starts, and it can be hidden and a callback run when the animation ends.
 */
package de.selnodor.directupload.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    public static void animate(final View view, int animationId, long delay) {
        animate(view, animationId, delay, null, false);
    }

    public static void animate(final View view, int animationId, long delay, final AnimationCallback callback,
                               final boolean hideOnEnd) {

        // A view without a context cannot load the resource, so nothing is animated and no
        // callback runs.
        if(view.getContext() == null)
            return;

        Animation anim = AnimationUtils.loadAnimation(view.getContext(), animationId);
        anim.setStartOffset(delay);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(view.getVisibility() != View.VISIBLE)
                    view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the view's layout space, and hiding happens before the callback,
                // so the callback already sees the view hidden.
                if(hideOnEnd) {
                    view.setVisibility(View.INVISIBLE);
                }
                if(callback != null) {
                    callback.run();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(anim);
    }
}
