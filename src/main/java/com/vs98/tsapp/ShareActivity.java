package com.vs98.tsapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.vs98.tsapp.manager.NetDevManager;

import java.io.File;

public class ShareActivity extends TsclientBaseActivity implements OnClickListener {
    private TextView titleText;
    TextView shareInfoText;
    ImageView qrImageView;
    StringBuilder qrContent;
    String qrFilePath;
    Button addQrButton;
    private TextView leftTitle;
    private TextView rightTitle;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_btn_qr:
                startActivity(new Intent(this, InnerNetSearchActivity.class));
                break;
        }
    }

    @Override
    public void initViews() {
        // True whenever share_ssid was supplied; the right button's listener repeats the same
        // test.
        boolean isSearch = getIntent().getStringExtra("share_ssid") != null;
        // Hides the base class title bar because this layout carries its own title views.
        super.getTitleBarView().setVisibility(View.GONE);

        qrContent = new StringBuilder();
        addQrButton = (Button) findView(R.id.add_btn_qr);
        addQrButton.setOnClickListener(this);
        shareInfoText = (TextView) findView(R.id.share_info);
        qrImageView = (ImageView) findView(R.id.share_QR);
        titleText = (TextView) findViewById(R.id.tv_title);
        rightTitle = (TextView) findViewById(R.id.tv_right_title);
        leftTitle = (TextView) findViewById(R.id.tv_left_title);

        titleText.setText(R.string.share);
        addQrButton.setOnClickListener(this);
        leftTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().getStringExtra("share_ssid") == null) {
                    // qrFilePath is set at the end of initViews, before any click can run; if no
                    // image file exists, the click does nothing.
                    File file = new File(qrFilePath);
                    if (file.exists()) {
                        Uri uri;
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uri = Uri.fromFile(file);
                            intent.setAction(Intent.ACTION_SEND);
                        } else {
                            uri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setAction(Intent.ACTION_SEND);
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
                    }
                } else {
                    ShareActivity.super.finishAll();
                }


            }
        });
        if (!isSearch) {
            titleText.setText(R.string.share);
            rightTitle.setBackgroundResource(R.drawable.share);
            shareInfoText.setText(getResources().getString(R.string.share_qr));
            addQrButton.setVisibility(View.GONE);
            // The device for the devID extra must be registered in NetDevManager, since its user,
            // pass and ID are read directly.
            NetDevManager.NetDevice netDevice = NetDevManager.getInstance().getDevice(getIntent().getStringExtra("devID"));
            qrContent.append("p2p://").append(netDevice.getUser()).append(":").append(netDevice.getPass()).append("@").append(netDevice.getDevID());
        } else {
            titleText.setText(R.string.Wired_mode_qr);
            rightTitle.setBackgroundResource(R.drawable.close);
            shareInfoText.setText(getResources().getString(R.string.scan_qr));
            qrContent.append(getIntent().getStringExtra("share_ssid")).append(":").append(getIntent().getStringExtra("share_passwd")).append(":7:");
        }

        StringBuilder sb = new StringBuilder(getStoragePath(ShareActivity.this));
        // Each opening writes a new file named qr_ plus the current milliseconds with a .jpg
        // extension, so earlier images are not overwritten.
        sb.append(File.separator).append("qr_").append(System.currentTimeMillis()).append(".jpg");
        qrFilePath = sb.toString();
        // CodeUtils renders the content at 720 by 720, saves it to qrFilePath, and the returned
        // bitmap is displayed.
        qrImageView.setImageBitmap(CodeUtils.createImage(qrContent.toString(), 720, 720, qrFilePath, null));
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {

    }

    /**
     * Prefers the app's external files directory when storage is mounted and that directory is
     * available, otherwise falls back to internal app storage, so a path is always returned.
     */
    private String getStoragePath(Context context) {
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }
        if (path == null) {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }
}
