/*
 * Robolectric tests of the ways a camera enters the app: typing it into ModifyDevActivity, picking
 * it from the LAN search list, scanning its QR code, and showing it as a shareable QR image. Each
 * test starts from TestSupport.resetDevices() with the main activity's permissions granted and
 * registers cameras through camera(...). It then checks the saved DevItem rows, the toasts, the
 * NetDevManager device state and the intents each screen starts.
 */
package com.vs98.tsapp;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lidroid.xutils.db.sqlite.Selector;
import com.uuzuche.lib_zxing.camera.CameraManager;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.fragment.MainFragmentActivity;
import com.vs98.tsapp.manager.NetDevManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddDevicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        // Grants every permission in MainFragmentActivity.PERMISSIONS up front, so permission
        // checks against that list report granted.
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
    }

    /**
     * Replaces the text of the view found by id; the cast fails if that view is not an EditText.
     */
    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void byHandAddsAndEditsTheDevice() throws Exception {
        // Opening the form with extra "0" pre-fills the ID field with that UID, which is the same
        // extra the LAN search row sends.
        ModifyDevActivity add = Robolectric.buildActivity(ModifyDevActivity.class,
                new Intent(app, ModifyDevActivity.class).putExtra("0", UID)).setup().get();
        assertEquals(UID, ((EditText) add.findViewById(R.id.edt_ID)).getText().toString());
        // Saving while name, user and password are still empty must show the no_null toast and
        // write no row.
        add.findViewById(R.id.tv_right_title).performClick();
        assertEquals(app.getString(R.string.no_null), TestSupport.latestToast());
        // The conditional turns a non-empty table into the string "saved", so assertNull fails
        // exactly when a row was written.
        assertNull(DBHelper.getInstance(app).findAll(DevItem.class).isEmpty() ? null : "saved");

        // The camera is registered only now, with the same credentials the form is about to carry.
        camera(UID, "admin", "secret", 3);
        fill(add, R.id.equipment_name, "door");
        fill(add, R.id.edite_user_name, "admin");
        fill(add, R.id.edite_password, "secret");
        add.findViewById(R.id.tv_right_title).performClick();
        // The save must create a DevItem row for devID and a NetDevManager device that becomes
        // ready.
        DevItem row = DBHelper.getInstance(app).findFirst(Selector.from(DevItem.class).where("devID", "=", UID));
        assertEquals("door", row.getDevName());
        final NetDevManager.NetDevice device = NetDevManager.getInstance().getDevice(UID);
        await(() -> device.isReady());

        // Changing the camera's password first means the device can only be ready with it once the
        // edited password reaches it.
        com.tutk.IOTC.StandInCamera.get(UID).pass = "changed";
        ModifyDevActivity edit = Robolectric.buildActivity(ModifyDevActivity.class,
                new Intent(app, ModifyDevActivity.class).putExtra("devID", UID)).setup().get();
        // Opening the form with extra "devID" edits an existing device, and the form is filled
        // from the stored row.
        assertEquals("secret", ((EditText) edit.findViewById(R.id.edite_password)).getText().toString());
        fill(edit, R.id.edite_password, "changed");
        edit.findViewById(R.id.tv_right_title).performClick();
        assertEquals(app.getString(R.string.updelete_successfully), TestSupport.latestToast());
        DevItem edited = DBHelper.getInstance(app).findFirst(Selector.from(DevItem.class).where("devID", "=", UID));
        assertEquals("changed", edited.getPass());
        // An edit updates the row in place; a second insert would make the count 2.
        assertEquals(1, DBHelper.getInstance(app).findAll(DevItem.class).size());
        // The device is already ready from the first save, so only getPass() shows that the edit
        // reached it.
        await(() -> device.isReady() && "changed".equals(device.getPass()));
        // A successful edit closes the form.
        assertTrue(edit.isFinishing());
    }

    @Test
    public void lanSearchListsTheCamerasNotYetAdded() throws Exception {
        // The IP set here is what the row's tv_dev_ip must show.
        camera(UID, "admin", "pw", 3).ip = "192.0.2.7";
        // This camera is also saved as a DevItem, so the search must leave it out: two cameras
        // give one row.
        camera("SAVEDCAMERAUID000001", "admin", "pw", 3);
        DBHelper.getInstance(app).save(item("door", "SAVEDCAMERAUID000001", "admin", "pw"));
        InnerNetSearchActivity search = Robolectric.buildActivity(InnerNetSearchActivity.class).setup().get();
        final RecyclerView list = search.findViewById(R.id.inner_net_search_Rec);
        // await polls until the adapter holds exactly one entry.
        await(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out; 480 × 800 px
        // gives room for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(UID, ((TextView) row.findViewById(R.id.tv_dev)).getText().toString());
        assertEquals("192.0.2.7", ((TextView) row.findViewById(R.id.tv_dev_ip)).getText().toString());
        // Tapping add opens ModifyDevActivity with the UID under extra "0", the same form the
        // by-hand test uses.
        row.findViewById(R.id.add_dev).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(ModifyDevActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UID, next.getStringExtra("0"));

        // once it is added and another camera comes, a pull to refresh lists only the new one
        DBHelper.getInstance(app).save(item("gate", UID, "admin", "pw"));
        camera("NEWCAMERAUID00000001", "admin", "pw", 3);
        // Each poll refreshes the search and lays the list out again, because the new saved row
        // and the new camera may only appear on a later search.
        await(() -> {
            search.onRefresh();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                    && "NEWCAMERAUID00000001".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_dev)).getText().toString());
        });
        // Closing must also drop the activity from MyAppLication.activityRefs; comparing each
        // ref.get() by identity catches an entry left behind.
        search.closeActivity();
        for (java.lang.ref.WeakReference<Activity> ref : com.vs98.tsapp.others.MyAppLication.activityRefs) {
            assertTrue(ref.get() != search);
        }
    }

    @Test
    public void lanSearchWithNoCameraShowsTheMessage() {
        InnerNetSearchActivity search = Robolectric.buildActivity(InnerNetSearchActivity.class).setup().get();
        // Advances five seconds of main-looper time with no camera registered, so the search can
        // end empty; it must then show failed_seach and leave the list empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.failed_seach), TestSupport.latestToast());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.inner_net_search_Rec)).getAdapter().getItemCount());
    }

    /** A preview frame (NV21) of the camera, showing the QR code of the text, or nothing. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        // NV21 holds a full-size Y plane plus a chroma plane half that size, so 320 × 240 needs
        // 76800 + 38400 = 115200 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        // A flat grey of 200 holds no code, which is what the blank frame in the scan test needs.
        java.util.Arrays.fill(yuv, (byte) 200);
        if (text != null) {
            // The 200 × 200 code is drawn into the Y plane only, at columns 60 to 259 and rows 20
            // to 219, so the frame must be at least 260 wide and 220 high.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    // Dark modules become 0 and light ones 255, which gives the decoder full
                    // contrast.
                    yuv[(y + 20) * w + x + 60] = qr.get(x, y) ? (byte) 0 : (byte) 255;
                }
            }
        }
        return yuv;
    }

    @Test
    public void qrScanReturnsTheCodeAndTheListOpensTheFormFilledIn() throws Exception {
        ActivityController<CaptureActivity> scan = Robolectric.buildActivity(CaptureActivity.class).setup();
        // A frame with no code is sent first; after half a second and an idle the activity must
        // still be open, so only a decoded code ends it.
        CameraManager.get().offerPreviewFrame(frame(null, 320, 240), 320, 240);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!scan.get().isFinishing());
        CameraManager.get().offerPreviewFrame(frame("p2p://admin:pw@" + UID, 320, 240), 320, 240);
        // Decoding ends the activity with RESULT_OK and returns the decoded text under
        // "result_string".
        await(() -> scan.get().isFinishing());
        Intent result = shadowOf(scan.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals("p2p://admin:pw@" + UID, result.getStringExtra("result_string"));
        scan.pause().stop().destroy();

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this is the first page; the scan result is handed to it with request code 3.
        main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0")
                .onActivityResult(3, Activity.RESULT_OK, result);
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(ModifyDevActivity.class.getName(), form.getComponent().getClassName());
        // The page splits the p2p URL into user, password and UID and passes them to the form as
        // string array extra "1", in that order.
        assertArrayEquals(new String[]{"admin", "pw", UID}, form.getStringArrayExtra("1"));
    }

    @Test
    public void shareShowsTheDevicesQrAndSendsItsFile() throws Exception {
        camera(UID, "admin", "pw", 3);
        NetDevManager.getInstance().addDevice(item("door", UID, "admin", "pw"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("devID", UID)).setup().get();
        // Reads the shown bitmap's pixels and decodes them with ZXing, so the check is on the
        // image itself and not on the string used to make it.
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_QR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("p2p://admin:pw@" + UID, text);

        // The title-bar button shares through a chooser that wraps an ACTION_SEND intent, whose
        // stream must be a content URI with the app's fileprovider authority.
        share.findViewById(R.id.tv_right_title).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.vs98.tsapp.fileprovider", uri.getAuthority());
    }
}
