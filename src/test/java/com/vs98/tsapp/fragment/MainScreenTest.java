/*
 * Exercises the launch path and the main screen. It covers StartActivity handing over to
 * MainFragmentActivity, the three tabs and back-key handling, and the camera permission behind the
 * scan menu entry. It also covers the device list with its online states, opening the live view
 * and deleting a device, and the dialog shown once permissions have been refused. Each test resets
 * the devices and grants MainFragmentActivity.PERMISSIONS; a test that needs them refused denies
 * them itself. Device tests register cameras through TestSupport before saving their rows, so the
 * manager can reach them once the activity starts.
 */
package com.vs98.tsapp.fragment;

import static com.vs98.tsapp.TestSupport.UID;
import static com.vs98.tsapp.TestSupport.await;
import static com.vs98.tsapp.TestSupport.camera;
import static com.vs98.tsapp.TestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vs98.tsapp.MainYuvShowUI;
import com.vs98.tsapp.R;
import com.vs98.tsapp.StartActivity;
import com.vs98.tsapp.TestSupport;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetDevices();
        shadowOf(app).grantPermissions(MainFragmentActivity.PERMISSIONS);
    }

    /**
     * Builds row i afresh through getView with no recycled view and joins its two labels, for
     * example door:Online.
     */
    private static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.tv_max)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_min)).getText();
    }

    @Test
    public void startLeadsToTheMainScreenWithThreeTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Two seconds of looper time let the start screen hand over: it starts the main activity
        // and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The main activity is built from the captured intent so it gets the same extras.
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the album page holds a tab host of its own: the main one follows the pager
        FragmentTabHost tabs = (FragmentTabHost) ((android.view.ViewGroup) main.findViewById(R.id.main_pager).getParent()).getChildAt(1);
        // There are three tabs, and tab 1 is labelled Album.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("Album", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_textview)).getText());
        assertNotNull(main.findViewById(R.id.listview));
        tabs.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching the tab moves the main pager to the same index.
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        assertNotNull(main.findViewById(R.id.soft_version_code));
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.medie_rightView));

        // A single back press only shows the press-again toast and leaves the activity running.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.again_according_to_the_exit), TestSupport.latestToast());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void cameraPermissionForTheScanReachesTheScanner() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The camera permission is refused after setup, so the scan entry has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // imgSet opens a popup menu, and local_scan in that menu starts the camera permission
        // check.
        main.findViewById(R.id.imgSet).performClick();
        android.widget.PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.local_scan).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered with the original request code, which leads the activity on to
        // the scanner.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(main).getNextStartedActivity();
        while (scan.getComponent() == null) {
            scan = shadowOf(main).getNextStartedActivity();   // the permission requests
        }
        assertEquals(com.vs98.tsapp.CaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void deviceListShowsStatesOpensTheLiveViewAndDeletes() throws Exception {
        camera(UID, "admin", "pw", 3);
        // This camera is registered with the password other while the saved row says pw, so its
        // login fails.
        camera("WRONGPASSWORDCAMERA1", "admin", "other", 3);
        DBHelper.getInstance(app).save(item("door", UID, "admin", "pw"));
        DBHelper.getInstance(app).save(item("yard", "WRONGPASSWORDCAMERA1", "admin", "pw"));

        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = controller.get();
        final ListView list = main.findViewById(R.id.listview);
        final NetDevManager manager = NetDevManager.getInstance();
        // The list is read only after one device is ready and the other has failed auth; the
        // looper idle then lets the adapter refresh.
        await(() -> manager.getDevice(UID).isReady() && manager.getDevice("WRONGPASSWORDCAMERA1").isAuthFailed());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("door:Online", row(list, 0));
        // An auth failure shows as Offline.
        assertEquals("yard:Offline", row(list, 1));

        View door = list.getAdapter().getView(0, null, list);
        // Tapping the left part of the row opens the live view for that devID, and the test
        // expects the weak_pwd_info toast at the same time.
        door.findViewById(R.id.item_left).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(MainYuvShowUI.class.getName(), live.getComponent().getClassName());
        assertEquals(UID, live.getStringExtra("devID"));
        assertEquals(app.getString(R.string.weak_pwd_info), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        View yard = list.getAdapter().getView(1, null, list);
        // Deleting asks first; yes removes the device from the database, the list and the manager,
        // and a toast names it.
        yard.findViewById(R.id.swipe_del_dev).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DBHelper.getInstance(app).findAll(DevItem.class).size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Deleted device yard", TestSupport.latestToast());
        assertEquals(null, manager.getDevice("WRONGPASSWORDCAMERA1"));
    }

    @Test
    public void refusedPermissionsShowTheDialogInsteadOfAnotherRequest() {
        // All permissions are refused before the activity starts, so it requests them during
        // setup.
        shadowOf(app).denyPermissions(MainFragmentActivity.PERMISSIONS);
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = controller.get();
        Object request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        int[] denied = new int[MainFragmentActivity.PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // All-denied results come back with request code 0.
        main.onRequestPermissionsResult(0, MainFragmentActivity.PERMISSIONS, denied);
        // On resume the activity must not ask again: the last request stays the same object, and
        // an AlertDialog with permission_hint shows instead.
        controller.pause().resume();
        org.junit.Assert.assertSame(request, shadowOf(main).getLastRequestedPermission());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_hint), shadowOf(dialog).getMessage().toString());
    }
}
