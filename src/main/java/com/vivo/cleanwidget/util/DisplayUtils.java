package com.vivo.cleanwidget.util;

import android.animation.AnimatorSet;
import android.content.Context;

public class DisplayUtils {

    private static float sCachedDensity = -1.0f;

    /**
     * Convert dp to pixels, using density for current device
     *
     * @param context The Context for getting the DisplayMetrics object
     * @param dp      The dp size of a element in a UI
     * @return The pixels of the size
     */
    public static int dpToPx(Context context, float dp) {
        // Density is read from the first context and reused for the rest of the process; a later
        // density change is not picked up.
        if (sCachedDensity < 0) {
            sCachedDensity = context.getResources().getDisplayMetrics().density;
        }

        // Truncates toward zero: 1.5 dp at density 2.75 is 4.125, which becomes 4 px.
        return (int) (dp * sCachedDensity);
    }

    /**
     * With after true, listeners still receive the cancel and end callbacks; with false, they are
     * removed first and hear nothing.
     */
    public static void cancelAnimator(AnimatorSet animator, boolean after) {
        if (animator == null) {
            return;
        }

        if (after) {
            animator.cancel();
            animator.removeAllListeners();
        } else {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

}
