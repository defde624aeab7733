package com.cybevex.mikuwidget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cybevex.mikuwidget.util.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

/** Starts the weather stand-in from stubs/ once, and waits for work done off the main thread. */
final class TestSupport {
    private static HttpServer server;

    private TestSupport() { }

    static synchronized void startWeatherStub() throws Exception {
        if (server == null) {
            // The stand-in lives in the default package, which named packages reach by reflection.
            server = (HttpServer) Class.forName("WeatherStubServer").getMethod("start", int.class).invoke(null, 0);
        }
        System.setProperty(HttpUtils.BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
