/*
 * Paints an animated weather backdrop: a faint sky wash tinted by time of day, drifting soft blobs
 * for clouds and fog, and particles such as rain, snow, leaves, stars, sparkles and fireflies.
 * Callers get a scene id from resolveScene and a phase from dayPhaseNow, then pass them to
 * setScene or setDayPhase. setScene and onSizeChanged rebuild the particle and cloud lists for the
 * current size. A repeating ValueAnimator invalidates the view, and each onDraw moves every
 * particle in place, so all speeds are pixels per drawn frame rather than per second.
 */
package com.cybevex.mikuwidget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cybevex.mikuwidget.model.WeatherData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class WeatherSceneView extends View {

    /**
     * Scene ids returned by resolveScene and switched on by resetParticles; an id with no case
     * there, such as SCENE_NONE, gets no particles and only the sky wash.
     */
    public static final int SCENE_SUNNY = 0;
    public static final int SCENE_CLEAR_NIGHT = 1;
    public static final int SCENE_CLOUD = 2;
    public static final int SCENE_RAIN = 3;
    public static final int SCENE_STORM = 4;
    public static final int SCENE_SNOW = 5;
    public static final int SCENE_WIND = 6;
    public static final int SCENE_FOG = 7;
    public static final int SCENE_NONE = 8;

    /**
     * Phase ids that pick the gradient colours in drawGradient; any other value falls back to the
     * day colours.
     */
    public static final int PHASE_NIGHT = 0;
    public static final int PHASE_DAWN = 1;
    public static final int PHASE_DAY = 2;
    public static final int PHASE_SUNSET = 3;

    /**
     * Particle kinds that drawParticles dispatches on; a kind with no case there is kept in the
     * list but never moved or drawn. PART_CLOUD entries live in the clouds list and are drawn by
     * drawClouds instead.
     */
    private static final int PART_RAIN = 0;
    private static final int PART_SNOW = 1;
    private static final int PART_WIND = 2;
    private static final int PART_LEAF = 3;
    private static final int PART_STAR = 4;
    private static final int PART_SPARK = 5;
    private static final int PART_CLOUD = 6;

    private static final int PART_FIREFLY = 7;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both lists are cleared and refilled by resetParticles and mutated in place while drawing;
     * clouds are drawn first, so particles always sit on top of them.
     */
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> clouds = new ArrayList<>();

    private ValueAnimator animator;
    private int scene = SCENE_SUNNY;
    /**
     * Only changes which extra particle groups resetParticles spawns; the sky colours depend on
     * phase alone.
     */
    private boolean night = false;
    private int phase = PHASE_DAY;
    /**
     * A white radial-falloff bitmap, built once and scaled for every cloud and fog blob.
     */
    private Bitmap softBlob;

    public WeatherSceneView(Context context) {
        super(context);
        init();
    }

    public WeatherSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeatherSceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Keeps the current phase, so a caller that only knows day or night does not reset the sky
     * colours.
     */
    public void setScene(int scene, boolean night) {
        setScene(scene, night, phase);
    }

    /**
     * Phase only feeds drawGradient, so the particles are left as they are and a redraw is enough.
     */
    public void setDayPhase(int phase) {
        this.phase = phase;
        invalidate();
    }

    public void setScene(int scene, boolean night, int phase) {
        this.scene = scene;
        this.night = night;
        this.phase = phase;
        int w = getWidth();
        int h = getHeight();
        // Before the first layout the size is 0 and nothing is built here; onSizeChanged builds
        // the particles once a real size arrives.
        if (w > 0 && h > 0) {
            resetParticles(w, h);
        }
        invalidate();
    }

    private void init() {
        if (softBlob == null) {
            softBlob = makeSoftBlob(256);
        }
        // The animated 0..1 value is never read; the animator only supplies a steady stream of
        // invalidate calls, and the infinite repeat makes the duration irrelevant.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    /**
     * Fills a square with a radial gradient that stays opaque white out to 55% of the radius and
     * fades to transparent at the edge; the corners lie beyond the radius and clamp to
     * transparent.
     */
    private Bitmap makeSoftBlob(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadialGradient g = new RadialGradient(
            size / 2f, size / 2f, size / 2f,
            new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
            new float[]{0f, 0.55f, 1f},
            Shader.TileMode.CLAMP
        );
        p.setShader(g);
        c.drawRect(0, 0, size, size, p);
        return bmp;
    }

    /**
     * Stretches the blob into a 2r square centred on (cx, cy); the paint alpha sets its opacity,
     * so alpha 40 draws it at about 16% strength. A radius of zero or less draws nothing.
     */
    private void drawBlob(Canvas canvas, float cx, float cy, float r, int alpha) {
        if (softBlob == null || r <= 0f) return;
        RectF dst = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(Color.argb(alpha, 255, 255, 255));
        paint.setAlpha(alpha);
        canvas.drawBitmap(softBlob, null, dst, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the animator, so reattaching has to start it again or the
        // scene would freeze.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Stops the stream of invalidate calls once the view is no longer on screen.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Particles are scattered over the new bounds, so a resize re-seeds the whole scene.
        resetParticles(w, h);
    }

    private void resetParticles(int w, int h) {
        particles.clear();
        clouds.clear();
        // Random.nextInt throws on a bound of 0, so the lists are left empty until the view has a
        // real size.
        if (w <= 0 || h <= 0) return;

        switch (scene) {
            case SCENE_RAIN:
            case SCENE_STORM: {
                // A storm gets 170 drops instead of 120, slanted leftward (vx -1.2 to -2.8),
                // faster (15..29 px per frame against 9..18), longer and more opaque, plus six
                // drifting dark-sky blobs.
                boolean heavy = scene == SCENE_STORM;
                int count = heavy ? 170 : 120;
                for (int i = 0; i < count; i++) {
                    Particle p = new Particle();
                    p.kind = PART_RAIN;
                    p.x = random.nextInt(w);
                    p.y = random.nextInt(h);
                    p.vx = heavy ? (-1.2f - random.nextFloat() * 1.6f) : 0f;
                    p.vy = heavy ? (15f + random.nextFloat() * 14f) : (9f + random.nextFloat() * 9f);
                    p.len = heavy ? (26f + random.nextFloat() * 26f) : (18f + random.nextFloat() * 20f);
                    p.alpha = heavy ? (200 + random.nextInt(56)) : (160 + random.nextInt(80));
                    p.phase = random.nextFloat() * 6.28f;
                    particles.add(p);
                }
                if (heavy) {
                    for (int i = 0; i < 6; i++) {
                        Particle c = new Particle();
                        c.kind = PART_CLOUD;
                        c.x = random.nextInt(w);
                        // Vertical band from 5% to 50% of the height; with h = 400 this is 20 +
                        // nextInt(180), so y runs from 20 to 199.
                        c.y = (int) (h * 0.05f) + random.nextInt((int) (h * 0.45f));
                        c.vx = 10f + random.nextFloat() * 12f;
                        c.vy = 0f;
                        c.len = w * 0.18f + random.nextFloat() * w * 0.15f;
                        c.alpha = 40 + random.nextInt(32);
                        clouds.add(c);
                    }
                }
                break;
            }
            case SCENE_SNOW: {
                // 72 flakes with radius 2..5.5 px, falling 5..17 px per frame with a sideways
                // drift of up to 3 px either way.
                for (int i = 0; i < 72; i++) {
                    Particle p = new Particle();
                    p.kind = PART_SNOW;
                    p.x = random.nextInt(w);
                    p.y = random.nextInt(h);
                    p.vx = -3f + random.nextFloat() * 6f;
                    p.vy = 5f + random.nextFloat() * 12f;
                    p.len = 2f + random.nextFloat() * 3.5f;
                    p.alpha = 180 + random.nextInt(76);
                    p.phase = random.nextFloat() * 6.28f;
                    particles.add(p);
                }
                break;
            }
            case SCENE_FOG: {
                // Ten wide, faint blobs spread over the middle 70% of the height, each with a
                // radius of 20% to 44% of the width.
                for (int i = 0; i < 10; i++) {
                    Particle c = new Particle();
                    c.kind = PART_CLOUD;
                    c.x = random.nextInt(w);
                    c.y = h * 0.15f + random.nextFloat() * h * 0.7f;
                    c.vx = 8f + random.nextFloat() * 10f;
                    c.vy = 0f;
                    c.len = w * 0.2f + random.nextFloat() * w * 0.24f;
                    c.alpha = 32 + random.nextInt(40);
                    clouds.add(c);
                }
                break;
            }
            case SCENE_CLOUD: {
                // Seven smaller, fainter blobs kept in the top third (4% to 32% of the height).
                for (int i = 0; i < 7; i++) {
                    Particle c = new Particle();
                    c.kind = PART_CLOUD;
                    c.x = random.nextInt(w);
                    c.y = h * 0.04f + random.nextFloat() * h * 0.28f;
                    c.vx = 7f + random.nextFloat() * 8f;
                    c.vy = 0f;
                    c.len = w * 0.12f + random.nextFloat() * w * 0.16f;
                    c.alpha = 20 + random.nextInt(24);
                    clouds.add(c);
                }
                break;
            }
            case SCENE_WIND: {
                // Two leaf groups: 30 larger leaves that tumble slowly in either direction,
                // followed by 14 smaller, fainter ones blown rightward at 8..20 px per frame.
                for (int i = 0; i < 30; i++) {
                    Particle p = new Particle();
                    p.kind = PART_LEAF;
                    p.x = random.nextInt(w);
                    p.y = random.nextInt(h);
                    p.vx = -3f + random.nextFloat() * 6f;
                    p.vy = 3f + random.nextFloat() * 7f;
                    p.len = 9f + random.nextFloat() * 8f;
                    p.alpha = 180 + random.nextInt(76);
                    p.phase = random.nextFloat() * 6.28f;
                    p.curve = random.nextFloat() * 6.28f;
                    particles.add(p);
                }
                for (int i = 0; i < 14; i++) {
                    Particle b = new Particle();
                    b.kind = PART_LEAF;
                    b.x = random.nextInt(w);
                    b.y = random.nextInt(h);
                    b.vx = 8f + random.nextFloat() * 12f;
                    b.vy = 1f + random.nextFloat() * 3f;
                    b.len = 6f + random.nextFloat() * 5f;
                    b.alpha = 112 + random.nextInt(80);
                    b.phase = random.nextFloat() * 6.28f;
                    b.curve = random.nextFloat() * 6.28f;
                    particles.add(b);
                }
                break;
            }
            default:
                break;
        }

        // Stars appear for a clear-night scene whatever the night flag says, or for a sunny scene
        // flagged as night; they only fill the top 55% of the view.
        if (scene == SCENE_CLEAR_NIGHT || (night && scene == SCENE_SUNNY)) {
            for (int i = 0; i < 46; i++) {
                Particle s = new Particle();
                s.kind = PART_STAR;
                s.x = random.nextInt(w);
                s.y = random.nextInt((int) (h * 0.55f));
                s.vx = 0f;
                s.vy = 0f;
                s.len = 0.8f + random.nextFloat() * 1.4f;
                s.alpha = 56 + random.nextInt(80);
                s.phase = random.nextFloat() * 6.28f;
                particles.add(s);
            }
        }

        // Daytime sparkles get vy between -2 and 0, so they drift upward and wrap to the bottom in
        // drawParticles.
        if (scene == SCENE_SUNNY && !night) {
            for (int i = 0; i < 34; i++) {
                Particle s = new Particle();
                s.kind = PART_SPARK;
                s.x = random.nextInt(w);
                s.y = random.nextInt((int)(h * 0.7f));
                s.vx = -2f + random.nextFloat() * 4f;
                s.vy = -2f + random.nextFloat() * 2f;
                s.len = 2.8f + random.nextFloat() * 3.4f;
                s.alpha = 120 + random.nextInt(88);
                s.phase = random.nextFloat() * 6.28f;
                particles.add(s);
            }
        }

        // Fireflies spawn between 35% and 90% of the height; with h = 400 this is 140 +
        // nextInt(220), so y runs from 140 to 359.
        if (night && (scene == SCENE_CLEAR_NIGHT || scene == SCENE_SUNNY)) {
            for (int i = 0; i < 22; i++) {
                Particle f = new Particle();
                f.kind = PART_FIREFLY;
                f.x = random.nextInt(w);
                f.y = (int) (h * 0.35f) + random.nextInt((int) (h * 0.55f));
                f.vx = -4f + random.nextFloat() * 8f;
                f.vy = -3f + random.nextFloat() * 6f;
                f.len = 1.4f + random.nextFloat() * 1.8f;
                f.alpha = 80 + random.nextInt(72);
                f.phase = random.nextFloat() * 6.28f;
                particles.add(f);
            }
        }
    }

    /**
     * Layers are painted back to front. Drawing also advances the particle state, so every extra
     * redraw speeds up the motion.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        drawGradient(canvas, w, h);
        drawClouds(canvas, w, h);
        drawParticles(canvas, w, h);
    }

    private void drawGradient(Canvas canvas, int w, int h) {
        int top;
        int bottom;
        switch (phase) {
            case PHASE_DAWN:
                top = Color.rgb(40, 52, 96);
                bottom = Color.rgb(238, 150, 120);
                break;
            case PHASE_SUNSET:
                top = Color.rgb(84, 46, 96);
                bottom = Color.rgb(244, 132, 96);
                break;
            case PHASE_NIGHT:
                top = Color.rgb(10, 18, 46);
                bottom = Color.rgb(28, 48, 86);
                break;
            case PHASE_DAY:
            default:
                top = Color.rgb(70, 120, 190);
                bottom = Color.rgb(168, 216, 238);
                break;
        }
        // Clears the stroke width, style and cap left on the shared paint by the particle code
        // before the shader is applied.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(0, 0, 0, h, top, bottom, Shader.TileMode.CLAMP));
        // The paint alpha scales the shader, so the gradient is only a light wash over whatever
        // lies behind the view: about 19% at night and about 10% otherwise.
        paint.setAlpha(phase == PHASE_NIGHT ? 48 : 26);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setAlpha(255);
    }

    private void drawMoon(Canvas canvas, int w, int h) {
        float cx = w * 0.78f;
        float cy = h * 0.16f;
        drawBlob(canvas, cx, cy, w * 0.14f, 30);
        drawBlob(canvas, cx, cy, w * 0.08f, 46);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(102, 250, 252, 255));
        canvas.drawCircle(cx, cy, w * 0.036f, paint);
    }

    private void drawClouds(Canvas canvas, int w, int h) {
        if (clouds.isEmpty()) return;

        // Clouds move by vx each frame and wrap once fully off one side. With w = 400 and len =
        // 60, a blob reaching x = 461 jumps to -60, just out of sight on the left.
        for (Particle c : clouds) {
            c.x += c.vx;
            if (c.x - c.len > w) {
                c.x = -c.len;
            }
            // Handles blobs moving leftward, putting them just beyond the right edge.
            if (c.x + c.len < 0) {
                c.x = w + c.len;
            }
            drawBlob(canvas, c.x, c.y, c.len, c.alpha);
        }
    }

    private void drawParticles(Canvas canvas, int w, int h) {
        for (Particle p : particles) {
            switch (p.kind) {
                // The streak runs from the head up to y - len, so it is drawn vertically even when
                // vx slants the storm drops. It recycles only after its tail passes the bottom,
                // re-entering above the top at a random x.
                case PART_RAIN: {
                    p.x += p.vx;
                    p.y += p.vy;
                    if (p.y - p.len > h) {
                        p.y = -p.len;
                        p.x = random.nextInt(w);
                    }
                    // Storm drops drift left, so one that leaves on the left re-enters at the
                    // right edge.
                    if (p.x < -p.len) {
                        p.x = w;
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(scene == SCENE_STORM ? 3.2f : 2.2f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(Color.argb(p.alpha, 175, 222, 255));
                    canvas.drawLine(p.x, p.y, p.x, p.y - p.len, paint);
                    break;
                }
                case PART_SNOW: {
                    // The phase steps 0.05 rad per frame, so the 0.9 px sway repeats about every
                    // 126 frames (2π / 0.05).
                    p.phase += 0.05f;
                    p.x += p.vx + (float) Math.sin(p.phase) * 0.9f;
                    p.y += p.vy;
                    if (p.y > h + p.len) {
                        p.y = -p.len;
                        p.x = random.nextInt(w);
                    }
                    // Flakes wrap horizontally but recycle vertically to a fresh random column.
                    if (p.x < 0) p.x = w;
                    if (p.x > w) p.x = 0;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(p.alpha, 255, 255, 255));
                    canvas.drawCircle(p.x, p.y, p.len, paint);
                    break;
                }
                case PART_LEAF: {
                    // curve grows 0.045 rad per frame and drives both the rotation and the colour
                    // pick below, while phase drives the 2.2 px horizontal sway.
                    p.phase += 0.06f;
                    p.curve += 0.045f;
                    p.x += p.vx + (float) Math.sin(p.phase) * 2.2f;
                    p.y += p.vy;
                    if (p.x - p.len > w) {
                        p.x = -p.len;
                        p.y = random.nextInt(h);
                    }
                    if (p.x + p.len < 0) {
                        p.x = w + p.len;
                        p.y = random.nextInt(h);
                    }
                    if (p.y > h + p.len) {
                        p.y = -p.len;
                        p.x = random.nextInt(w);
                    }
                    // The colour comes from curve in tenths of a radian modulo 3; for example
                    // curve = 1.23 gives 12 % 3 = 0, the first colour, so the colour steps as the
                    // leaf spins.
                    int leafType = ((int) (p.curve * 10f)) % 3;
                    int red, green, blue;
                    if (leafType == 0) {
                        red = 57; green = 197; blue = 187;
                    } else if (leafType == 1) {
                        red = 143; green = 216; blue = 155;
                    } else {
                        red = 201; green = 226; blue = 135;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(p.alpha, red, green, blue));
                    // The rotation is about the leaf's own centre; save and restore keep it from
                    // skewing the particles drawn after it.
                    canvas.save();
                    canvas.rotate((float) Math.toDegrees(p.curve), p.x, p.y);
                    // The body is an ellipse 2·len wide and 1.1·len tall, with a small circle at
                    // its right tip.
                    canvas.drawOval(p.x - p.len, p.y - p.len * 0.55f, p.x + p.len, p.y + p.len * 0.55f, paint);
                    canvas.drawCircle(p.x + p.len * 0.92f, p.y, p.len * 0.24f, paint);
                    canvas.restore();
                    break;
                }
                case PART_STAR: {
                    p.phase += 0.04f;
                    // tw swings between 0 and 1, so the star's alpha twinkles between 40 and 112.
                    float tw = 0.5f + 0.5f * (float) Math.sin(p.phase);
                    int alpha = (int) (40 + 72 * tw);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(alpha, 220, 235, 255));
                    canvas.drawCircle(p.x, p.y, p.len, paint);
                    break;
                }
                case PART_SPARK: {
                    p.x += p.vx;
                    p.y += p.vy;
                    p.phase += 0.06f;
                    // Sparkles rise, so one that goes above the top re-enters at the bottom edge.
                    if (p.y < -p.len) p.y = h;
                    if (p.x < 0) p.x = w;
                    if (p.x > w) p.x = 0;
                    // The pulse scales the spawn alpha between 40% and 100%; an alpha of 200
                    // pulses between 80 and 200.
                    float pulse = 0.5f + 0.5f * (float) Math.sin(p.phase);
                    int sa = (int) (p.alpha * (0.4f + 0.6f * pulse));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(sa, 255, 250, 214));
                    canvas.drawCircle(p.x, p.y, p.len, paint);
                    break;
                }
                case PART_FIREFLY: {
                    p.phase += 0.05f;
                    // Sine and cosine wobbles at different rates are added to the base velocity,
                    // so paths loop instead of running straight.
                    p.x += p.vx + (float) Math.sin(p.phase * 1.3f) * 1.6f;
                    p.y += p.vy + (float) Math.cos(p.phase * 1.1f) * 1.1f;
                    // Keeps fireflies within 30% to 92% of the height by flipping vy toward the
                    // band's middle whenever one crosses an edge of it.
                    if (p.y < h * 0.3f) p.vy = Math.abs(p.vy);
                    if (p.y > h * 0.92f) p.vy = -Math.abs(p.vy);
                    if (p.x < 0) p.x = w;
                    if (p.x > w) p.x = 0;
                    // The glow factor runs from 0.35 to 1.0; the halo uses 3.2 times the radius at
                    // 35% of the core alpha.
                    float glow = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(p.phase * 1.6f));
                    int alpha = (int) (p.alpha * glow);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb((int)(alpha * 0.35f), 200, 255, 130));
                    canvas.drawCircle(p.x, p.y, p.len * 3.2f, paint);
                    paint.setColor(Color.argb(alpha, 224, 255, 170));
                    canvas.drawCircle(p.x, p.y, p.len, paint);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Missing data or fields become empty strings, so null data fails the number parse, matches no
     * keyword and yields SCENE_CLOUD.
     */
    public static int resolveScene(WeatherData data, boolean night) {
        // The code is trimmed so padded digits still parse; the condition and wind are lowercased
        // with Locale.ROOT so English keywords match whatever the device locale is.
        String code = data == null || data.conditionCode == null ? "" : data.conditionCode.trim();
        String cond = data == null || data.condition == null ? "" : data.condition.toLowerCase(Locale.ROOT);
        String wind = data == null || data.wind == null ? "" : data.wind.toLowerCase(Locale.ROOT);

        // Numeric condition codes take precedence; otherwise fall back to keyword matching.
        try {
            int c = Integer.parseInt(code);
            // Codes 300..399 and 901 mean rain unless they are in the listed storm subset: "305"
            // gives rain and "302" gives storm.
            if ((c >= 300 && c <= 399) || c == 901) {
                if (c == 303 || c == 304 || c == 302 || c == 307 || c == 308 || c == 311 || c == 312 || c == 316 || c == 317 || c == 318 || c == 399) {
                    return SCENE_STORM;
                }
                return SCENE_RAIN;
            }
            if (c == 499 || (c >= 400 && c <= 410)) {
                return SCENE_SNOW;
            }
            // Code 150 always maps to clear night; 100 and 900 map to sunny by day and clear night
            // at night.
            if (c == 100 || c == 150 || c == 900) {
                return !night && c != 150 ? SCENE_SUNNY : SCENE_CLEAR_NIGHT;
            }
            // Any number not handled above falls through to the keyword checks below.
            if (c == 999) {
                return SCENE_CLOUD;
            }
        } catch (NumberFormatException ignored) {
        }

        // Keyword groups are checked in a fixed order, so a condition that matches several groups
        // gets the earliest scene: storm beats snow, snow beats fog, and a wind keyword, or a strong
        // wind (not a plain direction such as 东北风), beats rain and cloud. Reordering these checks
        // changes the scene for mixed conditions.
        if (containsAny(cond, "雷", "暴雨", "冰雹", "thunder", "storm", "hail")) {
            return SCENE_STORM;
        }
        if (containsAny(cond, "雪", "雨夹雪", "snow", "sleet")) {
            return SCENE_SNOW;
        }
        if (containsAny(cond, "雾", "霾", "沙尘", "mist", "fog", "haze", "dust")) {
            return SCENE_FOG;
        }
        if (containsAny(cond, "风", "wind") || containsAny(wind, "大风", "强风")) {
            return SCENE_WIND;
        }
        if (containsAny(cond, "雨", "rain", "shower", "drizzle")) {
            return SCENE_RAIN;
        }
        if (containsAny(cond, "阴", "多云", "cloud", "overcast")) {
            return SCENE_CLOUD;
        }
        if (containsAny(cond, "晴", "炎热", "clear", "sunny", "hot")) {
            return night ? SCENE_CLEAR_NIGHT : SCENE_SUNNY;
        }
        // Also reached for an empty condition string.
        return SCENE_CLOUD;
    }

    /**
     * Uses the device's default time zone. Dawn is 5:30 to 7:29, sunset is 16:00 to 18:59, night
     * is before 5:30 or from 19:00, and the rest is day; at 6:45, t = 6.75 gives dawn.
     */
    public static int dayPhaseNow() {
        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        float t = h + m / 60f;
        if (t >= 5.5f && t < 7.5f) return PHASE_DAWN;
        if (t >= 16.0f && t < 19.0f) return PHASE_SUNSET;
        if (t < 5.5f || t >= 19.0f) return PHASE_NIGHT;
        return PHASE_DAY;
    }

    /**
     * A case-sensitive substring test, so callers lowercase the text and pass lowercase keys;
     * resolveScene never passes null because it substitutes empty strings.
     */
    private static boolean containsAny(String text, String... keys) {
        for (String key : keys) {
            if (text.contains(key)) return true;
        }
        return false;
    }

    /**
     * A single mutable record used for every kind. len is a line length for rain, a radius for
     * dots and blobs, and a half-length for leaves; phase is an angle in radians seeded between 0
     * and 6.28, and curve is only used by leaves.
     */
    private static final class Particle {
        int kind;
        float x;
        float y;
        float vx;
        float vy;
        float len;
        int alpha;
        float phase;
        float curve;
    }
}
