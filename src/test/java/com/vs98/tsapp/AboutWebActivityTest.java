/*
 * Robolectric test that AboutWebActivity shows a camera's web page through a local port. It serves
 * a fixed body from a local HTTP server, registers the camera and the device, and opens the
 * activity for that device ID. It then checks that the WebView loaded a loopback URL on a port of
 * the form 80 followed by two digits, and that this URL returns the server's body. Once the
 * activity is destroyed, connecting to that port must fail.
 */
package com.vs98.tsapp;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.vs98.tsapp.manager.NetDevManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AboutWebActivityTest {

    /**
     * Reads the whole response as one string: the delimiter \A matches only at the start of input,
     * so next() returns everything.
     */
    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void cameraPageIsMappedToALocalPortAndLoaded() throws Exception {
        TestSupport.resetDevices();
        // Port 0 lets the OS pick a free port, so the test does not depend on a fixed one.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "camera settings".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        try {
            camera(UID, "admin", "pw", 3).port(80, page.getAddress());
            final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(item("door", UID, "admin", "pw"));
            // The activity is opened only after the device reports ready.
            await(() -> device.isReady());
            ActivityController<AboutWebActivity> controller = Robolectric.buildActivity(AboutWebActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), AboutWebActivity.class).putExtra("devID", UID)).setup();
            WebView web = controller.get().findViewById(R.id.about_webview);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals(true, url.matches("http://127\\.0\\.0\\.1:80\\d\\d/"));
            assertEquals("camera settings", get(url));

            controller.pause().stop().destroy();
            // A refused connection shows the port was released when the activity was destroyed; a
            // successful connection fails the test.
            try {
                new java.net.Socket("127.0.0.1", new URL(url).getPort()).close();
                fail("the mapping is still there");
            } catch (IOException expected) {
            }
        } finally {
            // Stops the server even when an assertion fails.
            page.stop(0);
        }
    }
}
