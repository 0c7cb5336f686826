/*
 * Lists the Wi-Fi networks that a device reports while it is in AP mode and lets the user send
 * credentials for one of them. initData sends a type 832 config request for the device ID passed
 * in the "AP_devID" extra. Each type 833 reply reaching onMessage is parsed into an SWifiAp, and
 * its SSID is added to ssidList, which the adapter displays. Tapping an SSID opens a password
 * dialog whose confirm button calls setWifi, which packs the SSID and password into a request sent
 * as IO message 834. The listener set in initListeners is removed in onDestroy.
 */
package com.vs98.tsapp;

import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.vs98.tsapp.adapter.BaseRecyclerAdapter;
import com.vs98.tsapp.adapter.WifiListAdapter;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于展示AP模式下的可连接WiFi列表
 * 点击可连接wifi后弹出密码输入框，输入密码后配网
 * 刷新列表获取设备当前热点
 */
public class APdevListActivity extends TsclientBaseActivity implements NetDevManager.MessageListener {

    private WifiListAdapter wifiAdapter;
    private RecyclerView ssidRecycler;
    /**
     * The same list instance is handed to the adapter through setItems, so adding to it and
     * calling notifyDataSetChanged is enough to refresh the screen.
     */
    private List<String> ssidList;
    private String devId;   

    private NetDevManager deviceManager = NetDevManager.getInstance();

    /**
     * The success toast appears only when sendIoMessage returns true; a false return shows nothing
     * to the user.
     */
    private void setWifi(String SSID, String password) {
		CppStruct.SMsgAVIoctrlSetWifiReq setWifiReq = new CppStruct.SMsgAVIoctrlSetWifiReq();
		setWifiReq.setSsid(SSID);
		setWifiReq.setPassword(password);
        if(deviceManager.sendIoMessage(devId, 834, CppStruct.toBuffer(setWifiReq)))
            ToastUtils.showShort(R.string.oper_succ);
	}

    @Override
    public int getLayoutId() {
        return R.layout.activity_apdev_list;
    }

    /**
     * 输入密码弹窗界面，确定配网并提示，取消则关闭
     * @param SSID
     */
    public void showWifiPasswordDialog(final String SSID) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.input_ssid_pwd, null, false);
        final EditText ssidEdit = (EditText) dialogView.findViewById(R.id.ap_wifi_ssid);
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.ap_user_wifi_pwd);
        TextView cancel = (TextView) dialogView.findViewById(R.id.optCancel);
        TextView sure = (TextView) dialogView.findViewById(R.id.optSure);
        // The SSID field is prefilled with the tapped name, but confirm sends the SSID parameter,
        // so edits to that field are not sent.
        ssidEdit.setText(SSID);
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = passwordEdit.getText().toString().trim();
                // The password is trimmed first; a blank entry shows the no_null toast and leaves
                // the dialog open so the user can retry.
                if (pwd != null && !pwd.isEmpty()) {
                    setWifi(SSID, pwd);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    ToastUtils.showShort(R.string.no_null);
                }
            }
        });

    }

    @Override
    public void onMessage(String devID, int type, byte[] data) {
        switch (type) {

            case 833:
                CppStruct.SWifiAp wifiAp = CppStruct.fromBuffer(data,CppStruct.SWifiAp.class);
                // The contains check keeps each SSID once when the device reports the same network
                // in several replies.
                if(!ssidList.contains(wifiAp.getSsid()))
                        ssidList.add(wifiAp.getSsid());
                wifiAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.removeListeners(this);
    }

    @Override
    public void initViews() {
        super.setTitleText(R.string.connect_dev);
    }

    @Override
    public void initListeners() {
        ssidRecycler=(RecyclerView)findViewById(R.id.ap_ssid_rec);
        deviceManager.setMessageListener(this);
        ssidList = new ArrayList<>();
        wifiAdapter=new WifiListAdapter(R.layout.wifi_list_item);
        wifiAdapter.setItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Object o, View v) {
                // The adapter items are the SSID strings from ssidList, so toString yields the
                // network name.
                showWifiPasswordDialog(o.toString());
            }
        });
        wifiAdapter.setItems(ssidList);
        ssidRecycler.setAdapter(wifiAdapter);
        ssidRecycler.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    public void initData() {
        // Without a device ID no scan request is sent and the list stays empty.
        devId = getIntent().getStringExtra("AP_devID");
        if (devId == null || devId.isEmpty())
            return;
        deviceManager.sendConfig(devId, 832, null);
    }
}
