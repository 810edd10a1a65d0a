/*
 * Draws an arc-shaped gauge: a green image seen through a fixed 140-degree wedge, with a red image
 * drawn over it through a narrower wedge whose angle follows the percentage given to setClipping.
 * Both images are scaled to a square sized from the screen width, and the view's height is set to
 * a third of its width.
 */
package com.melridor.run.second.customized;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.melridor.run.second.R;

public class SemiCircleProgressBarView extends View {
    private Context  context;
    private Bitmap greenBitmap;
    private Bitmap redBitmap;

    private Path backgroundPath;
    private Path progressPath;

    private float offsetX;
    private float offsetY;

    public SemiCircleProgressBarView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SemiCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        this.progressPath = new Path();
        this.backgroundPath = new Path();
        offsetX = getScreenGridUnit();
        offsetY = 0;
        // Decoded from bg_pace_r and becomes redBitmap, the layer drawn inside the progress wedge.
        final Bitmap oriGreen = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_pace_r);

        // 26.5 grid units square; on a 1080-pixel-wide screen the unit is 33 and the side is
        // (int)874.5 = 874.
        int width = (int)(26.5 * getScreenGridUnit());
        int height = (int)(26.5 * getScreenGridUnit());

        redBitmap = Bitmap.createScaledBitmap(oriGreen, width, height, false);

        greenBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_pace_g), width, height, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / 3);
    }

    public void setClipping(float value) {
        progressPath.reset();
        RectF rectF = new RectF(offsetX, offsetY, offsetX + redBitmap.getWidth(), offsetY + redBitmap.getHeight());
        progressPath.moveTo(rectF.centerX(), rectF.centerY());
        // Angles run clockwise from the right, so the wedge starts at 200 degrees and value 50
        // sweeps 70 degrees to 270, the top center; value 100 fills the whole background wedge.
        progressPath.addArc(rectF, 200f, 140f * value / 100);
        progressPath.lineTo(rectF.centerX(), rectF.centerY());

        backgroundPath.reset();
        backgroundPath.moveTo(rectF.centerX(), rectF.centerY());
        backgroundPath.addArc(rectF, 200f, 140f);
        backgroundPath.lineTo(rectF.centerX(), rectF.centerY());

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clips intersect, so the red layer is confined to the progress wedge inside the
        // background wedge; until setClipping runs both paths are empty and nothing is drawn.
        canvas.clipPath(backgroundPath);
        canvas.drawBitmap(greenBitmap, offsetX, offsetY, null);

        canvas.clipPath(progressPath);
        canvas.drawBitmap(redBitmap, offsetX, offsetY, null);
    }

    private float getScreenGridUnit() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division, so 1080 gives 33, not 33.75; the context must be an Activity for the
        // cast above.
        float gridUnit = metrics.widthPixels / 32;
        return gridUnit;
    }
}
