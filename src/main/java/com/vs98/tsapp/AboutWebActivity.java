package com.vs98.tsapp;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vs98.tsapp.manager.NetDevManager;

/**
 *   通过本地端口映射加载设备的网页界面
 */

public  class AboutWebActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AboutWebActivity.class.getSimpleName();

    private TextView titleView;
    private TextView rightTitle;
    private TextView leftTitle;
    /**
     * The local port is 8080 + portIndex, and portIndex wraps to 0 once it passes 20, so ports
     * 8080 to 8100 are cycled; for example 20 loads port 8100 and then becomes 21, which resets to
     * 0.
     */
    private static int portIndex = 0;   //端口偏移，循环使用
    private ProgressBar progressBar;
    private WebView webView;
    private WebViewClient webViewClient;
    private String devId;

    private void initWebView(){
        devId = getIntent().getStringExtra("devID");
        // The mapping and the loadUrl below both use portIndex + 8080, and portIndex is only
        // advanced after loading, so both refer to the same local port.
        NetDevManager.getInstance().addPortMapping(devId, 80, portIndex + 8080);
        Log.e(TAG, "initData: "+devId);

        WebSettings webSettings = webView.getSettings();
        webViewClient = new WebViewClient();
        // Cached content is used when present, and the network is used only otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);// 设置支持javascript脚本
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.setWebViewClient(webViewClient);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress bar is hidden at 100 and shown with the current value at any lower
                // progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });


        webView.loadUrl(String.format("http://127.0.0.1:%d/",portIndex + 8080));

        portIndex++;
        if(portIndex > 20)
            portIndex = 0;
    }

    @Override
    void initViews() {
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        rightTitle = (TextView) findViewById(R.id.tv_right_title);
        rightTitle.setBackgroundResource(R.drawable.close);
        rightTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.about_webview);

        titleView.setText(R.string.menu_settings);
        leftTitle.setOnClickListener(this);

        initWebView();

    }

    @Override
    void setLayout() {
        setContentView(R.layout.activity_about_web);
    }


    @Override
    public void onClick(View v) {
        // The left title steps back through the page history first and leaves the screen only when
        // there is nothing left to go back to.
        switch (v.getId()) {
            case R.id.tv_left_title:
                if (webView.canGoBack())
                    webView.goBack();
                else
                    onBackPressed();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mapping is stopped by the device-side port 80; the local port value has already been
        // advanced by initWebView.
        NetDevManager.getInstance().stopPortMapping(devId,80);
        webView.clearCache(true);
        webView.clearHistory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key steps back through the page history the same way as the left title does.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();

    }

}
