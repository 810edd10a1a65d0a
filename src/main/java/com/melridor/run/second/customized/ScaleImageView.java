/*
 * Lets the user resize the view with a two-finger pinch and pan its content with one finger. Each
 * pinch step divides the current finger distance by the previous one, and applyScale multiplies
 * width and height by that ratio while keeping the center in place. Panning is allowed only
 * outside a pinch and once scale differs from 1; ACTION_UP resets the touch state.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    /**
     * Finger distance at the previous pinch step; 0 means none has been seen since the last
     * ACTION_UP.
     */
    private float lastDistance;
    private float lastX = 0;
    private float lastY = 0;

    private boolean isScaling = false;
    /**
     * Ratio of the latest pinch step only, not the total zoom; fingers moving from 200 to 220
     * pixels apart set it to 1.1.
     */
    private float scale = 1f;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX  = event.getX();
                lastY = event.getY();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() == 2) {
                    this.isScaling = true;
                    float a = Math.abs(event.getX(0) - event.getX(1));
                    float b = Math.abs(event.getY(0) - event.getY(1));
                    float c = (float) Math.sqrt(a * a + b * b);

                    // The first two-finger move only records the distance, so no resize happens
                    // until the next one.
                    if (lastDistance == 0) {
                        lastDistance = c;
                    }
                    else {
                        scale = c / lastDistance;
                        lastDistance = c;

                        applyScale();
                    }
                }

                else if (event.getPointerCount() == 1) {
                    if (this.isScaling != true && scale != 1f) {
                        float currentX = event.getX();
                        float currentY = event.getY();

                        int scrollXAxis = (int)(currentX - lastX);
                        int scrollYAxis = (int)(currentY - lastY);

                        // move the content of the ImageView
                        scrollBy(-scrollXAxis, -scrollYAxis);
                        lastX = currentX;
                        lastY = currentY;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                this.isScaling = false;
                lastX = 0;
                lastY = 0;
                lastDistance = 0;

                break;
            }

            default: {
                break;
            }
        }

        super.onTouchEvent(event);

        // Returning true claims every gesture, so later moves and the up event keep arriving here.
        return true;

    }

    private void applyScale() {
        int previousWidth = this.getWidth();
        int currentWidth = (int)(previousWidth * scale);

        int previousHeight = this.getHeight();
        int currentHeight = (int)(previousHeight * scale);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = currentHeight;
        params.width = currentWidth;
        this.setLayoutParams(params);

        // Shifting by half the size change keeps the center fixed: width 300 at scale 1.1 becomes
        // 330 and x moves by (300 - 330) / 2 = -15.
        this.setX(this.getX() + (previousWidth - currentWidth) / 2);
        this.setY(this.getY() + (previousHeight - currentHeight) / 2);
    }
}
