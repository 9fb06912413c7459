/*
 * Changes a view's height over the run of an animation. Each frame sets the layout height between
 * the two ends given to setHeightRange and requests a new layout. Each frame also starts a
 * RefreshTask that waits for the animation's duration and then redraws the view. setDuration keeps
 * its own copy of the duration for that wait.
 */
package com.RaltaTro.Megadede.CustomViews;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height by rewriting its layout params each frame; call setHeightRange before
 * starting.
 */
public class ExpandAnimation extends Animation {

    /**
     * Sleeps for params[0] ms off the main thread, then invalidates the target view on it; an
     * interrupt ends the wait early and sets the thread's interrupt flag again.
     */
    public class RefreshTask extends AsyncTask<Long, Void, Void> {


        View targetView;

        public RefreshTask(View targetView) {
            this.targetView = targetView;
        }

        @Override
        protected Void doInBackground(Long... params) {
            try {
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            targetView.invalidate();
        }
    }


    private int startHeight;
    private int deltaHeight; // distance between start and end height
    private long duration;
    private View view;

    public ExpandAnimation(View v) {
        view = v;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: a range of 100 to 300 gives deltaHeight 200, so interpolatedTime 0.5 yields a
        // height of 200; the cast truncates any fraction.
        float newHeight = startHeight + (deltaHeight * interpolatedTime);
        view.getLayoutParams().height = (int) newHeight;
        view.requestLayout();
        new RefreshTask(view).execute(duration);
    }

    public void setHeightRange(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        deltaHeight = endHeight - startHeight;
    }

    @Override
    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
        // Each frame's RefreshTask reads this copy as its delay.
        this.duration = durationMillis;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
