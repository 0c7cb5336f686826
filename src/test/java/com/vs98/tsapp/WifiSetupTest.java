/*
 * Follows the Wi-Fi setup paths through their screens: the QR path stores a network once and
 * encodes it in ShareActivity's image, the LAN path hands the network to a StandInCamera or shows
 * why it could not, and the access-point path connects to the camera, lists the networks it
 * reports and sends the chosen one. Each later screen is built from the intent the earlier one
 * started, so every step is checked on what the previous step produced. setUp clears devices and
 * the database before each test.
 */
package com.vs98.tsapp;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tutk.IOTC.StandInCamera;
import com.vs98.tsapp.bean.WlanAccountBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.manager.tutk.CppStruct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetDevices();
    }

    private SSIDActivity ssid(Intent extras) {
        // setClass keeps the caller's extras and only points the intent at SSIDActivity.
        return Robolectric.buildActivity(SSIDActivity.class, extras.setClass(app, SSIDActivity.class)).setup().get();
    }

    private static void next(SSIDActivity screen, String ssid, String password) {
        ((EditText) screen.findViewById(R.id.edit_wifi_ssid)).setText(ssid);
        ((EditText) screen.findViewById(R.id.edit_user_wifi_pwd)).setText(password);
        screen.findViewById(R.id.wifi_perzi_next).performClick();
    }

    @Test
    public void qrSetupKeepsTheNetworkOnceAndShowsItsCode() throws Exception {
        SSIDActivity screen = ssid(new Intent());
        next(screen, "home", "");
        // An empty password must be refused with the no_null toast before anything is stored.
        assertEquals(app.getString(R.string.no_null), TestSupport.latestToast());
        next(screen, "home", "secret");
        // Pressing next twice with the same network must still leave one stored row.
        next(screen, "home", "secret");
        assertEquals(1, DBHelper.getInstance(app).findAll(WlanAccountBean.class).size());
        // getNextStartedActivity takes the oldest started intent not yet taken, here the first
        // ShareActivity launch, which carries "secret" and is used for the QR screen below.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

        SSIDActivity again = ssid(new Intent().putExtra("SSID", "home"));
        // Opening with the SSID extra must prefill the password stored for that network.
        assertEquals("secret", ((EditText) again.findViewById(R.id.edit_user_wifi_pwd)).getText().toString());
        next(again, "home", "changed");
        // After the second press the first stored row must carry the new password.
        again.findViewById(R.id.wifi_perzi_next).performClick();
        assertEquals("changed", DBHelper.getInstance(app).findAll(WlanAccountBean.class).get(0).getPwd());

        ShareActivity qr = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.share_QR)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // getPixels gives ARGB ints, the form RGBLuminanceSource reads; the text read back must
        // hold the SSID and password from the first save.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("home:secret:7:", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
    }

    @Test
    public void lanSetupGivesTheCameraTheNetworkOrShowsTheFailure() {
        SSIDActivity alone = ssid(new Intent().putExtra("innerConf", true));
        next(alone, "home", "secret");
        // Each poll advances the main looper 2 s so the screen's timed steps run; with no camera
        // registered the search must end in the cable_configuration toast.
        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); return app.getString(R.string.cable_configuration).equals(TestSupport.latestToast()); });

        StandInCamera camera = camera(UID, "admin", "pw", 3);
        SSIDActivity screen = ssid(new Intent().putExtra("innerConf", true));
        next(screen, "home", "secret");
        // With a camera present the screen must move on to InnerNetSearchActivity, and the camera
        // must have received home and secret over the LAN.
        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); return shadowOf(screen).peekNextStartedActivity() != null; });
        assertEquals(InnerNetSearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("home", "secret"), camera.lanWifi);
    }

    private static byte[] accessPoint(String name) {
        CppStruct.SWifiAp ap = new CppStruct.SWifiAp();
        // Copies the name's bytes into the fixed ssid array; name.length() equals the byte count
        // only for single-byte names such as the ones used here.
        System.arraycopy(name.getBytes(), 0, ap.ssid, 0, name.length());
        return CppStruct.toBuffer(ap);
    }

    @Test
    public void accessPointModeSendsTheChosenNetwork() throws Exception {
        // Two 832 replies give the camera two access points, office then home, which the list
        // shows in that order.
        final StandInCamera camera = camera(UID, "admin", "pw", 3)
                .reply(832, 833, accessPoint("office"))
                .reply(832, 833, accessPoint("home"));
        InnerNetSearchActivity search = Robolectric.buildActivity(InnerNetSearchActivity.class,
                new Intent(app, InnerNetSearchActivity.class).putExtra("WifiConf", true)).setup().get();
        // Choosing the found camera must open ConnectActivity with its UID already filled in.
        search.onItemClick(null, UID);
        Intent connectIntent = shadowOf(search).getNextStartedActivity();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, connectIntent).setup().get();
        assertEquals(UID, ((EditText) connect.findViewById(R.id.conn_edt_ID)).getText().toString());
        ((EditText) connect.findViewById(R.id.conn_edite_user_name)).setText("admin");
        ((EditText) connect.findViewById(R.id.conn_edite_password)).setText("pw");
        connect.findViewById(R.id.tsclient_right_img).performClick();
        await(() -> com.vs98.tsapp.manager.NetDevManager.getInstance().getDevice(UID).isReady());
        // Once the device is ready, 2 s of looper time let ConnectActivity start the access-point
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent apIntent = shadowOf(connect).getNextStartedActivity();

        APdevListActivity list = Robolectric.buildActivity(APdevListActivity.class, apIntent).setup().get();
        final RecyclerView rows = list.findViewById(R.id.ap_ssid_rec);
        await(() -> rows.getAdapter().getItemCount() == 2);
        // RecyclerView creates its child views only during layout, so it is measured and laid out
        // before rows are read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View home = rows.getChildAt(1);
        assertEquals("home", ((TextView) home.findViewById(R.id.history_list_item_info)).getText().toString());
        home.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ap_user_wifi_pwd)).setText("secret");
        dialog.findViewById(R.id.optSure).performClick();
        // Confirming must send a 834 request whose body equals a SetWifiReq for home and secret,
        // byte for byte.
        await(() -> camera.last(834) != null);
        CppStruct.SMsgAVIoctrlSetWifiReq sent = new CppStruct.SMsgAVIoctrlSetWifiReq();
        sent.setSsid("home");
        sent.setPassword("secret");
        org.junit.Assert.assertArrayEquals(CppStruct.toBuffer(sent), camera.last(834).body);
    }
}
