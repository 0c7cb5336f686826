/*
 * Settings screen with three controls. A network-info checkbox is stored under a key in the
 * "app_set" SPUtils store. A flow switch is kept in a static field on MyAppLication and saved
 * through ImagePathUtils. An update row runs AppUtils.checkUpdate, first asking for confirmation
 * when AppUtils reports a mobile connection. A label shows "v" followed by the package's version
 * name.
 */
package com.vs98.tsapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.vs98.tsapp.R;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.DialogUtil;
import com.vs98.tsapp.util.ImagePathUtils;
import com.vs98.tsapp.others.MyAppLication;

public class Fragment4 extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private CheckBox flowSwitch;
    private RelativeLayout updateItem;
    /**
     * Set in onAttach, which runs before onCreateView, so the listeners below always see an
     * attached activity.
     */
    private Activity activity;
    private CheckBox netInfoCheck;
    private TextView versionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment5, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        updateItem = (RelativeLayout) view.findViewById(R.id.update);
        flowSwitch = (CheckBox) view.findViewById(R.id.flow_switch);
        netInfoCheck = (CheckBox) view.findViewById(R.id.devNetInfoViewSet);
        // The stored value is applied before the listener is registered, so restoring the state
        // does not write it back again.
        netInfoCheck.setChecked(SPUtils.getInstance("app_set").getBoolean("devNetInfoViewSet_enable", false));
        netInfoCheck.setOnCheckedChangeListener(this);

        versionText = (TextView) view.findViewById(R.id.soft_version_code);
        PackageInfo packageInfo = null;
        // Reads this app's own package info with no extra flags, only for its versionName.
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext()
                    .getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText("v" + packageInfo.versionName);
        // Each change updates both the static flag read elsewhere and the stored copy under
        // "key_flow".
        flowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyAppLication.flowEnabled = isChecked;
                ImagePathUtils.putBoolean(activity, "key_flow", isChecked);
            }
        });
        updateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a mobile connection the update check runs only from the dialog's OK button;
                // on any other connection it runs at once.
                if (AppUtils.isMobileConnected(activity)) {
                    DialogUtil.showDialog(activity, R.string.prompt,
                            R.string.dialog_update_msg_phone, R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.checkUpdate(activity, null);
                                }
                            }, R.string.no, null, null);
                } else {
                    AppUtils.checkUpdate(activity, null);
                }
            }
        });
        // Called after the listener is set, so restoring a true flag runs the listener and stores
        // true again in both places.
        if (MyAppLication.flowEnabled)
            flowSwitch.setChecked(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the network-info checkbox reaches this method; the flow switch has its own
        // anonymous listener.
        switch (buttonView.getId()) {
            case R.id.devNetInfoViewSet:
                SPUtils.getInstance("app_set").put("devNetInfoViewSet_enable", isChecked);
                break;
        }
    }
}
