/*
 * Checks the settings page of MainFragmentActivity: the update check against a local UpdateServer,
 * the confirm shown on mobile data, and the switch that shows network info in the live view. setUp
 * builds a fresh activity for each test. settings() switches to tab 2 and returns the view of the
 * pager page at position 2.
 */
package com.vs98.tsapp.fragment;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vs98.tsapp.MainYuvShowUI;
import com.vs98.tsapp.R;
import com.vs98.tsapp.TestSupport;
import com.vs98.tsapp.manager.NetDevManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    /**
     * Tab 2 of the main tab host maps to pager position 2; idling lets the transaction finish
     * before the fragment is looked up by its pager tag.
     */
    private View settings() {
        ((android.support.v4.app.FragmentTabHost) ((android.view.ViewGroup) main.findViewById(R.id.main_pager).getParent()).getChildAt(1)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":2").getView();
    }

    private void checkForUpdate() {
        settings().findViewById(R.id.update).performClick();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndCheckedBeforeInstalling() throws Exception {
        byte[] apk = "not a signed package".getBytes();
        // Serves version code 2, version name 1.1, two lists of notes and the package bytes on
        // port 8080.
        standin.UpdateServer server = new standin.UpdateServer(8080, 2, "1.1",
                new String[]{"新功能"}, new String[]{"Faster playback", "Fixes"}, apk);
        try {
            checkForUpdate();
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = shadowOf(offer).getMessage().toString();
            // The offer must name 1.1 and number the English notes from 1.
            assertTrue(message, message.contains("1.1") && message.contains("1.Faster playback") && message.contains("2.Fixes"));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button downloads into app.apk at the root of external storage; the poll
            // waits until the file length matches the served bytes.
            final File downloaded = new File(Environment.getExternalStorageDirectory(), "app.apk");
            await(() -> downloaded.isFile() && downloaded.length() == apk.length);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
            // the file is not this app's signed package, so the installer is not started
            Intent started = shadowOf(main).getNextStartedActivity();
            // Either no activity was started or the one started carries no MIME type, so no
            // package-install intent went out.
            assertNull(started == null ? null : started.getType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sameVersionOrNoServerShowsTheNoUpdateMessage() throws Exception {
        // Version code 1 offers nothing new, so the check answers with the no-update toast.
        standin.UpdateServer server = new standin.UpdateServer(8080, 1, "1.0", new String[0], new String[0], new byte[0]);
        try {
            checkForUpdate();
            await(() -> app.getString(R.string.dialog_no_update_msg).equals(TestSupport.latestToast()));
        } finally {
            server.stop();
        }
        // Clearing the toasts means the second wait needs a new toast; with the server stopped,
        // the check still ends in the same message.
        org.robolectric.shadows.ShadowToast.reset();
        checkForUpdate();
        await(() -> app.getString(R.string.dialog_no_update_msg).equals(TestSupport.latestToast()));
    }

    @Test
    public void onMobileDataTheCheckIsConfirmedFirst() {
        // On mobile data, the first thing the check shows is the dialog_update_msg_phone confirm.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE, true);
        checkForUpdate();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_update_msg_phone), shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void networkInfoSwitchShowsTheInfoLineInTheLiveView() {
        ((CheckBox) settings().findViewById(R.id.devNetInfoViewSet)).setChecked(true);
        // The switch is set before the live view is built.
        camera(UID, "admin", "pw", 3);
        final NetDevManager.NetDevice device = NetDevManager.getInstance().addDevice(item("door", UID, "admin", "pw"));
        await(() -> device.isReady());
        MainYuvShowUI live = Robolectric.buildActivity(MainYuvShowUI.class,
                new Intent(app, MainYuvShowUI.class).putExtra("devID", UID)).setup().get();
        TextView info = live.findViewById(R.id.dev_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // With the switch on, dev_info is visible and begins with LAN for this connection.
        assertTrue(info.getText().toString().startsWith("LAN"));
    }
}
