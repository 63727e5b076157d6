package com.ElbeRel.SquareInstaPicPhotoEditor.model;

import android.view.MotionEvent;
import android.view.View;

/**
 * A finger drags the touched view: the text box, over the photo.
 */
public class MultiTouchListener2 implements View.OnTouchListener {
    private float lastX, lastY;

    /**
     * photo is the view the box moves over; the drag needs nothing else from it.
     */
    public MultiTouchListener2(View photo) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
            view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
