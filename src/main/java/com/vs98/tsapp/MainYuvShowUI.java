/*
 * Shows live video from one networked camera and offers talk, sound, snapshots, recording,
 * pan-tilt control and a landscape full-screen mode. onCreate wires the views and picks
 * currentDevice from the intent, onResume calls startVideoPlayback after its network checks, and
 * onPause calls stopVideoPlayback. Playback goes through PlayerController, which owns the native
 * player handle shared with the GL renderer, while NetDevManager carries the stream, configuration
 * messages, talk audio and PTZ commands. The device flag getTalkEnabled marks a running session:
 * startVideoPlayback sets it and returns early while it is set, and stopVideoPlayback clears it
 * and tears everything down. Player callbacks reach the views through UiHandler messages.
 */
package com.vs98.tsapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.tutk.IOTC.St_SInfoEx;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.db.VideoModel;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.others.MyAppLication;
import com.vs98.tsapp.others.PTZview;
import com.vs98.tsapp.others.PermissionDialog;
import com.vs98.tsapp.others.TsappGLViewType;
import com.vs98.tsapp.server.NetworkBroadcastReceiverHelper;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.AudioUtils;
import com.vs98.tsapp.util.BitmapHelper;
import com.vs98.tsapp.util.ImagePathUtils;
import com.vs98.tsapp.util.NavBarHelper;
import com.vs98.tsapp.util.StatusBarHelper;
import com.vs98.tsapp.widget.PtzGestureController.PtzCommandListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class MainYuvShowUI extends Activity implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, GL2JNIViewGesture.ScaleListener, NetDevManager.MessageListener, NetDevManager.StatusListener, NetDevManager.TalkListener {
    /**
     * Values for showVideoState: STATE_NO_VIDEO hides the GL view and shows the loading text, and
     * any other value, such as STATE_VIDEO_SHOWN, shows the video and hides the loading text and
     * progress bar.
     */
    private final int STATE_NO_VIDEO = 222;
    private final int STATE_VIDEO_SHOWN = 333;

    /**
     * Posted by the player's frame callback when the first frame arrives after startPlayer, so the
     * GL view is revealed only once real video exists.
     */
    private final int MSG_FIRST_FRAME = 111;
    /**
     * Posted 3 seconds after a live stream starts. Its handling starts the bitrate loop and
     * restores talk and sound that the stream-type toggle saved.
     */
    private final int MSG_REQUEST_TIMEOUT = 112;
    /**
     * Handling this code only removes further pending copies of itself.
     */
    private final int MSG_STOP_SPEED = 153;

    /**
     * ERR_LOGIN and ERR_VIDEO only set the loading text when they reach handleStateMessage.
     */
    private final int ERR_LOGIN = 1;
    private final int ERR_VIDEO = 3;
    /**
     * Handled by rescheduling itself every second to redraw the bitrate text.
     */
    private final int MSG_REFRESH_SPEED = 151;

    /**
     * Built with the activity on the main thread, so its messages run there. onDestroy clears its
     * queue and drops the reference.
     */
    private UiHandler uiHandler = new UiHandler(this);
    private TextView loadingText;
    private ProgressBar loadingProgress;
    private AVPlaySDK player;
    private NetDevManager devManager;
    private RelativeLayout.LayoutParams videoViewParams;
    /**
     * Public field. onDestroy sets it to null, and the talk callbacks check it for null before
     * touching the player.
     */
    public PlayerController playerController = new PlayerController();


    // region 云台
    private PTZview ptzView;
    private CheckBox ptzToggle;
    private Button ptzTopButton;
    private Button ptzDownButton;
    private Button ptzLeftButton;
    private Button ptzRightButton;
    /**
     * Non-null only while a direction button is held. cancelPtzRepeat cancels and clears it.
     */
    private Timer ptzTimer;
    /**
     * Created near the end of onCreate. The PTZ touch listeners and PtzRepeatTask check it for
     * null before sending.
     */
    private PtzCommandSender ptzCommandSender;
    // endregion

    private FrameLayout rootLayout;
    private RelativeLayout glContainer;
    private TsappGLViewType glViewType;
    private TextView titleText;
    private TextView leftTitle;
    private TextView devInfoText;
    private View devInfoView;
    private TextView flowText;
    private LinearLayout ctrlInfoLayout;
    /**
     * GL view from the layout. Its renderer receives the player handle, image size and key bytes
     * from PlayerController.
     */
    public GL2JNIViewGesture glVideoView;

    // region 横屏幕的按钮
    private CheckBox codeCheck;
 private CheckBox fullScreenToggle;
    private View landFunBar;
    private ImageView landCallImage;
    private TextView landCallText;
    LinearLayout landTalkButton;
    LinearLayout landCallButton;
    LinearLayout landVideoButton;
    ImageView landTalkImage;
    TextView landTalkText;
    // endregion

    // region  声音对讲拍照视频按钮
    private LinearLayout flipHorizontalButton;
    private LinearLayout flipVerticalButton;
    private LinearLayout videoButton;
    private LinearLayout soundButton;
    private LinearLayout talkButton;
    private TextView soundText;
    private TextView talkText;
    private ImageView talkImage;
    // endregion

    private NetDevManager.NetDevice currentDevice;
    /**
     * Limits MSG_FIRST_FRAME to one post per playback session. stopVideoPlayback resets it.
     */
    private boolean firstFrameShown = false;
    /**
     * One flag serves all three permission requests. After any denial, record, snapshot and talk
     * taps show a hint dialog instead of asking the system again, for the rest of this activity's
     * life.
     */
    private boolean permissionDenied;
    /**
     * Session details read after the stream starts, used only to build the device info text.
     */
    private St_SInfoEx connectionInfo;
    private TalkTouchListener talkTouchListener;
    /**
     * Latest parsed reply of message type 883. Each new reply replaces it.
     */
    private CppStruct.SMsgAVIoctrlGetVideoModeResp videoModeResp;
    /**
     * -1 for a normal camera, otherwise the device's panorama mode. It picks the renderer mode and
     * is stored with each picture and recording. Values 0 and 1 send snapshots through
     * BitmapHelper.transformBitmap.
     */
    private int videoType = -1;
    /**
     * The stream-type checkbox saves these just before a restart. The MSG_REQUEST_TIMEOUT handling
     * consumes them once and then clears them.
     */
    private boolean resumeTalk;
    private boolean resumeSound;
    private boolean resumeTalkAndSound;
    /**
     * Non-null from a stream start until stopVideoPlayback. Talk mutes its audio through it while
     * the microphone is in use.
     */
    private PlayerStreamCallback videoCallback;
    private NetworkBroadcastReceiverHelper networkReceiver;

    /**
     * Has no effect until initPtzControls has created all four buttons.
     */
    private void setPtzButtonsVisible(int visibility) {
        if (ptzTopButton != null && ptzLeftButton != null && ptzDownButton != null && ptzRightButton != null) {
            ptzTopButton.setVisibility(visibility);
            ptzDownButton.setVisibility(visibility);
            ptzLeftButton.setVisibility(visibility);
            ptzRightButton.setVisibility(visibility);
        }
    }

    /**
     * Places one 30 dp direction button inside glContainer with 100 dp margins on every side.
     * centered picks horizontal centering for the top and bottom buttons, or vertical centering
     * for left and right, and alignedRule then pins the button to one edge. For the top button
     * that is CENTER_HORIZONTAL plus ALIGN_PARENT_TOP. Each button starts GONE until the PTZ
     * toggle shows it.
     */
    private void addPtzButton(Button button, int backgroundRes, int alignedRule, boolean centered) {
        int size = com.blankj.utilcode.util.SizeUtils.dp2px(30.0F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        int margin = com.blankj.utilcode.util.SizeUtils.dp2px(100.0F);
        params.setMargins(margin, margin, margin, margin);
        button.setBackgroundResource(backgroundRes);
        params.addRule(centered ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.CENTER_VERTICAL);
        params.addRule(alignedRule);
        button.setLayoutParams(params);
        button.setVisibility(View.GONE);
        glContainer.addView(button);
    }

    /**
     * Cancels any earlier timer first, so at most one repeat runs. The task's first run has no
     * delay, and PtzTouchListener has already sent the command, so it goes out twice on press.
     * After that it repeats every 500 ms until release cancels the timer.
     */
    private void startPtzRepeat(int command) {
        cancelPtzRepeat();
        ptzTimer = new Timer();
        ptzTimer.schedule(new PtzRepeatTask(command, this), 0L, 500L);
    }

    /**
     * The display width only seeds the constructor. Both sizes are then set to MATCH_PARENT, so
     * the GL view fills glContainer for either argument and the container's own size decides the
     * video area.
     */
    private void setGlFullSize(boolean fullscreen) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels);
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        glVideoView.setLayoutParams(params);
    }

    /**
     * Resets the GL view size before switching. STATE_NO_VIDEO leaves the progress bar as it is,
     * so a caller that has shown it, like startVideoPlayback, keeps the spinner until the first
     * frame arrives.
     */
    private void showVideoState(int state) {
        setGlFullSize(false);
        switch (state) {
            case STATE_NO_VIDEO:
                glVideoView.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                break;
            default:
                glVideoView.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets or clears the window's FLAG_FULLSCREEN. Along with it, it changes whether the control
     * area and title are visible and how tall the video container is: full parent size when set,
     * 350 dp when cleared. edgeTop and edgeBottom are pixel margins handed to the gesture view,
     * larger in full screen.
     */
    private void setFullScreen(boolean fullscreen) {
        if (fullscreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setAttributes(params);

            findViewById(R.id.llCtrlInfo).setVisibility(View.GONE);
            findViewById(R.id.my_title).setVisibility(View.GONE);
            findViewById(R.id.llVideo1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            setGlFullSize(true);
            glVideoView.edgeTop = com.blankj.utilcode.util.SizeUtils.dp2px(144.5F);
            glVideoView.edgeBottom = com.blankj.utilcode.util.SizeUtils.dp2px(84.0F);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);

            setGlFullSize(false);
            glVideoView.edgeTop = com.blankj.utilcode.util.SizeUtils.dp2px(85.0F);
            glVideoView.edgeBottom = com.blankj.utilcode.util.SizeUtils.dp2px(30.0F);
            findViewById(R.id.llCtrlInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.my_title).setVisibility(View.VISIBLE);
            findViewById(R.id.llVideo1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, com.blankj.utilcode.util.SizeUtils.dp2px(350.0F)));
        }
    }

    private void showToast(int msgResId) {
        com.blankj.utilcode.util.ToastUtils.showShort(msgResId);
    }

    /**
     * Runs on the main thread through UiHandler, so every view change for player or timer events
     * happens here.
     */
    private void handleStateMessage(int msgWhat) {
        switch (msgWhat) {
            case ERR_LOGIN:
                loadingText.setText(R.string.login_erroy);
                break;
            case ERR_VIDEO:
                loadingText.setText(R.string.huoqu_video_erroy);
                break;
            case MSG_FIRST_FRAME:
                showVideoState(STATE_VIDEO_SHOWN);
                break;
            case MSG_REQUEST_TIMEOUT:
                // Starts the once-a-second bitrate loop. The stream is taken as running 3 seconds
                // after it was requested.
                uiHandler.sendEmptyMessage(MSG_REFRESH_SPEED);
                loadingText.setText(R.string.jiema_video_cg);
                // Talk and sound come back only when the toggle saved them as on and the device
                // supports them. resumeTalkAndSound starts both together when all its checks pass.
                if (resumeTalk && currentDevice.supportsAudioOut()) {
                    devManager.startTalk(currentDevice, this);
                    talkButton.setSelected(true);
                }
                if (resumeSound && currentDevice.supportsAudioIn()) {
                    player.PlayerSetVolume(playerController.getPlayerHandle(), 100);
                    soundButton.setSelected(true);
                    soundText.setText(R.string.voice);
                }
                if (resumeTalkAndSound && currentDevice.supportsAudioOut() && currentDevice.supportsAudioIn()) {
                    devManager.startTalk(currentDevice, this);
                    player.PlayerSetVolume(playerController.getPlayerHandle(), 100);
                }
                // Restored once, for the toggle that saved them; later stream starts don't.
                resumeTalk = false;
                resumeSound = false;
                break;
            case MSG_REFRESH_SPEED:
                // Removing before re-posting keeps a single pending refresh, even if the message
                // was also sent from elsewhere. The text is the NetDevManager bitrate with "K/s"
                // appended, such as "256K/s". The loop keeps going until onDestroy clears the
                // handler queue.
                uiHandler.removeMessages(MSG_REFRESH_SPEED);
                flowText.setText(NetDevManager.getInstance().getBitrate(currentDevice) + "K/s");
                uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_SPEED, 1000L);
                break;
            case MSG_STOP_SPEED:
                uiHandler.removeMessages(MSG_STOP_SPEED);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the overlay holding the connection text (dev_info) and the bitrate text (dev_flow)
     * and adds it to glContainer with default layout parameters. It must run after onCreate has
     * found glContainer.
     */
    private void initDevInfoView() {
        devInfoView = LayoutInflater.from(this).inflate(R.layout.dev_info, null);
        devInfoText = (TextView) devInfoView.findViewById(R.id.dev_info);
        flowText = (TextView) devInfoView.findViewById(R.id.dev_flow);
         glContainer.addView(devInfoView);
    }

    /**
     * Parameters for the view-type overlay that initGlView adds: wrapped content, bottom-right
     * corner, 10 dp from the right edge.
     */
    private void initVideoLayoutParams() {
        videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoViewParams.setMargins(0, 0, StatusBarHelper.dpToPx(this, 10.0F), 0);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Builds three overlays inside glContainer, each 18 dp from the edges: the landscape function
     * bar centered at the bottom, a full-screen checkbox at the top right and a PTZ checkbox at
     * the bottom right. Several of the bar's buttons and images start GONE. talkTouchListener must
     * exist before this runs, since it is attached here.
     */
    private void initLandscapeBar() {
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(com.blankj.utilcode.util.SizeUtils.dp2px(30.0F), com.blankj.utilcode.util.SizeUtils.dp2px(30.0F));
        buttonParams.setMargins(0, 0, com.blankj.utilcode.util.SizeUtils.dp2px(18.0F), com.blankj.utilcode.util.SizeUtils.dp2px(18.0F));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        landFunBar = LayoutInflater.from(this).inflate(R.layout.land_fun_bar, null);
        landVideoButton = (LinearLayout) landFunBar.findViewById(R.id.land_lu_video);
        landVideoButton.setVisibility(View.GONE);
        LinearLayout captureLayout = (LinearLayout) landFunBar.findViewById(R.id.Capture);
        captureLayout.setVisibility(View.GONE);
        landTalkButton = (LinearLayout) landFunBar.findViewById(R.id.land_btn_talk);
        landTalkButton.setVisibility(View.GONE);
        landCallButton = (LinearLayout) landFunBar.findViewById(R.id.land_btn_call);
        landCallButton.setVisibility(View.GONE);
        landTalkImage = (ImageView) landFunBar.findViewById(R.id.land_talk_img);
        landTalkImage.setVisibility(View.GONE);
        landTalkText = (TextView) landFunBar.findViewById(R.id.land_talk_text);
        landCallImage = (ImageView) landFunBar.findViewById(R.id.land_call_img);
        landCallImage.setVisibility(View.GONE);
        landCallText = (TextView) landFunBar.findViewById(R.id.land_call_text);
        landTalkButton.setOnTouchListener(talkTouchListener);
        landVideoButton.setOnClickListener(this);
        captureLayout.setOnClickListener(this);
        fullScreenToggle = new CheckBox(this);
        fullScreenToggle.setButtonDrawable(R.drawable.transparent_bg);
        fullScreenToggle.setBackgroundResource(R.drawable._selector_full);
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(com.blankj.utilcode.util.SizeUtils.dp2px(20.0F), com.blankj.utilcode.util.SizeUtils.dp2px(20.0F));
        fullScreenParams.setMargins(0, com.blankj.utilcode.util.SizeUtils.dp2px(18.0F), com.blankj.utilcode.util.SizeUtils.dp2px(18.0F), 0);
        fullScreenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fullScreenParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams funBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        funBarParams.setMargins(0, 0, 0, com.blankj.utilcode.util.SizeUtils.dp2px(18.0F));
        funBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        funBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        landFunBar.setLayoutParams(funBarParams);
        landFunBar.setVisibility(View.GONE);
        fullScreenToggle.setLayoutParams(fullScreenParams);
        // Checking goes to full screen and landscape, and unchecking goes back.
        // onConfigurationChanged sets the same checked state again after a rotation, and setting a
        // CompoundButton to its current state does not fire this listener a second time.
        fullScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFullScreen(isChecked);
                if (isChecked) {
                    com.blankj.utilcode.util.ScreenUtils.setLandscape(MainYuvShowUI.this);
                } else {
                    com.blankj.utilcode.util.ScreenUtils.setPortrait(MainYuvShowUI.this);
                }
            }
        });
        ptzToggle = new CheckBox(this);
        ptzToggle.setButtonDrawable(new ColorDrawable(0));
        ptzToggle.setLayoutParams(buttonParams);
        ptzToggle.setBackgroundResource(R.drawable._selector_ptz);
        ptzToggle.setVisibility(View.GONE);
        // Hides the direction buttons and the PTZ view when the device supports PTZ and they are
        // shown. In every other case it shows them.
        ptzToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice.supportsPTZ() && ptzTopButton != null && ptzTopButton.getVisibility() == View.VISIBLE) {
                    setPtzButtonsVisible(View.GONE);
                    ptzView.setVisibility(View.GONE);
                } else {
                    setPtzButtonsVisible(View.VISIBLE);
                    ptzView.setVisibility(View.VISIBLE);
                }
            }
        });
        glContainer.addView(ptzToggle);
        glContainer.addView(fullScreenToggle);
        glContainer.addView(landFunBar);
    }

    /**
     * Creates the four direction buttons and the PTZ view. Holding a button sends its command
     * number to the device until release: top 5, down 1, left 7, right 3. The PTZ view sits at the
     * bottom left, 18 dp in, hidden until the PTZ toggle shows it.
     */
    private void initPtzControls() {
        ptzTopButton = new Button(this);
        ptzDownButton = new Button(this);
        ptzLeftButton = new Button(this);
        ptzRightButton = new Button(this);
        addPtzButton(ptzTopButton, R.drawable.ptz_top_selector, RelativeLayout.ALIGN_PARENT_TOP, true);
        addPtzButton(ptzDownButton, R.drawable.ptz_down_selector, RelativeLayout.ALIGN_PARENT_BOTTOM, true);
        addPtzButton(ptzLeftButton, R.drawable.ptz_left_selector, RelativeLayout.ALIGN_PARENT_LEFT, false);
        addPtzButton(ptzRightButton, R.drawable.ptz_right_selector, RelativeLayout.ALIGN_PARENT_RIGHT, false);

        ptzTopButton.setOnTouchListener(new PtzTouchListener(5));
        ptzDownButton.setOnTouchListener(new PtzTouchListener(1));
        ptzLeftButton.setOnTouchListener(new PtzTouchListener(7));
        ptzRightButton.setOnTouchListener(new PtzTouchListener(3));

        RelativeLayout.LayoutParams ptzViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ptzViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ptzViewParams.setMargins(com.blankj.utilcode.util.SizeUtils.dp2px(18.0F), 0, 0, com.blankj.utilcode.util.SizeUtils.dp2px(18.0F));
        ptzView = new PTZview(this);
        ptzView.setLayoutParams(ptzViewParams);
        ptzView.setVisibility(View.GONE);
        glContainer.addView(ptzView);
    }

    /**
     * Does nothing when no timer is running. Otherwise it cancels the timer so no further repeats
     * are sent.
     */
    private void cancelPtzRepeat() {
        if (ptzTimer != null) {
            ptzTimer.cancel();
            ptzTimer = null;
        }
    }

    private void refreshVideoScale() {
        if( glVideoView.centered && glVideoView.renderer.zoom >= 1.0F &&  glVideoView.renderer.zoom <= 1.0F && !currentDevice.isPanoramic() && currentDevice.supportsPTZ()) {
        }
    }

    /**
     * Clears both talk buttons, ends the device talk session and lets the stream's audio play
     * again. The toast shows only for devices that support audio output.
     */
    private void stopTalk() {
        talkButton.setSelected(false);
        landTalkButton.setSelected(false);
        devManager.stopTalk(currentDevice);
        // No stream callback while playback is stopped.
        if (videoCallback != null) {
            videoCallback.setAudioDisabled(false);
        }
        if (currentDevice.supportsAudioOut()) {
            showToast(R.string.Close_intercom);
        }
    }

    /**
     * Talk needs both audio out and audio in. Before starting, it turns the speakerphone off and
     * silences the stream callback's audio. Microphone capture itself begins later, in
     * onTalkState.
     */
    private void startTalk() {
        if (!currentDevice.supportsAudioOut()) {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.not_suppchat_info);
        } else if (!currentDevice.supportsAudioIn()) {
            showToast(R.string.no_zc_sound);
        } else {
            AudioUtils.setSpeakerphone(this, false);
            if (videoCallback != null) {
                videoCallback.setAudioDisabled(true);
            }
            devManager.startTalk(currentDevice, this);
            showToast(R.string.Open_intercom);
            talkButton.setSelected(true);
            landTalkButton.setSelected(true);
        }
    }

    /**
     * Starts a session only if there is a device and no session is running. A device that isn't
     * ready gets an error text and nothing else happens. Otherwise the order is: PTZ toggle and
     * title, a fresh native player, the video mode request, then the live stream. The 3-second
     * timeout message is posted only when the stream starts.
     */
    private void startVideoPlayback() {
        if( currentDevice == null || currentDevice.getTalkEnabled() ) {
            return;
        }

        if( !currentDevice.isReady()) {
            // Codes -7, -4 and -3 all show the login failure text. Any other code shows "not
            // online" when isOnline is false or isOdmFree is true, and "unknown device" otherwise.
            switch( currentDevice.getErrCode() ) {
                case -7:
                    loadingText.setText(R.string.login_fail);
                    break;
                case -4:
                    loadingText.setText(R.string.login_fail);
                    break;
                case -3:
                    loadingText.setText(R.string.login_fail);
                    break;
                default:
                    if( !currentDevice.isOnline() || currentDevice.isOdmFree() ) {
                        loadingText.setText(R.string.not_online);
                    } else {
                        loadingText.setText(R.string.unknown_device);
                    }
                    break;
            }
            return;
        }

        // The PTZ toggle appears only for PTZ-capable cameras that are not panoramic.
        ptzToggle.setVisibility(currentDevice.supportsPTZ() && !currentDevice.isPanoramic() ? View.VISIBLE : View.GONE);
        refreshVideoScale();
        titleText.setText(currentDevice.getDevName());
        showVideoState(STATE_NO_VIDEO);

        if( ptzView != null ) {
            ptzView.setDevType(currentDevice.getCapacity().devType);
        }

        // Marks the session as running before any native work. A stopVideoPlayback after this
        // point therefore tears down even if the stream later fails to start.
        currentDevice.setTalkEnabled(true);
        playerController.startPlayer(currentDevice.getDevID(), currentDevice.getRawInfo());
        // Clip mode is 0 for a normal camera and the panorama mode plus one for a panoramic one,
        // so mode 0 gives 1 and mode 2 gives 3.
        player.PlayerClipVideo(playerController.getPlayerHandle(), currentDevice.isPanoramic() ? currentDevice.getPanoramaMode() + 1 : 0, 0, 0);

        // Asks the device for its video mode on channel 0 as configuration message 882. onMessage
        // parses type 883 into the matching response struct.
        CppStruct.SMsgAVIoctrlGetVideoModeReq req = new CppStruct.SMsgAVIoctrlGetVideoModeReq();
        req.channel = 0;
        devManager.sendConfig(currentDevice, 882, CppStruct.toBuffer(req));
        loadingText.setText(R.string.huoqu_video);
        loadingProgress.setVisibility(View.VISIBLE);

        // A new callback per session. stopVideoPlayback drops it.
        videoCallback = new PlayerStreamCallback(player, this);
        // A checked box requests stream type 0 and an unchecked box requests type 1. The box is
        // marked selected below only for type 1.
        int streamType = codeCheck.isChecked() ? 0 : 1;
        Log.i("MainYuvShowUI", "requestVideo: 视频码流 ----- " + streamType);

        // On failure only the error text changes and no timeout is posted. The player and the
        // session flag stay in place until stopVideoPlayback.
        if( !devManager.startLiveStream(currentDevice, streamType, videoCallback, null) ) {
            loadingText.setText(R.string.huoqu_video_erroy);
            return;
        }

        // Until MSG_REQUEST_TIMEOUT fires, the loading text reads as decoding. The first frame
        // hides that text by revealing the video.
        uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, 3000L);
        loadingText.setText(R.string.jiema_video);

        codeCheck.setSelected(streamType == 1);
        // The "app_set" preference devNetInfoViewSet_enable, false by default, decides whether the
        // connection text is shown.
        devInfoText.setVisibility(!com.blankj.utilcode.util.SPUtils.getInstance("app_set").getBoolean("devNetInfoViewSet_enable", false) ? View.GONE : View.VISIBLE);
        connectionInfo = devManager.getSessionInfo(currentDevice);

        // The first line is the connection mode and the second the remote IP, written as WAN IP =>
        // remote IP for RELAY. When Mode equals 1, a third line gives the local and remote NAT
        // types as integers, such as "NAT: 3 - 1".
        if( connectionInfo != null ) {
            String info = connectionInfo.getMode()
                    + "\nIP: " + (!connectionInfo.getMode().equals("RELAY") ? connectionInfo.getRemoteIP() : connectionInfo.getRemoteWANIP() + " => " + connectionInfo.getRemoteIP())
                    + (connectionInfo.Mode == 1 ? "\nNAT: " + (int) connectionInfo.LocalNatType + " - " + (int) connectionInfo.RemoteNatType : "");
            devInfoText.setText(info);
        }
    }

    /**
     * Undoes talk and sound. Talk stops only if its button is selected and the device supports
     * audio output, and sound is muted to volume 0 if its button is selected. Both buttons end
     * unselected.
     */
    private void stopAudioOutput() {
        if( talkButton.isSelected() ) {
            if( currentDevice.supportsAudioOut() ) {
                devManager.stopTalk(currentDevice);
                player.AudioCaptureStop();
            }
            talkButton.setSelected(false);
        }
        if( soundButton.isSelected() ) {
            player.PlayerSetVolume(playerController.getPlayerHandle(), 0);
            soundButton.setSelected(false);
            soundText.setText(R.string.mute);
        }
    }

    /**
     * Opens AboutWebActivity with the device ID under the "devID" extra and a custom transition.
     */
    private void openDeviceDetail() {
        Intent intent = new Intent();
        intent.putExtra("devID", currentDevice.getDevID());
        intent.setClass(this, AboutWebActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.ac_st_in, R.anim.ac_st_out);
    }

    /**
     * Local-time stamp of two-digit year, month, day, hour, minute and second joined by
     * underscores. It serves as the shared stem of a recording and its cover picture.
     */
    private String formatTimestamp() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yy_MM_dd_HH_mm_ss");

        return formatter.format(date);
    }

    /**
     * Builds a new receiver on each onResume, and onPause unregisters and clears it. Only a lost
     * connection shows a toast; the other callbacks do nothing.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkBroadcastReceiverHelper(this, new NetworkBroadcastReceiverHelper.OnNetworkStateChangedListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisConnected() {
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.network_abnormal);
            }

            @Override
            public void onMobConnected() {
            }

            @Override
            public void onWiFiConnected() {
            }
        });
        networkReceiver.register();
    }

    @Override
    public void onScale() {

    }

    /**
     * Holds the activity weakly so queued messages don't keep it alive. A message that arrives
     * after it is collected is dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<MainYuvShowUI> uiRef;

        public UiHandler(MainYuvShowUI activity) {
            uiRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainYuvShowUI activity = uiRef.get();
            if( activity != null ) {
                activity.handleStateMessage(msg.what);
            }
        }
    }

    /**
     * Owns the native player handle for the current session, with 0 meaning no player. The same
     * handle is copied into the GL renderer, so startPlayer sets both together and release clears
     * both together.
     */
    public final class PlayerController {
        private long playerHandle = 0L;
        private String devId;
        private boolean rendering;
        private boolean stopping;
        private boolean bufferFull;

        public PlayerController() {
        }

        public long getPlayerHandle() {
            return playerHandle;
        }

        /**
         * Releases any previous player first, so at most one handle exists. It then creates a
         * player in play mode 0, hooks the frame callback and hands key and handle to the
         * renderer. A null key clears the renderer's data; otherwise the renderer gets its own
         * copy, so later changes to the caller's array don't reach it.
         */
        public void startPlayer(String devId, byte[] key) {
            release();
            this.devId = devId;
            stopping = false;
            rendering = false;
            playerHandle = player.PlayerCreate();
            player.PlayerSetPlayMode(getPlayerHandle(), 0);
            player.PlayerPlayJ(getPlayerHandle(), new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int width, int height) {
                    // The first frame posts MSG_FIRST_FRAME once. Every frame then updates the
                    // renderer's image size with the frame's width and height.
                    if( !MainYuvShowUI.this.firstFrameShown ) {
                        MainYuvShowUI.this.firstFrameShown = true;
                        MainYuvShowUI.this.uiHandler.sendEmptyMessage(MSG_FIRST_FRAME);
                    }
                    MainYuvShowUI.this.glVideoView.renderer.setImageSize(width, height);
                }
            });

            if( key != null ) {
                glVideoView.renderer.data = Arrays.copyOfRange(key, 0, key.length);
            } else {
                glVideoView.renderer.data = null;
            }
            glVideoView.renderer.playerHandle = playerHandle;
            setRendering(true);
        }

        public void setStopping(boolean stopping) {
            this.stopping = stopping;
        }

        public String getDevId() {
            return devId;
        }

        public void setRendering(boolean rendering) {
            this.rendering = rendering;
        }

        public boolean hasPlayer() {
            return playerHandle != 0L;
        }

        public boolean isRendering() {
            return hasPlayer() && rendering;
        }

        /**
         * Resets the renderer and clears its handle before stopping and destroying the native
         * player, so the renderer no longer holds the handle when it is destroyed. With no player
         * it still resets the renderer and the flags. A queued first-frame message is removed so a
         * stale one can't reveal the view.
         */
        public void release() {
            rendering = false;
            stopping = false;
            glVideoView.renderer.requestReload();
            glVideoView.renderer.playerHandle = 0L;
            if( playerHandle != 0L ) {
                player.PlayerStopJ(playerHandle);
                player.PlayerDestroyJ(playerHandle);
                playerHandle = 0L;
            }
            uiHandler.removeMessages(MSG_FIRST_FRAME);
        }

        public boolean isStopping() {
            return stopping;
        }

        /** Set when the player's buffer is full: frames are then dropped up to the next key frame. */
        public void setBufferFull(boolean bufferFull) {
            this.bufferFull = bufferFull;
        }

        /**
         * Returns the flag set by setBufferFull.
         */
        public boolean isWaitingKeyFrame() {
            return bufferFull;
        }
    }

    /**
     * Push to talk for both talk buttons: pressing starts talk and lifting stops it. Moves and
     * other actions return false and are left to the view.
     */
    public final class TalkTouchListener implements View.OnTouchListener {
        public TalkTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            // Each touch checks the record-audio permission. After a denial it shows a hint dialog
            // instead of asking again.
            if( ContextCompat.checkSelfPermission(MainYuvShowUI.this, "android.permission.RECORD_AUDIO") != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                if( permissionDenied ) {
                    PermissionDialog.getInstance().build(MainYuvShowUI.this, R.string.allow_record_audio_hint, 0).show();
                } else {
                    ActivityCompat.requestPermissions(MainYuvShowUI.this, new String[]{"android.permission.RECORD_AUDIO"}, REQ_CODE_TALK);
                }
                // Talk waits for the permission: the next touch after the grant starts it.
                return true;
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                startTalk();
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                stopTalk();
            } else  {
                result = false;
            }
            return result;
        }
    }

    /**
     * Carries commands from the PTZ view and the direction buttons to the device. Devices without
     * PTZ get a toast instead. Speed is narrowed to a byte, so values above 127 wrap around, while
     * both callers here pass 40.
     */
    private class PtzCommandSender implements PtzCommandListener {
        @Override
        public void sendCommand(int command, int speed, int preset) {
            if( !currentDevice.supportsPTZ() ) {
                showToast(R.string.no_zc_yuntai);
                return;
            }
            devManager.sendPtzCmd(currentDevice, command, (byte)speed, preset);
        }
    }

    /**
     * Runs on the Timer's background thread every 500 ms while a button is held, resending the
     * held command at speed 40 through the activity's sender. It holds the activity only weakly.
     * With a null activity the fields stay unset and run does nothing.
     */
    private class PtzRepeatTask extends TimerTask {
        private WeakReference<MainYuvShowUI> uiRef;
        private int ptzCommand;

        public PtzRepeatTask(int command, MainYuvShowUI activity) {
            super();
            if( activity != null ) {
                uiRef = new WeakReference<>(activity);
                ptzCommand = command;
            }
        }

        @Override
        public void run() {
            if( uiRef != null ) {
                MainYuvShowUI activity = uiRef.get();
                if( activity != null && activity.ptzCommandSender != null ) {
                    activity.ptzCommandSender.sendCommand(ptzCommand, 40, 0);
                }
            }
        }
    }

    /**
     * On press it sends the command with speed 40 and starts the repeat. On release or cancel it
     * sends command 0 with speed 0 and stops the timer. Returning false lets the Button's own
     * touch handling, such as its pressed state, run too.
     */
    private class PtzTouchListener implements View.OnTouchListener {
        int ptzAction;

        public PtzTouchListener(int action) {
            super();
            ptzAction = action;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if( ptzCommandSender != null ) {
                        ptzCommandSender.sendCommand(ptzAction, 40, 0);
                        startPtzRepeat(ptzAction);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if( ptzCommandSender != null ) {
                        ptzCommandSender.sendCommand(0, 0, 0);
                    }
                    cancelPtzRepeat();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Does nothing when the new device has the same ID. Otherwise it stops the current session
     * before changing currentDevice, so the teardown acts on the old device. It then replaces the
     * view-type overlay, hides the PTZ controls and starts the new device.
     */
    public void switchDevice(NetDevManager.NetDevice device) {
        if( !device.getDevID().equals(currentDevice.getDevID()) ) {
            stopVideoPlayback();
            currentDevice = device;
            glContainer.removeView(glViewType);
            initGlView();
            ptzToggle.setVisibility(View.GONE);
            setPtzButtonsVisible(View.GONE);
            ptzView.setVisibility(View.GONE);
            startVideoPlayback();
        }
    }

    /**
     * Only message type 883 is handled. It is parsed into a video mode response that replaces the
     * previous one.
     */
    @Override
    public void onMessage(String devId, int msgType, byte[] data) {
        switch(msgType) {
            case 883:
                if( videoModeResp != null ) {
                    videoModeResp = null;
                }
                videoModeResp = CppStruct.fromBuffer(data, CppStruct.SMsgAVIoctrlGetVideoModeResp.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String devId, String code, int message) {

    }

    /**
     * Events for other devices are ignored. A successful login restarts the session, stopping
     * first because startVideoPlayback returns early while a session is running.
     */
    @Override
    public void onLoginResult(String devId, boolean success) {
        if( TextUtils.equals(devId, currentDevice.getDevID()) ) {
            if( success ) {
                stopVideoPlayback();
                startVideoPlayback();
            } else {
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.not_online);
            }
        }
    }

    /**
     * Starts microphone capture once NetDevManager reports the talk state, and forwards each
     * captured buffer to the current device by ID.
     */
    @Override
    public void onTalkState(boolean value) {
        if( playerController != null ) {
            player.AudioCaptureStartJ(983042, new AVPlaySDK.CBOnAudioCapture() {
                @Override
                public void onData(byte[] data, int param2) {
                    devManager.sendAudioData(currentDevice.getDevID(), data);
                }
            });
        }
    }

    /**
     * Sets videoType from the device, applies it to the renderer, then adds a new view-type
     * overlay at the bottom right. It doesn't remove an earlier overlay, so a caller replacing the
     * device removes glViewType first, as switchDevice does. currentDevice must be set.
     */
    public void initGlView() {
        if( currentDevice.isPanoramic() ) {
            videoType = currentDevice.getPanoramaMode();
        } else {
            videoType = -1;
        }
        glVideoView.renderer.setModeFromIndex(videoType);
        glViewType = new TsappGLViewType(this);
        glContainer.addView(glViewType, videoViewParams);
        glViewType.setUiGLView(glVideoView);
        glViewType.setGLType(videoType);
        glViewType.updateButtonVisibility();
    }

    /**
     * Stops the microphone capture started in onTalkState.
     */
    @Override
    public void onTalkEnd() {
        if( playerController != null ) {
            player.AudioCaptureStop();
        }
    }

    /**
     * Tears down a running session and does nothing otherwise. The order is: clear the session
     * flag, stop any recording, save a still of the last frame as the device picture, stop the
     * live stream, drop the pending timeout and the callback, release the player, then undo talk
     * and sound and show the empty state.
     */
    public void stopVideoPlayback() {
        if( currentDevice != null && currentDevice.getTalkEnabled() ) {
            currentDevice.setTalkEnabled(false);

            if( videoButton.isSelected() || landVideoButton.isSelected() ) {
                stopRecording();
            }

            // The still is named after the ID given to startPlayer plus ".jpg", so the picture
            // belongs to the device that was playing.
            String filepath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE) + playerController.getDevId() + ".jpg";
            // A result of 0 means the capture worked. Only then is the picture transformed, for
            // fisheye devices, and saved as the device picture. A fisheye picture that can't be
            // decoded is not saved, and the teardown below still runs.
            capture:
            if( player.PlayerCaptureIamge(playerController.getPlayerHandle(), filepath) == 0 ) {
                // For panoramic devices the saved frame is decoded, transformed and written back
                // to the same path as PNG data at full quality.
                if( currentDevice.isPanoramic() ) {
                    Bitmap bitmap = BitmapHelper.transformBitmap(BitmapFactory.decodeFile(filepath));
                    if( bitmap == null ) {
                        break capture;
                    }

                    File file = new File(filepath);
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                    } catch( FileNotFoundException e1 ) {
                        e1.printStackTrace();
                    }
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    try {
                        outputStream.flush();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                    try {
                        outputStream.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                }

                // Sets the app-wide startupDone flag and records the path as the device's picture.
                MyAppLication.startupDone = true;
                ImagePathUtils.saveDevicePicture(this, playerController.getDevId(), filepath);
            }

            // The stream is stopped before the player is released. MSG_REQUEST_TIMEOUT is removed
            // so a stopped session doesn't start the bitrate loop or restore audio.
            devManager.stopLive(currentDevice);
            uiHandler.removeMessages(MSG_REQUEST_TIMEOUT);
            videoCallback = null;
            playerController.release();
            firstFrameShown = false;
            stopAudioOutput();
            loadingText.setText("");
            showVideoState(STATE_NO_VIDEO);
            firstFrameShown = false;
        }
    }

    /**
     * Works only during a session and for devices with audio input. Turning sound on sets volume
     * 100 and the "voice" label; turning it off sets volume 0 and the "mute" label.
     */
    public void toggleSound() {
        if( currentDevice.getTalkEnabled() ) {
            if( !currentDevice.supportsAudioIn() ) {
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.no_zc_sound);
                return;
            }

            boolean isSelected = soundButton.isSelected();
            if( !isSelected ) {
                if( !currentDevice.supportsAudioIn() ) {
                    showToast(R.string.no_zc_sound);
                    return;
                }
                player.PlayerSetVolume(playerController.getPlayerHandle(), 100);
                soundText.setText(R.string.voice);
                showToast(R.string.open_sound);
            } else {
                if( !currentDevice.supportsAudioIn() ) {
                    showToast(R.string.no_zc_sound);
                    return;
                }
                player.PlayerSetVolume(playerController.getPlayerHandle(), 0);
                soundText.setText(R.string.mute);
                showToast(R.string.close_sound);
            }

            soundButton.setSelected(!isSelected);
        }
    }

    /**
     * onClick calls this from a worker thread, so the shutter sound and toast are posted to the UI
     * thread. It needs a player and a running session. The frame is saved as the device ID, an
     * underscore, the millisecond time and ".jpg"; if the capture fails, nothing else happens.
     */
    public void captureSnapshot() {
        if( playerController.hasPlayer() && currentDevice.getTalkEnabled() ) {
            Pcture pictureModel = new Pcture();
            long time = System.currentTimeMillis();
            String filepath = AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE) + currentDevice.getDevID() + "_" + time + ".jpg";
            if( player.PlayerCaptureIamge(playerController.getPlayerHandle(), filepath) == 0 ) {
                File file = new File(filepath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioUtils.playResource(MainYuvShowUI.this, R.raw.camera_click);
                        com.blankj.utilcode.util.ToastUtils.showShort(R.string.has_pic);
                    }
                });
                // For view types 0 and 1 the picture is transformed and rewritten as PNG at the
                // same path. If decoding fails the method returns, and no database row or gallery
                // entry is made.
                if( videoType == 0 || videoType == 1 ) {
                    Bitmap bitmap = BitmapHelper.transformBitmap(BitmapFactory.decodeFile(filepath));
                    if( bitmap == null ) {
                        return;
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                    } catch( FileNotFoundException e1 ) {
                        e1.printStackTrace();
                    }
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    try {
                        outputStream.flush();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                    try {
                        outputStream.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
                // The record keeps the time, path and view type. The gallery insert and the
                // scanner broadcast make the file visible to other apps.
                pictureModel.time = time;
                pictureModel.FilePath = filepath;
                pictureModel.type = videoType;
                // Milliseconds are turned into the phone's calendar days since the epoch: the zone's
                // offset is added first, so a picture at 07:00 in UTC+8 counts on its own day.
                pictureModel.date = (int)((time + TimeZone.getDefault().getOffset(time)) / 1000L / 24L / 3600L);
                try {
                    DBHelper.getInstance(this).save(pictureModel);
                } catch( DbException e1 ) {
                    e1.printStackTrace();
                }
                try {
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), filepath, null);
                } catch( FileNotFoundException e1 ) {
                    e1.printStackTrace();
                }
                Uri localUri = Uri.fromFile(file);
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
            }
        }
    }

    /**
     * Paths and start time of the current recording, set by toggleRecording and read by
     * stopRecording. recordStartTime returns to 0 after a stop that works.
     */
    String recordVideoPath;
    String recordPicPath;
    long recordStartTime = 0L;

    /**
     * Starts or stops recording depending on whether either record button is selected. It returns
     * early when no session is running.
     */
    public void toggleRecording() {
        if( !currentDevice.getTalkEnabled() ) {
            return;
        }
        boolean isVideoButtonSelected = false;
        if( videoButton.isSelected() || landVideoButton.isSelected() ) {
            isVideoButtonSelected = true;
        }
        boolean isTalkEnabled = currentDevice.getTalkEnabled();
        if( !isTalkEnabled ) {
            com.blankj.utilcode.util.ToastUtils.showShort( R.string.video_not_complate);
            return;
        }

        // One timestamp is shared by the video file and its cover picture, so the two can be
        // matched by name.
        final String timestamp = formatTimestamp();
        if( !isVideoButtonSelected ) {
            AudioUtils.playResource(this, R.raw.cam_start);
            // The video path has no extension. The cover picture taken after the start shares the
            // same device and timestamp stem.
            recordVideoPath = AppUtils.getMediaDir( AppUtils.MediaType.VS98_MEDIA_VIDEO) + currentDevice.getDevID() + "_" + timestamp;
            recordPicPath = AppUtils.getMediaDir( AppUtils.MediaType.VS98_MEDIA_VIDEO_PIC ) + currentDevice.getDevID() + "_" + timestamp + ".jpg";

            // A result of 0 means recording started, and the start time is taken right then.
            if (player.PlayerStartRecord(playerController.getPlayerHandle(), recordVideoPath) == 0) {
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.start_video);
                recordStartTime = System.currentTimeMillis();
                videoButton.setSelected(true);
                landVideoButton.setSelected(true);
            } else {
                // Nothing records, so the buttons stay off and no cover picture is taken.
                return;
            }

            // The cover picture is a still taken right after recording starts. Its result isn't
            // checked, and stopRecording deletes it if the recording can't be stopped.
            player.PlayerCaptureIamge(playerController.getPlayerHandle(), recordPicPath);
        }
        else {
            stopRecording();
        }

        // After a start that worked, or any stop, both buttons end up in the opposite of their
        // state before this call.
        videoButton.setSelected(!isVideoButtonSelected);
        landVideoButton.setSelected(!isVideoButtonSelected);
    }

    /**
     * On success it saves a VideoModel with the start time, cover path, video path and view type.
     * The day number counts local calendar days: a start at 57,600,000 ms with an offset of
     * 28,800,000 ms gives 86,400,000 / 1000 / 24 / 3600 = day 1. On failure it deletes the cover
     * picture instead. Both buttons end unselected either way.
     */
    public void stopRecording() {
        if( player.PlayerStopRecord( playerController.getPlayerHandle() ) == 0 ) {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.stop_video);
            AudioUtils.playResource(this, R.raw.cam_stop);

            VideoModel model = new VideoModel();
            model.time = recordStartTime;
            model.FilePath = recordPicPath;
            model.date = (int)((recordStartTime + TimeZone.getDefault().getOffset(recordStartTime)) / 1000L / 24L / 3600L);
            model.VideoPath = recordVideoPath;
            model.type = videoType;

            try {
                DBHelper.getInstance(this).save(model);
            } catch( DbException e1 ) {
                e1.printStackTrace();
            }

            recordStartTime = 0L;
        } else {
            File file = new File(recordPicPath);
            if( file.exists() && file.isFile() ) {
                file.delete();
            }
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.send_video);
        }

        videoButton.setSelected(false);
        landVideoButton.setSelected(false);
    }

    /**
     * Request codes of the storage permission for recording and snapshots, and of the microphone
     * permission for talk.
     */
    public static final int REQ_CODE_RECORD = 0;
    public static final int REQ_CODE_SNAPSHOT = 1;
    public static final int REQ_CODE_TALK = 3;


    /**
     * Storage permission guards both record buttons and the capture button. Without it, a tap asks
     * the system or, after a denial, shows the hint dialog, and the action does not run. Once
     * permission is granted, the user taps again.
     */
    @Override
    @SuppressLint("SdCardPath")
    public void onClick(View view) {
        switch( view.getId() ) {
            case R.id.land_lu_video:
            case R.id.lu_video:
                if( ContextCompat.checkSelfPermission(MainYuvShowUI.this, "android.permission.READ_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                    if( permissionDenied ) {
                        PermissionDialog.getInstance().build(MainYuvShowUI.this, R.string.allow_capture_record, R.string.allow_sd).show();
                    } else {
                        ActivityCompat.requestPermissions(MainYuvShowUI.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, REQ_CODE_RECORD);
                    }
                    return;
                }

                toggleRecording();
                break;

            case R.id.Capture:
                if( ContextCompat.checkSelfPermission(MainYuvShowUI.this, "android.permission.READ_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                    if( permissionDenied ) {
                        PermissionDialog.getInstance().build(MainYuvShowUI.this, R.string.allow_capture_hint, R.string.allow_sd).show();
                    } else {
                        ActivityCompat.requestPermissions(MainYuvShowUI.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, REQ_CODE_SNAPSHOT);
                    }
                    return;
                }

                // The capture runs on its own thread, so decoding, writing and the database save
                // stay off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        captureSnapshot();
                    }
                }).start();
                break;

            case R.id.play_sound:
                toggleSound();
                break;

            // video playback
            case R.id.vertiFlip:
                // vertiFlip opens RemotePlayBackActivity for the current device under the
                // "remoteDevID" extra.
                Intent openPlayback = new Intent();
                openPlayback.putExtra("remoteDevID",  currentDevice.getDevID());
                openPlayback.setClass(this, RemotePlayBackActivity.class);
                startActivity(openPlayback);
                break;

            case R.id.tv_left_title:
                // Back from the title stops talk and sound before finishing, and onPause then
                // tears down the session.
                stopAudioOutput();
                loadingProgress.setVisibility(View.GONE);
                finish();
                break;

            case R.id.tv_right_title:
                openDeviceDetail();
                break;

            default:
                break;
        }
    }

    /**
     * Brings the layout in line with the new orientation. Portrait leaves full screen and hides
     * the landscape bar, landscape does the opposite, and the full-screen checkbox follows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( com.blankj.utilcode.util.ScreenUtils.isPortrait() ) {
            setFullScreen(false);
            landFunBar.setVisibility(View.GONE);
            fullScreenToggle.setChecked(false);
        } else {
            setFullScreen(true);
            landFunBar.setVisibility(View.VISIBLE);
            fullScreenToggle.setChecked(true);
        }
    }

    /**
     * Order matters here: glContainer and talkTouchListener must exist before the overlay builders
     * run, and currentDevice must be chosen before initGlView. Playback doesn't start here;
     * onResume starts it.
     */
    @Override
    @TargetApi(16)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, R.color.app_main_bg);
        // Registers in the shared activity list once, and onDestroy removes it.
        if( !BaseActivity.activities.contains(this) ) {
            BaseActivity.activities.add(this);
        }

        // Keeps the screen on while this window is visible.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        setContentView(R.layout.main_yuv_view_ui);
        rootLayout = (FrameLayout) findViewById(android.R.id.content);
        // Every layout pass of the content view calls onGlobalLayout.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        devManager = NetDevManager.getInstance();
        player = AVPlaySDK.getInstance();

        titleText = (TextView) this.findViewById(R.id.tv_title);
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        leftTitle.setOnClickListener(this);
        ctrlInfoLayout = (LinearLayout) findViewById(R.id.llCtrlInfo);

        findViewById(R.id.tv_right_title).setOnClickListener( this);
        findViewById(R.id.tv_right_title).setVisibility( View.GONE );

        codeCheck = (CheckBox) findViewById(R.id.code);
        // Saves whether talk and sound are on, then restarts the session so startVideoPlayback
        // reads the new checkbox state as the stream type. After the restart the renderer mode is
        // set again to its own value.
        codeCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resumeTalk = talkButton.isSelected();
                resumeSound = soundButton.isSelected();

                if( currentDevice.getTalkEnabled() ) {
                    stopVideoPlayback();
                    startVideoPlayback();
                    glVideoView.renderer.setMode(glVideoView.renderer.getMode());
                }
            }
        });

        findViewById(R.id.Capture).setOnClickListener(this);
        glVideoView = (GL2JNIViewGesture) findViewById(R.id.glVideo1);
        glVideoView.setScaleChanged(this);
        glContainer = (RelativeLayout) findViewById(R.id.openGlView);

        talkTouchListener = new TalkTouchListener();
        initVideoLayoutParams();
        initLandscapeBar();
        initPtzControls();
        initDevInfoView();

        flipHorizontalButton = (LinearLayout) findViewById(R.id.horiFlip);
        flipHorizontalButton.setOnClickListener(this);

        flipVerticalButton = (LinearLayout) findViewById(R.id.vertiFlip);
        flipVerticalButton.setOnClickListener(this);

        videoButton = (LinearLayout) findViewById(R.id.lu_video);
        videoButton.setOnClickListener(this);

        soundButton = (LinearLayout) findViewById(R.id.play_sound);
        soundText = (TextView) findViewById(R.id.play_sound_text);
        soundButton.setOnClickListener(this);

        talkButton = (LinearLayout) findViewById(R.id.btn_talk);
        talkImage = (ImageView) findViewById(R.id.talk_img);
        talkText = (TextView) findViewById(R.id.talk_text);
        talkButton.setOnTouchListener(talkTouchListener);

        loadingText = (TextView) findViewById(R.id.In_the_load);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar_loading);

        // A device passed under "alert_msg_dev" is added to NetDevManager and used. Otherwise the
        // device is looked up by the "devID" string extra.
        final DevItem dev = (DevItem) getIntent().getSerializableExtra("alert_msg_dev");
        if( dev != null ) {
            devManager.addDevice(dev);
            currentDevice = devManager.getDevice(dev);
            switchDevice(currentDevice);
        } else {
            String devId = getIntent().getStringExtra("devID");
            currentDevice = devManager.getDevice(devId);
        }

        initGlView();
        // The sender is created after the PTZ view exists, and the PTZ view's commands go through
        // it.
        ptzCommandSender = new PtzCommandSender();
        ptzView.setControlListener(ptzCommandSender);
        refreshVideoScale();
        devManager.setMessageListener(this);
    }

    /**
     * Releases the GL view and clears the handler queue before dropping references. The message
     * listener is cleared only when this activity was in the shared list.
     */
    @Override
    protected void onDestroy() {
        glVideoView.release();
        if( BaseActivity.activities.contains(this) ) {
            BaseActivity.activities.remove(this);
            devManager.setMessageListener(null);
        }
        devManager = null;
        glVideoView.setScaleChanged(null);
        glVideoView.destroyDrawingCache();
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        talkTouchListener = null;
        playerController = null;
        AudioUtils.setSpeakerphone(this, false);
        super.onDestroy();
    }

    /**
     * Acts only when the renderer is in mode 5. It sets the renderer's limitX and limitY according
     * to whether a navigation bar exists, whether it is shown and whether the renderer is in
     * portrait. With a shown bar both orientations get values; with a hidden bar or no bar, only
     * portrait does.
     */
    @Override
    public void onGlobalLayout() {
        int state = glVideoView.renderer.getMode();
        if (state == 5) {
            if (NavBarHelper.hasNavigationBar(this)) {
                if (NavBarHelper.isNavigationBarShown(this)) {
                    Log.i("MainYuvShowUI", "虚拟按键 显示");
                    if (this.glVideoView.renderer.portrait) {
                        glVideoView.renderer.limitX = 546f;
                        glVideoView.renderer.limitY = 330f;
                    } else {
                        glVideoView.renderer.limitY = 330f;
                        glVideoView.renderer.limitX = 586f;
                    }
                } else {
                    Log.i("MainYuvShowUI", "虚拟按键: 隐藏");
                    if (this.glVideoView.renderer.portrait) {
                        glVideoView.renderer.limitX = 586f;
                        glVideoView.renderer.limitY = 330f;
                    }
                }
            } else if (NavBarHelper.hasNavigationBar(this)) {
            } else {
                if (this.glVideoView.renderer.portrait) {
                    glVideoView.renderer.limitX = 586f;
                    glVideoView.renderer.limitY = 330f;
                }
            }
        }
    }

    /**
     * In landscape, Back returns to portrait and consumes the key. In portrait it stops talk and
     * sound, calls onBackPressed and still passes the key to the superclass. Repeated key events
     * skip this handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
            if( com.blankj.utilcode.util.ScreenUtils.isLandscape() ) {
                setFullScreen(false);
                com.blankj.utilcode.util.ScreenUtils.setPortrait(this);
                return true;
            }
            stopAudioOutput();
            loadingProgress.setVisibility(View.GONE);
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the session first so no stream runs while paused. Status events and the network
     * receiver stop too, and pending toasts are cancelled.
     */
    @Override
    protected void onPause() {
        stopVideoPlayback();
        super.onPause();
        devManager.setStatusListener(null);
        com.blankj.utilcode.util.ToastUtils.cancel();
        if( networkReceiver != null ) {
            networkReceiver.unregister();
            networkReceiver = null;
        }
    }

    /**
     * A grant does nothing here, so the user taps again to act. A denial sets permissionDenied and
     * shows the matching hint dialog. An empty result array changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch( requestCode ) {
            case REQ_CODE_RECORD:
                if( grantResults.length > 0 && grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                    permissionDenied = true;
                    PermissionDialog.getInstance().build(this, R.string.allow_capture_record, R.string.allow_sd).show();
                }
                break;
            case REQ_CODE_SNAPSHOT:
                if( grantResults.length > 0 && grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                    permissionDenied = true;
                    PermissionDialog.getInstance().build(this, R.string.allow_capture_hint, R.string.allow_sd).show();
                }
                break;
            case REQ_CODE_TALK:
                if( grantResults.length > 0 && grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED ) {
                    permissionDenied = true;
                    PermissionDialog.getInstance().build(this, R.string.allow_capture_hint, R.string.allow_audio).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers status events and a new network receiver and sets full screen from the
     * orientation, then decides on playback. With no network, a non-cancelable dialog offers only
     * a button that finishes the activity. On mobile data with flowEnabled set and no earlier
     * consent, a dialog asks first; agreeing starts playback and sets appStarted so later resumes
     * start at once. Every other case starts playback directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        glVideoView.onResume();
        devManager.setStatusListener(this);
        registerNetworkReceiver();
        if( com.blankj.utilcode.util.ScreenUtils.isPortrait() ) {
            setFullScreen(false);
        } else {
            setFullScreen(true);
        }
        if( !AppUtils.isNetworkConnected(this) ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainYuvShowUI.this, R.style.dialog);
                    View view = LayoutInflater.from(MainYuvShowUI.this).inflate(R.layout.del_dialog_item, null, false);
                    final TextView yesButton = (TextView)view.findViewById(R.id.yes);
                    TextView noButton = (TextView)view.findViewById(R.id.no);
                    TextView hintText = (TextView)view.findViewById(R.id.hint);
                    // The second dialog button is left with empty text, so only the acknowledge
                    // button reads as a choice.
                    noButton.setText("");
                    yesButton.setText(R.string.i_know_the);
                    hintText.setText(R.string.please_try_again_later );
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( dialog.isShowing() ) {
                                dialog.dismiss();
                            }
                            finish();
                        }
                    });
                    dialog.show();
                }
            });
        } else if( !AppUtils.isWifiConnected(this) && MyAppLication.flowEnabled && AppUtils.isNetworkConnected(this) && !MyAppLication.appStarted ) {
            // The negative button carries the OK label and starts playback, while the positive one
            // carries the "no" label and finishes.
            new AlertDialog.Builder(this).setTitle(R.string.prompt).setCancelable(false).setMessage(R.string.You_are_using_mobile_network)
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startVideoPlayback();
                    dialog.dismiss();
                    MyAppLication.appStarted = true;
                }
            }).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            }).show();
        } else if( !AppUtils.isWifiConnected(this) && MyAppLication.flowEnabled && AppUtils.isNetworkConnected(this) && MyAppLication.appStarted ) {
            startVideoPlayback();
        } else {
            startVideoPlayback();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Touches routed to this listener go to the activity's own onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Click target that opens the same device detail screen as the right title button.
     */
    public void toSettings(View view) {
        openDeviceDetail();
    }


}
