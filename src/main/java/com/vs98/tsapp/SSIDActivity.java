/*
 * Collects a Wi-Fi SSID and password, remembers them as WlanAccountBean rows in a local database,
 * and hands them on. The base class runs initViews, initListeners and initData in that order, so
 * the history popup exists before fillFields prefills the password stored for the SSID passed in
 * the intent. Pressing next saves the pair. When the innerConf extra is true it then broadcasts
 * the pair on the LAN from a worker thread and reports through the handler; otherwise it opens
 * ShareActivity with the pair. The history popup lists every stored account and copies a chosen
 * one into both fields.
 */
package com.vs98.tsapp;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.adapter.BaseRecyclerAdapter;
import com.vs98.tsapp.adapter.WlanHistoryAdapter;
import com.vs98.tsapp.bean.WlanAccountBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.others.ProgressDialog2;
import com.vs98.tsapp.util.DividerDecoration;
import com.vs98.vscore.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class SSIDActivity extends TsclientBaseActivity implements OnClickListener {


    Button nextButton,jumpButton;
    EditText pwdEdit,ssidEdit;
    List<String> ssidList = new ArrayList<String>();
    WlanHistoryAdapter historyAdapter;
    RecyclerView historyList;
    PopupWindow historyPopup;
    /**
     * Counts taps on the SSID field since the last pick from history; its parity decides whether a
     * tap opens or closes the popup.
     */
    private int historyClicks;
    String ssid;
    String password;
    private ProgressDialog2 progressDialog;
    /**
     * From the innerConf intent extra, false when absent; selects the LAN-broadcast path in
     * onClick instead of ShareActivity.
     */
    private boolean  innerConf;
    /**
     * Return of NetUtils.lanSetWifiParam, written by the worker thread and read in the handler; -1
     * until a send finishes, and any negative value is reported as failure.
     */
    private int lanResult = -1;


    @Override
    public int getLayoutId() {
        return R.layout.activity_ssid;
    }
    /**
     * Looks up the first stored account whose ssid column equals the argument. Returns null for a
     * null or empty SSID or when no row matches; if the query throws, the empty bean built
     * beforehand is returned instead.
     */
    public WlanAccountBean findAccount(String ssid){
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        DbUtils dbUtils = DBHelper.getInstance(this);
        WlanAccountBean wlanAccountBean = new WlanAccountBean();
        try{
            wlanAccountBean = dbUtils.findFirst(Selector.from(WlanAccountBean.class).where("ssid", "=", ssid));
        }catch (DbException e){
            e.printStackTrace();
        }
        return wlanAccountBean;
    }
    @Override
    public void initViews() {

        pwdEdit = findView(R.id.edit_user_wifi_pwd);
        ssidEdit = findView(R.id.edit_wifi_ssid);
        nextButton = findView(R.id.wifi_perzi_next);
        nextButton.setOnClickListener(this);
        jumpButton = findView(R.id.wifi_perzi_jump);
        jumpButton.setOnClickListener(this);
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(R.drawable.drop_down);
        // setCompoundDrawables needs explicit bounds; dividing by 14 shrinks the icon, e.g. a 140
        // by 70 px image is drawn at 10 by 5 px.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth()/14, drawable.getIntrinsicHeight()/14);
        ssidEdit.setCompoundDrawables(null, null, drawable, null);

    }
    @Override
    public void initListeners() {

        super.setTitleText(R.string.Wifi_perzhi);
        jumpButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        progressDialog = new ProgressDialog2(this);
        SpannableString ss = new SpannableString(getResources().getString(R.string.pleaser_wifi_pwd));
        // The whole hint string is sized to 12 dp, since the second argument marks the size as
        // dip.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12,true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pwdEdit.setHint(ss);

        initHistoryPopup();
        ssidEdit.setOnClickListener(new OnClickListener() {
            // historyClicks is reset when an item is chosen, but not when the popup is closed by
            // an outside touch, so the next click may close instead of open.
            @Override
            public void onClick(View v) {
                // odd clicks open the history popup, even clicks close it
                historyClicks += 1;
                if (historyClicks % 2 != 0) {
                    // Reloading on each open shows accounts saved after the popup was built.
                    historyAdapter.setItems(loadAccounts());
                    historyAdapter.notifyDataSetChanged();
                    historyPopup.showAsDropDown(ssidEdit);
                } else {
                    historyPopup.dismiss();
                }

            }
        });
    }
    @Override
    public void initData() {
        Intent intent = getIntent();
        // May be null; findAccount then returns null and the SSID field ends up empty.
        ssid = intent.getStringExtra("SSID");
        innerConf = intent.getBooleanExtra("innerConf", false);


        fillFields();
    }
    /**
     * Inserts or updates the stored pair from the ssid and password fields, which onClick fills
     * just before calling this.
     */
    public void saveAccount() {
        DbUtils dbUtils = DBHelper.getInstance(SSIDActivity.this);
        WlanAccountBean wlanAccountBean = findAccount(ssid);
        if (wlanAccountBean != null){
            // The field shows the password that is saved, not the one stored before.
            pwdEdit.setText(password);
        }
        // Reusing the found bean keeps its identity, so saveOrUpdate updates that record rather
        // than adding a second row for the same SSID.
        if (wlanAccountBean == null) {
            wlanAccountBean = new WlanAccountBean();
        }
        wlanAccountBean.setSsid(ssid);
        wlanAccountBean.setPwd(password);
        try {
            dbUtils.saveOrUpdate(wlanAccountBean);
        }catch (DbException e){
            e.printStackTrace();
        }
    }
    /**
     * Returns every stored account; on a database error it returns the empty list created here.
     */
    public List<WlanAccountBean> loadAccounts() {
        DbUtils dbUtils = DBHelper.getInstance(SSIDActivity.this);
        List<WlanAccountBean> wlanAccountBeanList = new ArrayList<WlanAccountBean>();
        try {
            wlanAccountBeanList  = dbUtils.findAll(WlanAccountBean.class);
        }catch (DbException e){
            e.printStackTrace();
        }
        return wlanAccountBeanList;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK refills both fields from the stored account matching the
        // SSID currently typed; a miss leaves them unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            WlanAccountBean account = findAccount(ssidEdit.getText().toString().trim());
            if (account != null) {
                pwdEdit.setText(account.getPwd());
                ssidEdit.setText(account.getSsid());
            }
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tsclient_right_img:
                super.finishAll();
                break;
            case R.id.tsclient_left_img:
                finish();
                break;
            case R.id.wifi_perzi_next:
                // Both values are trimmed and kept in fields because saveAccount and the worker
                // thread read them from there.
                password = pwdEdit.getText().toString().trim();
                ssid = ssidEdit.getText().toString().trim();
                // A value that is empty after trimming, such as a password of only spaces, counts
                // as missing and shows a toast.
                if (!ssid.isEmpty() && !password.isEmpty()) {
                    saveAccount();
                    refreshSsidList();
                    if (innerConf) {
                        // The dialog gets 30 * 1000, i.e. 30000, as its second argument while the
                        // worker thread sends.
                        progressDialog.showMessage(R.string.Wired_mode_progress, 30 * 1000);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the main thread; the result lands in lanResult and
                                // message 1 hands control back to the handler, which also owns the
                                // dialog.
                                lanResult = NetUtils.lanSetWifiParam(NetUtils.getBroadcastAddr(SSIDActivity.this),
                                        3000, ssid, password);
                                handler.sendEmptyMessage(1);
                            }
                        }).start();
                        // Returning here skips ShareActivity; the handler picks the next screen
                        // once the send is done.
                        return;
                    }
                    // ShareActivity sees share_ssid and shows the pair as a QR code instead of a
                    // device code.
                    Intent shareActivity = new Intent();
                    shareActivity.putExtra("share_ssid", ssid);
                    shareActivity.putExtra("share_passwd", password);
                    shareActivity.setClass(this, ShareActivity.class);
                    startActivity(shareActivity);
                }else {
                    ToastUtils.showShort(R.string.no_null);
                }
                break;
            case R.id.wifi_perzi_jump:
                startActivity(new Intent(this, InnerNetSearchActivity.class));
                overridePendingTransition(R.anim.ac_st_in, R.anim.ac_st_out);
                break;
            default:
                break;
        }

    }
    @Override
    protected void onResume() {
        super.onResume();

    }



    private void initHistoryPopup() {
        View convertView = LayoutInflater.from(this).inflate(R.layout.wifi_history_list, null);
        // Popup size 200 by 80 dp, converted to pixels.
        historyPopup = new PopupWindow(convertView, SizeUtils.dp2px(200.0F), SizeUtils.dp2px(80.0F));
        // Touches outside the popup close it; a background drawable is set along with this, as
        // PopupWindow needs one for outside touches to be handled.
        historyPopup.setOutsideTouchable(true);
        historyPopup.setBackgroundDrawable(new ColorDrawable());
        historyList = (RecyclerView) convertView.findViewById(R.id.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new WlanHistoryAdapter(R.layout.wifi_history_list_item);
        historyAdapter.setItems(loadAccounts());
        historyAdapter.setItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Object data, View v) {
                // Picking an entry copies both values, closes the popup and resets the tap count,
                // so the next tap on the field opens it again.
                WlanAccountBean account = (WlanAccountBean) data;
                ssidEdit.setText(account.getSsid());
                pwdEdit.setText(account.getPwd());
                historyPopup.dismiss();
                historyClicks = 0;
            }
        });
        historyList.addItemDecoration(new DividerDecoration(this, 1));
        historyList.setAdapter(historyAdapter);
    }
    /**
     * Rebuilds ssidList from scratch with the SSID of each stored account, so no stale names
     * remain after a save.
     */
    private void refreshSsidList() {
        ssidList.clear();
        List<WlanAccountBean> accountList = loadAccounts();
        for (WlanAccountBean account : accountList) {
            ssidList.add(account.getSsid());
        }
    }

    /**
     * Called from initData with the intent's SSID: prefills the saved password when that SSID is
     * stored, then shows the SSID itself.
     */
    private void fillFields() {
        WlanAccountBean account = findAccount(ssid);
        if (account != null) {
            pwdEdit.setText(account.getPwd());
        }
        ssidEdit.setText(ssid);
    }

    // 1: configuration sent, wait before checking; 2: report the result
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Waits a further 2000 ms after the send returns before closing the dialog and
                    // acting on lanResult.
                    handler.sendEmptyMessageDelayed(2, 2000);
                    break;
                case 2:
                    progressDialog.dismiss();
                    // Negative means the broadcast failed; zero or more opens the LAN search
                    // screen.
                    if (lanResult < 0) {
                        ToastUtils.showShort(R.string.cable_configuration);
                    } else if (lanResult >= 0){
                        startActivity(new Intent(SSIDActivity.this, InnerNetSearchActivity.class));
                    }
                    break;
            }
        }
    };
}
