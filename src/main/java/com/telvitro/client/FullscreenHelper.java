/*
 * Hides the status and navigation bars of an activity's window, using the insets controller on
 * Android R and later and the older system UI visibility flags below it; on both paths a swipe
 * brings the bars back for a moment.
 */
package com.telvitro.client;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Immersive fullscreen: the system bars are hidden and come back for a moment on a swipe.
 */
final class FullscreenHelper {
    private FullscreenHelper() {
    }

    static void apply(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            // The decor view can have no controller yet, and then the window is left as it is.
            if (controller == null) return;
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // The sticky immersive flag keeps the bars hidden again after a swipe has shown them.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
