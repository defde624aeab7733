/*
 * Draws a hue/saturation disk and picks a color from touches: the angle around the center is the
 * hue and the distance from the center is the saturation. The disk is rendered once into a bitmap
 * the size of the view whenever the size changes, always at full brightness. Brightness is held
 * separately (0–255) and applies only to the selected color. Every touch update recalculates the
 * color and notifies the color listener. Lifting or cancelling the touch also runs the
 * interaction-ended callback. setColor updates the state silently, while setBrightness notifies
 * the listener.
 */
package com.cybevex.mikuwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {
    public interface OnColorChangedListener { void onColorChanged(int color); }
    public interface OnInteractionEndedListener { void onInteractionEnded(); }

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap wheel;
    private float centerX, centerY, wheelSize;
    /**
     * value is brightness 0–255, hue is degrees 0–360 and sat is 0–1; together they produce
     * selectedColor.
     */
    private int value = 255;
    private float hue = 175f, sat = 1f;
    private int selectedColor = Color.rgb(57, 197, 187);
    private OnColorChangedListener listener;
    private Runnable interactionEndedListener;

    public ColorWheelView(Context context) { super(context); }
    public ColorWheelView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ColorWheelView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setOnColorChangedListener(OnColorChangedListener listener) { this.listener = listener; }
    public void setOnInteractionEndedListener(Runnable listener) { this.interactionEndedListener = listener; }
    public int getColor() { return selectedColor; }

    /**
     * Does not notify the listener, so setting a color from code does not echo back. Brightness
     * comes from the HSV value, so V=0.5 gives round(127.5)=128.
     */
    public void setColor(int color) {
        selectedColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        value = Math.round(clamp(hsv[2], 0f, 1f) * 255f);
        invalidate();
    }

    public void setBrightness(int brightness) {
        // Out-of-range input is clamped, so 300 becomes 255 and -5 becomes 0. The current hue and
        // saturation are kept.
        value = clamp(brightness, 0, 255);
        selectedColor = Color.HSVToColor(new float[]{hue, sat, value / 255f});
        if (listener != null) listener.onColorChanged(selectedColor);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The bitmap matches the view's size, so it has to be rebuilt on every size change.
        buildWheel();
    }

    private void buildWheel() {
        int w = getWidth();
        int h = getHeight();
        // Skipped until the view has been laid out; onDraw then draws no wheel.
        if (w <= 0 || h <= 0) return;
        // Using the smaller side makes the disk fit. For example, a 300×200 view gives a radius of
        // 99 centered at (150,100).
        wheelSize = Math.min(w, h);
        centerX = w / 2f;
        centerY = h / 2f;
        if (wheel != null && !wheel.isRecycled()) wheel.recycle();
        wheel = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] px = new int[w * h];
        float r = wheelSize / 2f - 1f;
        // In a view too small for a disk, the bitmap is left fully transparent because the pixel
        // array starts as zeros.
        if (r < 1f) { wheel.setPixels(px, 0, w, 0, 0, w, h); return; }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The +0.5 samples each pixel at its center, so the disk is symmetric around the
                // view's center.
                float dx = x + .5f - centerX;
                float dy = y + .5f - centerY;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist <= r) {
                    // Screen y grows downward, so hue increases clockwise from the 3 o'clock
                    // position. A pixel directly below the center gets 90°.
                    float pixelHue = (float) Math.toDegrees(Math.atan2(dy, dx));
                    if (pixelHue < 0) pixelHue += 360f;
                    float s = Math.min(1f, dist / r);
                    // The OR forces the pixel to be fully opaque. The wheel always uses value 1,
                    // so brightness changes never redraw the bitmap.
                    px[y * w + x] = Color.HSVToColor(new float[]{pixelHue, s, 1f}) | 0xff000000;
                } else px[y * w + x] = Color.TRANSPARENT;
            }
        }
        wheel.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (wheel != null && !wheel.isRecycled()) canvas.drawBitmap(wheel, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The marker radius is one pixel smaller than the disk's. It places the marker by the
        // inverse of the buildWheel mapping, at the hue angle and sat×r from the center.
        float r = wheelSize / 2f - 2f;
        if (r < 1f) return;
        float mx = centerX + (float) Math.cos(Math.toRadians(hue)) * (sat * r);
        float my = centerY + (float) Math.sin(Math.toRadians(hue)) * (sat * r);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.BLACK);
        // A black circle of radius 12 under a white circle of radius 10 gives the white marker a 2
        // px outline.
        canvas.drawCircle(mx, my, 12f, markerPaint);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(mx, my, 10f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the drag while the finger is on the wheel.
            // It is released on up or cancel.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            if (interactionEndedListener != null) interactionEndedListener.run();
        }
        // Every event, including DOWN and UP, moves the selection. Touches outside the disk clamp
        // saturation to 1, so the hue follows the angle along the rim.
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float r = wheelSize / 2f - 2f;
        if (r >= 1f) {
            hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (hue < 0) hue += 360f;
            // For example, r=98 and d=49 give sat 0.5; any d≥98 gives 1.
            sat = Math.min(1f, d / r);
            selectedColor = Color.HSVToColor(new float[]{hue, sat, value / 255f});
            if (listener != null) listener.onColorChanged(selectedColor);
            invalidate();
        }
        // Always consumes the event, so the view receives the rest of the gesture.
        return true;
    }

    private static int clamp(int value, int min, int max) { return value < min ? min : value > max ? max : value; }
    private static float clamp(float value, float min, float max) { return value < min ? min : value > max ? max : value; }
}
