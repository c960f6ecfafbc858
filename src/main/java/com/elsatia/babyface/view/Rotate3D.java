package com.elsatia.babyface.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Flips a card in 3D: the parent view turns about its vertical axis, and at the half-way point,
 * when it stands edge-on, the shown side (positive or negative view) is hidden and the other one
 * shown, so the card turns its other face to the user.
 */
public class Rotate3D {
    private static final long HALF_DURATION = 300;

    private final View parentView;
    private final View positiveView;
    private final View negativeView;
    private boolean turning;

    private Rotate3D(Builder builder) {
        parentView = builder.parentView;
        positiveView = builder.positiveView;
        negativeView = builder.negativeView;
        // Keeps the turning card from being stretched across the screen by the perspective.
        parentView.setCameraDistance(8000 * builder.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Flips the card once; a call while it is still turning is ignored.
     */
    public void transform() {
        if (turning) {
            return;
        }
        turning = true;
        ObjectAnimator firstHalf = ObjectAnimator.ofFloat(parentView, "rotationY", 0f, 90f);
        firstHalf.setDuration(HALF_DURATION);
        firstHalf.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                boolean positiveShown = positiveView.getVisibility() == View.VISIBLE;
                positiveView.setVisibility(positiveShown ? View.GONE : View.VISIBLE);
                negativeView.setVisibility(positiveShown ? View.VISIBLE : View.GONE);

                ObjectAnimator secondHalf = ObjectAnimator.ofFloat(parentView, "rotationY", -90f, 0f);
                secondHalf.setDuration(HALF_DURATION);
                secondHalf.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        turning = false;
                    }
                });
                secondHalf.start();
            }
        });
        firstHalf.start();
    }

    public static class Builder {
        private final Context context;
        private View parentView;
        private View positiveView;
        private View negativeView;

        public Builder(Context context) {
            this.context = context;
        }

        /** The card that turns. */
        public Builder bindParentView(View view) {
            parentView = view;
            return this;
        }

        /** The side shown at first. */
        public Builder bindPositiveView(View view) {
            positiveView = view;
            return this;
        }

        /** The side shown after the first flip. */
        public Builder bindNegativeView(View view) {
            negativeView = view;
            return this;
        }

        public Rotate3D create() {
            return new Rotate3D(this);
        }
    }
}
