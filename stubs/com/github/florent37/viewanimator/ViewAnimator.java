/*
 * Stand-in for the ViewAnimator library (com.github.florent37.viewanimator), which no reachable
 * registry serves: written from the app's calls, built on Android's animators. See README.md.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an animation chain: the builders added to it play together on one AnimatorSet.
 * thenAnimate() makes the next step, which starts when this one ends. start() on any step
 * starts the chain from its first step; cancel() stops the running step (its stop listener is
 * called) and keeps the later steps from starting.
 */
public class ViewAnimator {

    private final List<AnimationBuilder> builders = new ArrayList<>();
    private long duration = 300;
    private long startDelay = 0;
    private int repeatCount = 0;
    private Interpolator interpolator;
    private AnimationListener.Stop stopListener;

    private ViewAnimator prev;
    private ViewAnimator next;
    private AnimatorSet animatorSet;
    private boolean cancelled;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addAnimationBuilder(views);
    }

    public AnimationBuilder addAnimationBuilder(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        builders.add(builder);
        return builder;
    }

    public AnimationBuilder thenAnimate(View... views) {
        next = new ViewAnimator();
        next.prev = this;
        return next.addAnimationBuilder(views);
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public ViewAnimator repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public ViewAnimator interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        if (prev != null) {
            prev.start();
        } else {
            play();
        }
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (next != null) {
            next.cancel();
        }
    }

    private void play() {
        if (cancelled) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        for (AnimationBuilder builder : builders) {
            for (ValueAnimator animator : builder.createAnimators()) {
                animator.setRepeatCount(repeatCount);
                animators.add(animator);
            }
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        animatorSet.setStartDelay(startDelay);
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
                if (!cancelled && next != null) {
                    next.play();
                }
            }
        });
        animatorSet.start();
    }
}
