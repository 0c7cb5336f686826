/*
 * Searches the local network for devices and lists those not already saved. initData loads the
 * saved DevItem rows, then starts a thread that runs a four-second LAN search on the broadcast
 * address. Each answer of type 9 whose ID is not saved is stored in searchResults under its device
 * ID, and a -2 message is posted. The main-thread handler copies the map into the adapter and
 * shows a failure toast when the map is empty. A -2 message delayed by five seconds makes sure a
 * final pass runs after the search window. The scan callback, the handler and onRefresh touch
 * searchResults only while holding its lock.
 */
package com.vs98.tsapp;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.adapter.SearchDevAdapter;
import com.vs98.tsapp.bean.SearchDevList;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.others.ProgressDialog2;
import com.vs98.tsapp.util.BindView;
import com.vs98.tsapp.util.DividerDecoration;
import com.vs98.vscore.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 局域网内的搜索窗口
 */
public class InnerNetSearchActivity extends BaseAddActivity implements SwipeRefreshLayout.OnRefreshListener, SearchDevAdapter.OnSearchDevClickListener {
    @BindView(value = R.id.inner_net_search_Rec)
    RecyclerView recyclerView;

    private ProgressDialog2 loadingDialog;
    private TextView leftTitle, rightTitle, titleText;

    private boolean isWifiConfig;

    @BindView(value = R.id.search_dev_swiperefresh)
    SwipeRefreshLayout refreshLayout;

    private SearchDevAdapter devAdapter;
    private Thread scanThread;
    /**
     * Keyed by device ID, so a device that answers several times appears once; it is shared with
     * the scan thread and locked on itself.
     */
    private Map<String, SearchDevList> searchResults = new HashMap<>();
    /**
     * Stays null if the database read throws, in which case containsDevice reports every device as
     * new.
     */
    private List<DevItem> devItems = null;

    /**
     * Linear scan comparing IDs with equals; for saved IDs A and B, deviceId B returns true and C
     * returns false.
     */
    private boolean containsDevice(String deviceId) {
        boolean isContains = false;
        if (devItems == null) {
            return false;
        }
        Iterator<DevItem> it = devItems.iterator();
        while (it.hasNext()) {
            DevItem item = it.next();
            if (item.getDevID().equals(deviceId)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Built while the activity is constructed on the main thread, so its looper is the main one
     * and adapter updates run on the UI thread.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case -2:
                    // Any -2 message dismisses the scanning dialog, so the first device found
                    // already ends it, not only the five-second timeout.
                    loadingDialog.dismiss();
                    synchronized (searchResults) {
                        // Scan callbacks post only after adding a device, so an empty map here
                        // normally comes from the delayed message with nothing found.
                        if (searchResults.isEmpty()) {
                            ToastUtils.showShort(R.string.failed_seach);
                        }

                        // The values are copied into a new list so the adapter does not hold the
                        // map's live view while the scan thread keeps adding to it.
                        List<SearchDevList> dev = new ArrayList<>();
                        dev.addAll(searchResults.values());
                        devAdapter.setDevs(dev);
                        devAdapter.notifyDataSetChanged();
                    }
                default:
                    break;
            }
        }

    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_inner_net_search;
    }

    @Override
    public void onTitleAction(int type) {
        // Only type 2 is acted on; it closes through finishAll.
        switch (type) {
            case 2:
                super.finishAll();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(View view, String devId) {
        final Intent intent = new Intent();
        // The device ID is passed under the extra key "0" to whichever activity is chosen below.
        intent.putExtra("0", devId);
        if (isWifiConfig) {
            intent.setClass(this, ConnectActivity.class);
        } else {
            intent.setClass(this, ModifyDevActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void initViews() {
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        rightTitle = (TextView) findViewById(R.id.tv_right_title);
        rightTitle.setBackgroundResource(R.drawable.close);
        rightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InnerNetSearchActivity.super.finishAll();
            }
        });
        leftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InnerNetSearchActivity.super.finishAll();
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(R.string.addDev);
        loadingDialog = new ProgressDialog2(this);
        // Defaults to false, so without the WifiConf extra a tapped device opens
        // ModifyDevActivity.
        isWifiConfig = getIntent().getBooleanExtra("WifiConf", false);
        titleBar.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_dev_swiperefresh);
        refreshLayout.setOnRefreshListener(this);
        devAdapter = new SearchDevAdapter(this);
        devAdapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerDecoration(this, 3));
        recyclerView.setAdapter(devAdapter);
        // The four seconds match the search window passed to lanSearchStart in initData.
        loadingDialog.showMessage(R.string.scanning, 4 * 1000);
    }

    @Override
    public void initData() {
        DbUtils db = DBHelper.getInstance(InnerNetSearchActivity.this);
        try {
            // On failure the exception is only printed and devItems keeps its previous value.
            devItems = db.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        NetUtils.lanSetPortIndex(1);
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The search runs on scanThread, and onEvent may arrive off the main thread, hence
                // the lock below and the hop through searchHandler.
                NetUtils.lanSearchStart(NetUtils.getBroadcastAddr(InnerNetSearchActivity.this), 4 * 1000, new NetUtils.CBScanEvent() { // 局域网搜索
                    @Override
                    public void onEvent(String devId, String name, int type, String ip, String mac) {
                        synchronized (searchResults) {
                            // Answers of any other type, and IDs already saved, are dropped
                            // without posting a message.
                            if (!containsDevice(devId) && type == 9) {
                                searchResults.put(devId, new SearchDevList(devId, ip, type, name, mac));
                                searchHandler.sendEmptyMessage(-2);
                            }
                        }
                    }
                });
            }
        });

        scanThread.start();
        // Fires one second after the four-second search window, so the list and the failure toast
        // appear even when no device answers.
        searchHandler.sendEmptyMessageDelayed(-2, 5 * 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the search and drops pending messages so the handler does not run against a
        // destroyed activity and its dismissed dialog.
        NetUtils.lanSearchStop();
        searchHandler.removeCallbacksAndMessages(null);
        loadingDialog.dismiss();
        super.closeActivity();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A rescan starts only after the previous scan thread has finished; otherwise the pull
        // just shows the refresh toast.
        if (!scanThread.isAlive()) {
            // The rescan lists only the devices that answer it and are not saved by then.
            synchronized (searchResults) {
                searchResults.clear();
            }
            initData();
        }
        // The spinner is cleared after one second whatever the scan is doing; results still arrive
        // later through the handler.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShort(R.string.refresh);
                refreshLayout.setRefreshing(false);
            }
        }, 1000);
    }
}
