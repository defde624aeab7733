/*
 * Drives VisualSettingsActivity through its spinners, seek bars, colour field, preview touch area
 * and buttons, then checks what WidgetVisualPrefs.load returns for each widget type, the preview
 * swatch, and the bitmap of a live battery widget. open() builds a resumed activity before each
 * test. select() and bar() are the shared ways to change controls, and select() idles the main
 * looper so that callbacks queued by the spinner run before the next step. Save writes only the
 * type chosen in the type spinner, which is the clock type unless a test changes it, while
 * apply-all writes every type.
 */
package com.cybevex.mikuwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevex.mikuwidget.util.WidgetVisualPrefs;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VisualSettingsActivityTest {
    private VisualSettingsActivity activity;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and their listeners attached before a test touches them.
        activity = Robolectric.buildActivity(VisualSettingsActivity.class).setup().get();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling runs whatever the selection queued on the main looper, so the activity has
        // reacted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void savingOneTypeStoresItAndRedrawsItsWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // createWidget runs the provider's update, so the card already holds a rendered bitmap to
        // compare against after saving.
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(BatteryWidgetProvider.class, R.layout.widget_battery));
        ImageView card = widget.findViewById(android.R.id.background);
        Object before = ((BitmapDrawable) card.getDrawable()).getBitmap();

        // Position 2 of the type spinner is the battery type, as the TYPE_BATTERY loads below
        // show.
        select(R.id.spinner_widget_type, 2);
        bar(R.id.seek_border_width).setProgress(5);
        // Bar progress and stored value differ for these bars: scale progress 100 is saved as 150
        // and character-x progress 0 as -50, while border width 5 is saved unchanged.
        bar(R.id.seek_character_scale).setProgress(100);
        bar(R.id.seek_character_x).setProgress(0);
        activity.findViewById(R.id.btn_save_visual_settings).performClick();

        WidgetVisualPrefs.Values saved = WidgetVisualPrefs.load(activity, WidgetVisualPrefs.TYPE_BATTERY);
        assertEquals(5, saved.borderWidth);
        assertEquals(150, saved.scale);
        assertEquals(-50, saved.x);
        // The clock type keeps a border of 1, so saving touched only the selected battery type.
        assertEquals(1, WidgetVisualPrefs.load(activity, WidgetVisualPrefs.TYPE_CLOCK).borderWidth);
        // A different Bitmap object shows the save redrew the existing battery widget.
        assertNotSame(before, ((BitmapDrawable) card.getDrawable()).getBitmap());

        // Reset stores the defaults for the selected type and also moves the controls back, so the
        // bar and the scale label match at once.
        activity.findViewById(R.id.btn_reset_visual_settings).performClick();
        assertEquals(WidgetVisualPrefs.DEFAULT_BORDER, WidgetVisualPrefs.load(activity, WidgetVisualPrefs.TYPE_BATTERY).borderWidth);
        assertEquals(WidgetVisualPrefs.DEFAULT_BORDER, bar(R.id.seek_border_width).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_scale_value)).getText().toString());
    }

    @Test
    public void applyToAllGivesEverySevenTypesTheSameValues() {
        bar(R.id.seek_brightness).setProgress(80);
        activity.findViewById(R.id.btn_apply_visual_all).performClick();
        for (String type : new String[]{"clock", "weather", "battery", "music", "calendar", "countdown", "card"}) {
            assertEquals(type, 80, WidgetVisualPrefs.load(activity, type).brightness);
        }
    }

    @Test
    public void typedColourInHexOrRgbBecomesTheSolidColour() {
        select(R.id.spinner_background_mode, WidgetVisualPrefs.BG_SOLID);
        EditText input = activity.findViewById(R.id.et_solid_color);
        View swatch = activity.findViewById(R.id.view_solid_color_preview);
        input.setText("#112233");
        // A six-digit hex colour is made fully opaque: "#112233" becomes 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) swatch.getBackground()).getColor());
        // Three decimal channels, with or without spaces, also parse: 12, 34 and 56 are 0x0C, 0x22
        // and 0x38, giving 0xFF0C2238.
        input.setText("12, 34,56");
        assertEquals(0xFF0C2238, ((ColorDrawable) swatch.getBackground()).getColor());
        // "#12" does not parse, so the swatch keeps the last colour that did.
        input.setText("#12");
        assertEquals(0xFF0C2238, ((ColorDrawable) swatch.getBackground()).getColor());
        // The type spinner is untouched, so save writes to the clock type, which is why TYPE_CLOCK
        // is loaded.
        activity.findViewById(R.id.btn_save_visual_settings).performClick();
        WidgetVisualPrefs.Values saved = WidgetVisualPrefs.load(activity, WidgetVisualPrefs.TYPE_CLOCK);
        assertEquals(0xFF0C2238, saved.solidColor);
        assertEquals(WidgetVisualPrefs.BG_SOLID, saved.backgroundMode);
    }

    @Test
    public void colourTypedKeyByKeyStaysAsTyped() {
        select(R.id.spinner_background_mode, WidgetVisualPrefs.BG_SOLID);
        EditText input = activity.findViewById(R.id.et_solid_color);
        input.setText("");
        // Inserting one character at the cursor at a time mimics typing, so the assertions require
        // that reacting to partial input such as "12," leaves both the text and the cursor as
        // typed.
        for (char key : "12,34,56".toCharArray()) input.getText().insert(input.getSelectionStart(), String.valueOf(key));
        assertEquals("12,34,56", input.getText().toString());
        assertEquals(0xFF0C2238, ((ColorDrawable) activity.findViewById(R.id.view_solid_color_preview).getBackground()).getColor());
    }

    /**
     * Builds an event with one pointer per x value, ids counting up from firstId and every y at
     * 40; the remaining obtain arguments are zero times, zero meta and button state, unit
     * precision, and zero device, edge flags, source and flags.
     */
    private static MotionEvent touch(int action, int firstId, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 40;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void liftingTheFirstFingerOfAPinchKeepsTheCharacterInPlace() {
        // Idling first runs anything the activity queued while building its preview, so the
        // container holds its child before the touches start.
        shadowOf(Looper.getMainLooper()).idle();
        View host = ((FrameLayout) activity.findViewById(R.id.visual_preview_container)).getChildAt(0);
        host.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
        // The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so this says the
        // second pointer, index 1 and id 1, went down at x 200.
        host.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 200));
        // Moving the fingers to 90 and 210 widens their gap from 100 to 120 pixels while the
        // midpoint stays at 150: a pinch without a drag.
        host.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 90, 210));
        // No index bits means pointer index 0, so finger 0 lifts and finger 1 stays at 210.
        host.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 90, 210));
        int x = bar(R.id.seek_character_x).getProgress();
        // Finger 1, now alone, moves 3 pixels from 210 to 213; measured from finger 0's last x of
        // 90 it would be a 123-pixel jump, and the x bar may change by at most 1.
        host.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 213));
        assertEquals(x, bar(R.id.seek_character_x).getProgress(), 1);
    }

    @Test
    public void pickedImageSwitchesSolidModeToImageMode() {
        select(R.id.spinner_background_mode, WidgetVisualPrefs.BG_SOLID);
        activity.findViewById(R.id.btn_choose_background_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // receiveResult hands back a content URI to the activity as if the document picker had
        // returned it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://images/miku.png")));
        shadowOf(Looper.getMainLooper()).idle();
        // Picking an image while in solid mode switches the background spinner to image mode and
        // updates the status text.
        assertEquals(WidgetVisualPrefs.BG_IMAGE, ((Spinner) activity.findViewById(R.id.spinner_background_mode)).getSelectedItemPosition());
        assertEquals("已选择背景图片", ((TextView) activity.findViewById(R.id.tv_background_image_status)).getText().toString());
        activity.findViewById(R.id.btn_save_visual_settings).performClick();
        assertEquals("content://images/miku.png", WidgetVisualPrefs.load(activity, WidgetVisualPrefs.TYPE_CLOCK).imageUri);
    }
}
