/*
 * Robolectric tests of MainActivity: its startup permission request, its navigation cards and both
 * launcher answers when a widget is added. Pinning support is off by default in the shadow
 * manager, which leads to the manual-instructions toast. Turning it on leads to the callback path
 * that ends in WidgetPinnedReceiver's toast.
 */
package com.cybevex.mikuwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.cybevex.mikuwidget.widget.WidgetPinnedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensAndAsksForActivityRecognition() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest permission request must include activity recognition; other permissions may
        // share the same request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACTIVITY_RECOGNITION));
        activity.findViewById(R.id.card_weather).performClick();
        assertEquals(WeatherSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_preview_widgets).performClick();
        assertEquals(WidgetPreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherThatRefusesPinningGetsTheHandInstructions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow manager reports no pinning support unless told otherwise, so this tap must
        // fall back to the manual-add toast naming the battery widget.
        activity.findViewById(R.id.card_battery).performClick();
        assertEquals("请在桌面空白处长按 → 小组件 → Miku Widget → Miku 电量", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinnedWidgetIsAnnouncedByItsName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getSystemService(AppWidgetManager.class)).setRequestPinAppWidgetSupported(true);
        activity.findViewById(R.id.btn_add_weather_widget).performClick();
        // Success is not announced at the tap; only the launcher's callback announces it.
        assertEquals(0, ShadowToast.shownToastCount());

        // The launcher answers through the callback that WidgetPinHelper handed it.
        PendingIntent callback = PendingIntent.getBroadcast(activity, 3939,
                new Intent(activity, WidgetPinnedReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(callback);
        callback.send();
        // The broadcast is delivered on the main looper, which must be idled before the toast
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已添加到桌面：Miku 天气", ShadowToast.getTextOfLatestToast());
    }
}
