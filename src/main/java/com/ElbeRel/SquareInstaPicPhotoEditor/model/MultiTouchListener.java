package com.ElbeRel.SquareInstaPicPhotoEditor.model;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger drags the touched view; two fingers pinch it larger or smaller.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private float lastX, lastY, startDistance, startScale;
    private boolean dragging;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startScale = view.getScaleX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && startDistance > 0) {
                    float scale = startScale * distance(event) / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (dragging) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                }
                break;
        }
        // Raw coordinates don't move with the view. After a pinch, the drag starts again from
        // the next one-finger move.
        lastX = event.getRawX();
        lastY = event.getRawY();
        dragging = event.getPointerCount() == 1;
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
