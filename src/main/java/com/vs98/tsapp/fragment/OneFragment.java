/*
 * Shows the stored camera devices in a pull-to-refresh list, with a popup menu for adding devices
 * and a banner that follows the network state. The list is built once in onCreateView from every
 * database row passed through NetDevManager.syncDevices; each onResume then reattaches and reloads
 * the adapter, makes this fragment NetDevManager's status listener and registers a fresh network
 * receiver, which onPause removes. Tapping a device runs upgrade, approval and readiness checks
 * before opening the video screen. The QR path goes from the popup, through the camera permission
 * request when needed, to onActivityResult, which passes a three-field code to ModifyDevActivity.
 */
package com.vs98.tsapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.vs98.tsapp.CaptureActivity;
import com.vs98.tsapp.InnerNetSearchActivity;
import com.vs98.tsapp.MainYuvShowUI;
import com.vs98.tsapp.ModifyDevActivity;
import com.vs98.tsapp.R;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.PermissionUtil;
import com.vs98.tsapp.util.FormatUtils;
import com.vs98.tsapp.adapter.DeviceListAdapter;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.NetDevManager.NetDevice;
import com.vs98.tsapp.others.MyAppLication;
import com.vs98.tsapp.server.NetworkBroadcastReceiverHelper;

import java.util.ArrayList;
import java.util.List;

public class OneFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        DeviceListAdapter.OnDeviceOperateListener, NetDevManager.StatusListener {
    private final static String TAG = OneFragment.class.getSimpleName();

    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Written by the scroll listener only when scrolling goes idle, and read back in onResume
     * through setSelection.
     */
    private int lastListPosition; // 滑动后 刷新时候显示

    private NetworkBroadcastReceiverHelper networkReceiver;

    private View networkTipView; // 显示网络错误布局

    /**
     * adapter and deviceList are set in initViews; deviceList is never null afterwards, because a
     * failed database read falls back to an empty list.
     */
    public DeviceListAdapter adapter;
    public List<NetDevice> deviceList;
    /**
     * Replaced by a new popup each time the menu opens; the permission callback dismisses
     * whichever popup was opened last.
     */
    private PopupWindow mPopupWindow;
    /**
     * Holds the database row of the device last tapped, as looked up by onItemOperate.
     */
    private DevItem devItem = null;


    /**
     * Hides the back button, sets the title, and makes the settings icon open the add-device popup
     * anchored below that icon.
     */
    private void initTitleBar() {
        rootView.findViewById(R.id.imgBack).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.center_title_text)).setText(R.string.camera);
        ImageView imgSet = (ImageView) rootView.findViewById(R.id.imgSet);
        imgSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    /**
     * overridePendingTransition has to come right after startActivity to replace the default
     * transition with the app's own enter and exit animations.
     */
    public static void startActivityWithAnim(Activity context, Class<? extends Activity> target) {
        Intent intent = new Intent(context, target);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.ac_st_in, R.anim.ac_st_out);
    }

    /**
     * Builds a new full-size, focusable popup on every call; its three actions are local search,
     * QR scan and close.
     */
    private void showPopupMenu(View view) {
        View popView = LayoutInflater.from(getContext()).inflate(R.layout.popupwind_menu, null);
        mPopupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup and the back key can
        // dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        TextView localSeach = (TextView) popView.findViewById(R.id.local_seach);
        ImageView addClose = (ImageView) popView.findViewById(R.id.add_menu_close);
        TextView localScan = (TextView) popView.findViewById(R.id.local_scan);

        localSeach.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithAnim(getActivity(), InnerNetSearchActivity.class);
                mPopupWindow.dismiss();
            }
        });

        localScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the camera permission already held the scanner opens at once under request
                // code 3, which onActivityResult reads; otherwise request code 0 is raised and
                // onRequestPermissionsResult repeats this step when the user grants it.
                if (PermissionUtil.checkPermissions(getActivity(), new String[]{Manifest.permission.CAMERA})) {
                    Intent addIntent = new Intent(getActivity(), CaptureActivity.class);
                    startActivityForResult(addIntent, 3);
                    mPopupWindow.dismiss();
                } else {
                    // Asked through the fragment, so that the result comes back to it.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            }
        });

        addClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check makes a second tap on close do nothing.
                if (mPopupWindow.isShowing())
                    mPopupWindow.dismiss();
            }
        });
        mPopupWindow.showAsDropDown(view);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_ly);
        // The spinner scales in and travels from 100 to 200 pixels down from the top.
        refreshLayout.setProgressViewOffset(true, 100, 200);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.black,
                android.R.color.holo_red_light, android.R.color.darker_gray);
        listView = (ListView) rootView.findViewById(R.id.listview);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动停止的时候 记录当前listview的位置
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    lastListPosition = listView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        networkTipView = rootView.findViewById(R.id.include_home_fragment_network);

        // syncDevices receives every stored DevItem; a DbException leaves deviceList null, which
        // the check just below replaces with an empty list.
        try {
            deviceList = NetDevManager.getInstance().syncDevices(
                    DBHelper.getInstance(getContext()).findAll(DevItem.class));
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (this.deviceList == null) {
            this.deviceList = new ArrayList<NetDevice>();
        }

        // The adapter is only created here; it is attached to listView in onResume, not in this
        // method.
        adapter = new DeviceListAdapter(getContext());
        adapter.setDevices(deviceList);
        adapter.setListener(this);

        // Offline at creation gives only a toast; the banner itself is set in onResume.
        boolean isNetworkConnected = AppUtils.isNetworkConnected(getContext());
        if (!isNetworkConnected) {
            ToastUtils.showShort(R.string.net);
        }
    }

    private void hideNetworkTip() {
        networkTipView.setVisibility(View.GONE);
    }

    private void showNetworkTip() {
        ToastUtils.showShort(R.string.network_abnormal);
        networkTipView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a new receiver on each call; since onResume calls this and onPause unregisters and
     * drops it, one receiver is live per resumed period. Only the disconnect and connect callbacks
     * change the banner; the WiFi and mobile callbacks do nothing.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkBroadcastReceiverHelper(getActivity(),
                new NetworkBroadcastReceiverHelper.OnNetworkStateChangedListener() {
                    @Override
                    public void onWiFiConnected() {
                    }

                    @Override
                    public void onMobConnected() {
                    }

                    @Override
                    public void onDisConnected() {
                        showNetworkTip();
                    }

                    @Override
                    public void onConnected() {
                        hideNetworkTip();
                    }
                });
        networkReceiver.register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment1,null);

        // Both init steps look up views in rootView, so the layout has to be inflated before them.
        initTitleBar();
        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootView != null) {
            rootView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }
    }


    @Override
    public void onRefresh() {
        adapter.reloadDevices();
        adapter.notifyDataSetChanged();
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShort(R.string.refresh);
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 pairs with the camera request raised in showPopupMenu; an empty
        // grantResults array, as delivered when the request is interrupted, does nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0) {
                    if (PermissionUtil.isGranted(grantResults)) {
                        Intent addIntent = new Intent(getActivity(), CaptureActivity.class);
                        startActivityForResult(addIntent, 3);
                        // The popup is still open here, because the branch that asked for
                        // permission did not dismiss it.
                        mPopupWindow.dismiss();
                    } else {
                        // A denial leaves the popup open, so the user can tap scan again and be
                        // asked again.
                        ToastUtils.showShort(R.string.allow_camera_hint);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemOperate(View view, NetDevice device, int position) {
        // The do-while(false) lets each failed check break straight to the end. Checks run in
        // order: null device, upgrade in progress, approval in the stored row, then readiness.
        // Example: a device whose updatingDevices entry is false but whose updateLoginFailed entry
        // is true is still blocked with the upgrading toast.
        do {
            if (device == null) break;

            String devID = device.getDevID();
            // 防止设备选择升级
            if (MyAppLication.updatingDevices.get(devID) != null) {
                if (MyAppLication.updatingDevices.get(devID)) {
                    ToastUtils.showShort(R.string.gu_update_ing);
                    break;
                } else {
                    if (MyAppLication.updateLoginFailed.get(devID) != null && MyAppLication.updateLoginFailed.get(devID)) {
                        ToastUtils.showShort(R.string.gu_update_ing);
                        break;
                    }
                }
            }

            try {
                // Looks up the stored row for this devID and keeps the first match in the devItem
                // field for the approval check below.
                Selector selector = Selector.from(DevItem.class).where("devID", "=", device.getDevID());
                DbUtils dbUtils = DBHelper.getInstance(getActivity());
                devItem = dbUtils.findFirst(selector);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // A device whose stored row is not allowed shows the check hint and goes no further.
            if (!devItem.isAllow()) {
                ToastUtils.showLong(R.string.check_hint);
                break;
            }

            // A ready device opens the video screen with its devID and its list position as
            // extras.
            if (device.isReady()) {
                // 弱密码时给出提示
                if (FormatUtils.isWeakPassword(device.getPass())) {
                    Toast.makeText(getContext(), R.string.weak_pwd_info, Toast.LENGTH_LONG).show();
                }
                Intent intent = new Intent();
                intent.setClass(getContext(), MainYuvShowUI.class);
                intent.putExtra("devID", device.getDevID());
                intent.putExtra("pos", position);
                getContext().startActivity(intent);

            } else {
                // Fixed error codes map to fixed messages: -4 to login failure, -3 to device not
                // found, -7 to the session limit. Any other code shows unknown device when the
                // device is online and not ODM-free, and not online otherwise.
                switch (device.getErrCode()) {
                    case -4:
                        ToastUtils.showShort(R.string.login_fail);
                        break;
                    case -3:
                        ToastUtils.showShort(R.string.dev_not_find);
                        break;
                    case -7:
                        ToastUtils.showShort(R.string.max_session);
                        break;
                    default:
                        if (device.isOnline() && !device.isOdmFree()) {
                            ToastUtils.showShort(R.string.unknown_device);
                        } else {
                            ToastUtils.showShort(R.string.not_online);
                        }
                        break;
                }
            }
        } while (false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is set from the current connection state first, then the new receiver keeps
        // it updated.
        networkTipView.setVisibility(com.blankj.utilcode.util.NetworkUtils.isConnected() ? View.GONE : View.VISIBLE);
        registerNetworkReceiver();

        if (MyAppLication.startupDone) {
            MyAppLication.startupDone = false;
        }

        // adapter is null only if onCreateView has not run; on every resume it is reattached and
        // its devices reloaded.
        if (adapter != null) {
            listView.setAdapter(adapter);
            adapter.reloadDevices();
        }

        // Re-registered on each resume so that login results reach onLoginResult and redraw this
        // list.
        NetDevManager.getInstance().setStatusListener(this);
        if (listView != null) {
            listView.setSelection(lastListPosition);
        }
    }

    @Override
    public void onLoginResult(String devID, boolean isSuccess) {
        // Redraws the list for every login result, whatever the device.
        adapter.notifyDataSetChanged();
        // 升级中登录失败时做标记，之后登录成功再清除升级状态
        if (MyAppLication.updatingDevices.get(devID) != null) {
            if (MyAppLication.updatingDevices.get(devID) && !isSuccess) {
                MyAppLication.updateLoginFailed.put(devID, true);
            } else if (MyAppLication.updatingDevices.get(devID) && isSuccess) {
                // Both flags are cleared only when a failed login was recorded during the upgrade;
                // a device whose logins all succeed during the upgrade keeps its updatingDevices
                // entry true.
                if (MyAppLication.updateLoginFailed.get(devID) != null) {
                    MyAppLication.updateLoginFailed.put(devID, false);
                    MyAppLication.updatingDevices.put(devID, false);
                }
            }
        }
    }

    /**
     * Status errors are ignored here; only login results refresh the list.
     */
    @Override
    public void onError(String devID, String msg, int errorNo) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3, the scanner, is handled, and a null data intent is ignored.
        // parseQrCode must give exactly three fields with the first and third non-empty, and the
        // whole array goes to ModifyDevActivity under the extra key "1".
        if (requestCode == 3) {
            if (data != null) {
                String result = data.getStringExtra(CodeUtils.RESULT_STRING);
                String[] qrList = AppUtils.parseQrCode(result);
                if (qrList == null || qrList.length != 3 || qrList[0].isEmpty() || qrList[2].isEmpty()) {
                    ToastUtils.showLong(R.string.Unsupported_format);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ModifyDevActivity.class);
                    intent.putExtra("1", qrList);
                    startActivity(intent);
                }
            }
        }
    }
}
