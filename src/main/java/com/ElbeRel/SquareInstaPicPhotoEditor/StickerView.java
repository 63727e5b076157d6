/*
 * Keeps one Matrix that maps the sticker bitmap onto the view. Drawing, handle positions and hit
 * tests all map the bitmap's corners, or the touch point, through it. ACTION_DOWN picks one mode:
 * delete, resize or drag. Each later move then post-multiplies the matrix in that mode until UP or
 * CANCEL, and lastX/lastY carry the previous point from one event to the next. inEdit changes only
 * through setInEdit, which the owner of the OperationListener is expected to call in response to
 * onEdit.
 */
package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker over the photo. A finger drags it. In edit mode a border and two handles show: the
 * top-left one deletes the sticker, the bottom-right one resizes and rotates it as it is dragged.
 * Touches outside the sticker fall through to the views beneath.
 */
public class StickerView extends View {

    /**
     * The listener must be set before the first touch lands on the sticker, because onTouchEvent
     * calls it directly.
     */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView stickerView);

        void onTop(StickerView stickerView);
    }

    /**
     * Mode chosen on ACTION_DOWN and held until the finger lifts or the gesture is cancelled.
     */
    private static final int NONE = 0, DRAG = 1, RESIZE = 2;

    /**
     * Must be set through setImageResource before layout or drawing, because centre, corners,
     * onDraw and onSticker all read its size.
     */
    private Bitmap bitmap;
    private final Bitmap deleteHandle, resizeHandle;
    /**
     * After the first centring translate, this transform is only ever post-multiplied, so each
     * drag or resize step builds on the previous one.
     */
    private final Matrix matrix = new Matrix();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OperationListener operationListener;
    private boolean inEdit;
    private int mode = NONE;
    /**
     * Point of the previous event. Each MOVE applies only the step taken since that point.
     */
    private float lastX, lastY;

    public StickerView(Context context) {
        super(context);
        deleteHandle = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_delete);
        resizeHandle = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_resize);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    public void setImageResource(int resId) {
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        centre();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centring happens only on the first layout, when the old size is 0 by 0. Later size
        // changes keep the place the user dragged the sticker to.
        if (oldw == 0 && oldh == 0) {
            centre();
        }
    }

    private void centre() {
        // Example: a 320 by 320 view and a 48 by 48 bitmap give a translate of 136,136, so the
        // sticker covers 136 to 184 on both axes.
        matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
        invalidate();
    }

    /**
     * The sticker's corners on the view, clockwise from top-left: x0, y0, ..., x3, y3.
     */
    private float[] corners() {
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        // The corners pass through every scale, turn and move in the matrix. Entries 0-1 therefore
        // stay the bitmap's own top-left and entries 4-5 its bottom-right, wherever these now sit
        // on screen.
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
        if (inEdit) {
            float[] c = corners();
            for (int i = 0; i < 8; i += 2) {
                // (i + 2) % 8 wraps the last corner back to the first, which closes the outline:
                // with i = 6 the line runs from corner 3 to corner 0.
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
            }
            // Each handle is centred on its corner, so half of it hangs outside the sticker.
            canvas.drawBitmap(deleteHandle, c[0] - deleteHandle.getWidth() / 2f, c[1] - deleteHandle.getHeight() / 2f, null);
            canvas.drawBitmap(resizeHandle, c[4] - resizeHandle.getWidth() / 2f, c[5] - resizeHandle.getHeight() / 2f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // The hit radius is the handle's full width, twice the distance to its drawn edge,
                // so a touch a little off the drawn handle still counts. Delete is tested first
                // and wins wherever the two circles overlap.
                if (inEdit && Math.hypot(x - c[0], y - c[1]) <= deleteHandle.getWidth()) {
                    operationListener.onDeleteClick();
                    return true;
                }
                // Resizing also needs edit mode. Outside edit mode, only the sticker body responds
                // to a touch.
                if (inEdit && Math.hypot(x - c[4], y - c[5]) <= resizeHandle.getWidth()) {
                    mode = RESIZE;
                } else if (onSticker(x, y)) {
                    mode = DRAG;
                    // onTop fires on every touch of the body. onEdit fires only while the sticker
                    // is not yet in edit, so touching the sticker already being edited just drags
                    // it.
                    operationListener.onTop(this);
                    if (!inEdit) {
                        operationListener.onEdit(this);
                    }
                } else {
                    // Returning false on DOWN refuses the whole gesture, and lastX/lastY keep
                    // their old values.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == RESIZE) {
                    // Scaled and turned about the sticker's centre, following the handle.
                    float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
                    matrix.mapPoints(centre);
                    float cx = centre[0], cy = centre[1];
                    // Scale is the ratio of the finger's distance from the centre now to its
                    // distance before, and the angle is the change in its bearing. Example: centre
                    // 200,180, with the finger moving from 224,204 to 248,228, gives scale 2 and 0
                    // degrees.
                    float scale = (float) (Math.hypot(x - cx, y - cy) / Math.hypot(lastX - cx, lastY - cy));
                    float degrees = (float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
                    // Both steps use the same pivot, and neither one moves it, so the sticker
                    // grows and turns in place around its centre.
                    matrix.postScale(scale, scale, cx, cy);
                    matrix.postRotate(degrees, cx, cy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // These are updated after every event, DOWN included, so the first MOVE measures from the
        // touch-down point.
        lastX = x;
        lastY = y;
        return true;
    }

    private boolean onSticker(float x, float y) {
        // The inverse maps the view point back into bitmap coordinates, so one plain box test
        // covers any scale or rotation.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }
}
