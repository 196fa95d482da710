/*
 * Builds ready-configured view animations: flips done in two half-turns, fades, and slides
 * measured against the view or its parent. Each call returns a new Animation, so views never share
 * one. The flip methods read the view's size to find its centre, so the view should already be
 * laid out. They fall back to a plain fade when given null.
 */
package au.com.velnelor.selfcare;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Animations {
	/**
	 * Base duration in milliseconds; the full fades run twice as long, 1000 ms.
	 */
	protected final static int ANIMATION_DURATION = 500;

	/**
	 * First half of a flip, from 0 to 180 degrees, pivoting on the view's centre. Pair it with
	 * rotateFinishRightAnimation, which continues from 180 to 360. Width and height read 0 before
	 * layout.
	 */
	protected static Animation rotateHalfwayRightAnimation(View view) {
		Animation rotate = null;
		// A null view gets the 1000 ms fade-out instead, so callers always receive an animation.
		if (view == null) {
			rotate = Animations.fadeOutAnimation();
		} else {
			rotate = new Rotate3dAnimation(0, 180,
					view.getWidth() / 2,
					view.getHeight() / 2, 0f, false);
			rotate.setDuration(ANIMATION_DURATION);
			rotate.setInterpolator(new AccelerateInterpolator());
		}
		
		return rotate;
	}

	/**
	 * Same as the right-hand half-turn except that the last argument is true; that flag is the
	 * only difference between each Left and Right method.
	 */
	protected static Animation rotateHalfwayLeftAnimation(View view) {
		Animation rotate = null;
		if (view == null) {
			rotate = Animations.fadeOutAnimation();
		} else {
			rotate = new Rotate3dAnimation(0, 180,
					view.getWidth() / 2,
					view.getHeight() / 2, 0f, true);
			rotate.setDuration(ANIMATION_DURATION);
			rotate.setInterpolator(new AccelerateInterpolator());
		}
		
		return rotate;
	}

	/**
	 * Second half of the flip, from 180 to 360 degrees, using the same centre and flag as
	 * rotateHalfwayRightAnimation.
	 */
	protected static Animation rotateFinishRightAnimation(View view) {
		Animation rotate = null;
		if (view == null) {
			rotate = Animations.fadeOutAnimation();
		} else {
			rotate = new Rotate3dAnimation(180,
					360, view.getWidth() / 2,
					view.getHeight() / 2, 0f, false);
			rotate.setDuration(ANIMATION_DURATION);
			rotate.setInterpolator(new AccelerateInterpolator());
		}
		
		return rotate;
	}

	protected static Animation rotateFinishLeftAnimation(View view) {
		Animation rotate = null;
		if (view == null) {
			rotate = Animations.fadeOutAnimation();
		} else {
			rotate = new Rotate3dAnimation(180,
					360, view.getWidth() / 2,
					view.getHeight() / 2, 0f, true);
			rotate.setDuration(ANIMATION_DURATION);
			rotate.setInterpolator(new AccelerateInterpolator());
		}
		
		return rotate;
	}

	protected static Animation fadeInAnimation() {
		Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
		animation1.setDuration(ANIMATION_DURATION * 2);
		return animation1;
	}

	/**
	 * Starts at half opacity, so the view brightens from 0.5 to 1 over 500 ms.
	 */
	protected static Animation fadeHalfInAnimation() {
		Animation animation1 = new AlphaAnimation(0.5f, 1.0f);
		animation1.setDuration(ANIMATION_DURATION);
		return animation1;
	}

	/**
	 * Goes from fully opaque to invisible, like fadeOutAnimation but in 500 ms.
	 */
	protected static Animation fadeHalfOutAnimation() {
		Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(ANIMATION_DURATION);
		return animation1;
	}

	protected static Animation fadeOutAnimation() {
		Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(ANIMATION_DURATION * 2);
		return animation1;
	}

	/**
	 * RELATIVE_TO_SELF values are fractions of the view's own size: -1 starts the view one full
	 * height above its place, and it slides down to its place.
	 */
	protected static Animation inFromTopAnimation() {

		Animation inFromTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		inFromTop.setDuration(ANIMATION_DURATION);
		return inFromTop;
	}

	/**
	 * Moves the view down by its own height. No fill-after is set, so the view is drawn back in
	 * its place when the animation ends.
	 */
	protected static Animation topDownAnimation() {
		Animation outToBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		outToBottom.setDuration(ANIMATION_DURATION);
		return outToBottom;
	}

	/**
	 * Mirror of topDownAnimation: the view moves up by its own height.
	 */
	protected static Animation bottomUpAnimation() {
		Animation outToTop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		outToTop.setDuration(ANIMATION_DURATION);
		return outToTop;
	}

	/**
	 * RELATIVE_TO_PARENT values are fractions of the parent's size: +1 starts the view one parent
	 * width to the right, and it slides in to its place with acceleration.
	 */
	protected static Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(ANIMATION_DURATION);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	protected static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(ANIMATION_DURATION);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * Slides the view one parent width off to the left, accelerating, the mirror of
	 * outToRightAnimation.
	 */
	protected static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(ANIMATION_DURATION);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
}
