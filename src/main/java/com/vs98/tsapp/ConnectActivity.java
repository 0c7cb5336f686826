/*
 * Adds a device by ID and credentials, then opens the AP Wi-Fi list for it. initData fills the ID
 * and name fields from the "0" extra, and the confirm icon calls connectDevice. connectDevice
 * validates the input, rejects a devID already stored in the database, and adds the device through
 * NetDevManager. Two seconds later it checks authentication: a failure shows login_fail for
 * another two seconds, and a success opens APdevListActivity with the "AP_devID" extra. Handler
 * message 0 dismisses the loading dialog.
 */
package com.vs98.tsapp;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.others.ProgressDialog2;

public class ConnectActivity extends TsclientBaseActivity {
    private EditText devIdEdit;
    private ProgressDialog2 loadingDialog;
    private String devId;
    private EditText devNameEdit, userNameEdit, passwordEdit;

    private NetDevManager deviceManager = NetDevManager.getInstance();
    /**
     * Message 0 is the single signal that closes the loading dialog; it is sent after both the
     * failed and the successful login.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    loadingDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_connect;
    }

    @Override
    public void initViews() {
        loadingDialog = new ProgressDialog2(this);
        super.setTitleText(R.string.connect_dev);
        super.setRightImageResource(R.drawable.navigation_bar_icons_confirm);
        super.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });
    }

    @Override
    public void initListeners() {
        devIdEdit = (EditText) findView(R.id.conn_edt_ID);
        devNameEdit = (EditText) findView(R.id.conn_equipment_name);
        userNameEdit = (EditText) findView(R.id.conn_edite_user_name);
        passwordEdit = (EditText) findView(R.id.conn_edite_password);
    }

    @Override
    public void initData() {
        // The ID used for storing and connecting is this devId field, not the text of devIdEdit,
        // so editing that field does not change which device is added.
        devId = getIntent().getStringExtra("0");
        devIdEdit.setText(devId);
        devNameEdit.setText(devId);
    }

    public void connectDevice() {
        String str_devName = devNameEdit.getText().toString().trim();
        String user = userNameEdit.getText().toString().trim();
        String pass = passwordEdit.getText().toString().trim();
        // User name and password are required. The device name may be blank.
        if (user.isEmpty() || pass.isEmpty()) {
            ToastUtils.showShort(R.string.no_null);
        } else {
            DevItem info = null;
            DbUtils dbUtils = DBHelper.getInstance(this);
            try {
                info = dbUtils.findFirst(Selector.from(DevItem.class).where("devID", "=", devId));
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            // A stored row with the same devID means the device is already added, so a toast is
            // shown and no connection is made.
            if (null != info) {
                ToastUtils.showShort(R.string.add_the_device);
                return;
            } else {
                DevItem item = new DevItem();
                item.setDevID(devId);
                // A blank name falls back to the device ID; for example, ID "ABC" with an empty
                // name is saved under the name "ABC".
                item.setDevName(str_devName.equals("") ? devId: str_devName);
                item.setUser(user);
                item.setPass(pass);
                loadingDialog.showShortMessage(R.string.connect_ing);
                deviceManager.addDevice(item);
                final NetDevManager.NetDevice device = deviceManager.getDevice(item);

                // Authentication is checked once, 2000 ms after adding the device, and the state
                // at that moment decides the outcome; there is no retry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isAuthFailed()) {
                            loadingDialog.showDefaultMessage(R.string.login_fail);
                            // The failure text stays visible for 2000 ms before message 0
                            // dismisses the dialog.
                            handler.sendEmptyMessageDelayed(0, 2000);
                        } else {
                            handler.sendEmptyMessage(0);
                            Intent intent = new Intent();
                            intent.setClass(ConnectActivity.this, APdevListActivity.class);
                            intent.putExtra("AP_devID", devId);      //用以AP模式下配网时，跳转至WiFi选择活动界面
                            startActivity(intent);
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, 2000);

            }
        }
    }
}
