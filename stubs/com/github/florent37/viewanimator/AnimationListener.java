/*
 * Stand-in for the ViewAnimator library (com.github.florent37.viewanimator), which no reachable
 * registry serves: written from the app's calls, built on Android's animators. See README.md.
 */
package com.github.florent37.viewanimator;

import android.view.View;

public class AnimationListener {

    /** Called on every frame of a custom() animation with the current value. */
    public interface Update {
        void update(View view, float value);
    }

    /** Called when a step ends, or is cancelled while running. */
    public interface Stop {
        void onStop();
    }
}
