/*
 * Stand-in for the ViewAnimator library (com.github.florent37.viewanimator), which no reachable
 * registry serves: written from the app's calls, built on Android's animators. See README.md.
 */
package com.github.florent37.viewanimator;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties to animate on a set of views, within one step of a ViewAnimator. Timing
 * (duration, start delay, interpolator, repeat count, stop listener) belongs to the step.
 * A property given one value animates from the view's value at the time the step starts.
 */
public class AnimationBuilder {

    interface Getter { float get(View view); }

    interface Setter { void set(View view, float value); }

    /** Makes the animators of one property for one view, when the step starts. */
    interface Property { ValueAnimator create(View view); }

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final List<Property> properties = new ArrayList<>();

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    List<ValueAnimator> createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        for (View view : views) {
            for (Property property : properties) {
                animators.add(property.create(view));
            }
        }
        return animators;
    }

    private AnimationBuilder property(final Getter getter, final Setter setter, final float... values) {
        properties.add(new Property() {
            @Override
            public ValueAnimator create(final View view) {
                float[] from = values;
                if (values.length == 1 && getter != null) {
                    from = new float[] { getter.get(view), values[0] };
                }
                ValueAnimator animator = ValueAnimator.ofFloat(from);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setter.set(view, (Float) animation.getAnimatedValue());
                    }
                });
                return animator;
            }
        });
        return this;
    }

    public AnimationBuilder alpha(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getAlpha(); }
        }, new Setter() {
            public void set(View v, float value) { v.setAlpha(value); }
        }, values);
    }

    public AnimationBuilder translationX(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getTranslationX(); }
        }, new Setter() {
            public void set(View v, float value) { v.setTranslationX(value); }
        }, values);
    }

    public AnimationBuilder translationY(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getTranslationY(); }
        }, new Setter() {
            public void set(View v, float value) { v.setTranslationY(value); }
        }, values);
    }

    public AnimationBuilder scaleX(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getScaleX(); }
        }, new Setter() {
            public void set(View v, float value) { v.setScaleX(value); }
        }, values);
    }

    public AnimationBuilder scaleY(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getScaleY(); }
        }, new Setter() {
            public void set(View v, float value) { v.setScaleY(value); }
        }, values);
    }

    public AnimationBuilder scale(float... values) {
        scaleX(values);
        return scaleY(values);
    }

    public AnimationBuilder rotation(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getRotation(); }
        }, new Setter() {
            public void set(View v, float value) { v.setRotation(value); }
        }, values);
    }

    /** The layout width in pixels. */
    public AnimationBuilder width(float... values) {
        return property(new Getter() {
            public float get(View v) { return v.getWidth(); }
        }, new Setter() {
            public void set(View v, float value) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = (int) value;
                v.setLayoutParams(lp);
            }
        }, values);
    }

    public AnimationBuilder custom(final AnimationListener.Update update, float... values) {
        return property(null, new Setter() {
            public void set(View v, float value) { update.update(v, value); }
        }, values);
    }

    /** The text colour of TextViews, blended through ARGB. */
    public AnimationBuilder textColor(final int... colors) {
        properties.add(new Property() {
            @Override
            public ValueAnimator create(final View view) {
                int[] from = colors;
                if (colors.length == 1) {
                    from = new int[] { ((TextView) view).getCurrentTextColor(), colors[0] };
                }
                ValueAnimator animator = ValueAnimator.ofInt(from);
                animator.setEvaluator(new ArgbEvaluator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ((TextView) view).setTextColor((Integer) animation.getAnimatedValue());
                    }
                });
                return animator;
            }
        });
        return this;
    }

    public AnimationBuilder duration(long duration) {
        viewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        viewAnimator.startDelay(startDelay);
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        viewAnimator.interpolator(interpolator);
        return this;
    }

    public AnimationBuilder repeatCount(int repeatCount) {
        viewAnimator.repeatCount(repeatCount);
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        viewAnimator.onStop(stopListener);
        return this;
    }

    /** More views in the same step. */
    public AnimationBuilder andAnimate(View... views) {
        return viewAnimator.addAnimationBuilder(views);
    }

    /** A next step, started when this one ends. */
    public AnimationBuilder thenAnimate(View... views) {
        return viewAnimator.thenAnimate(views);
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }
}
