/*
 * Plays a local video file, described by a VideoImageBean from the launching intent, by decoding
 * it with AVPlaySDK and drawing it through the renderer of a GL2JNIViewGesture. onCreate binds the
 * views, sizes the player square and reads the file details. The first onResume creates the inner
 * PlaybackController, which opens the file and starts a 500 ms CountDownTimer that updates the
 * seek bar and time labels. The play button's selected state records whether the video is playing.
 * The controller's handle also marks state: 0 for no player, and -1 for a finished, released one.
 */
package com.vs98.tsapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.tsapp.bean.VideoImageBean;
import com.vs98.tsapp.others.TimeView;
import com.vs98.tsapp.others.TsappGLViewType;
import com.vs98.tsapp.util.FormatUtils;
import com.vs98.tsapp.util.StatusBarHelper;

/**
 * 功能描述: 本地视频播放，使用GL2JNIViewGesture作为图像显示窗口，用AVPlaySDK完成视频解码
 */
public class LocalPlayBackActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout titleBar;
    private TextView titleView;
    private TextView leftTitle;
    private GL2JNIViewGesture playerView;
    private TsappGLViewType glType;
    private TextView curTimeText, totalTimeText;//时间显示
    private SeekBar seekBar;//进度条
    private RelativeLayout playButton;//播放暂停按钮
    private RelativeLayout volumeButton;//音量按钮(mute/unmute)
    private LinearLayout controlBar;//控制面板(进度条,事件显示等)layout
    private CountDownTimer timer;//定时器
    /**
     * Created in the first onResume, not in onCreate; its constructor reads videoInfo, so loadData
     * must already have run.
     */
    private PlaybackController controller;

    private VideoImageBean videoInfo;

    /**
     * Landscape sets the window fullscreen flag, stretches the player over its parent and passes
     * the control bar to the player's setView. Portrait clears the flag, makes the player a square
     * of the screen width (a 1080-pixel-wide screen gives 1080 × 1080), shows the control bar and
     * calls clearView with it.
     */
    private void setFullScreen(boolean isFullScreen) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (isFullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            playerView.setLayoutParams(layoutParams);
            playerView.setView(controlBar);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    dm.widthPixels, dm.widthPixels);
            playerView.setLayoutParams(layoutParams);
            controlBar.setVisibility(View.VISIBLE);
            playerView.clearView(controlBar);

        }
    }

    /**
     * Must run after setContentView, since every lookup searches that layout; the three buttons
     * share this activity as listener, and onClick tells them apart by view id.
     */
    public void initViews() {
        playerView = (GL2JNIViewGesture) findViewById(R.id.playback_GLView);
        titleBar = (RelativeLayout) findViewById(R.id.video_title);
        titleView = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.tv_right_title).setBackgroundResource(R.drawable.transparent_bg);
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        glType = (TsappGLViewType) findViewById(R.id.gl_type);
        curTimeText = (TextView) findViewById(R.id.cur_time_text);
        totalTimeText = (TextView) findViewById(R.id.total_time_text);
        seekBar = (SeekBar) findViewById(R.id.seekBar_play);
        playButton = (RelativeLayout) findViewById(R.id.btn_playback);
        volumeButton = (RelativeLayout) findViewById(R.id.btn_volume);
        controlBar = (LinearLayout) findViewById(R.id.control_bar);
        playButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        leftTitle.setOnClickListener(this);
    }

    public void updateVideoLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dm.widthPixels, dm.widthPixels);
        playerView.setLayoutParams(layoutParams);
    }

    /**
     * The "GLdata" extra must be present, because its type and time fields are read at once. The
     * type drives the view-type buttons here and the render mode in PlaybackController; the
     * formatted recording time becomes the title.
     */
    public void loadData() {
        videoInfo = getIntent().getParcelableExtra("GLdata");
        glType.setUiGLView(playerView);
        glType.setGLType(videoInfo.type);
        glType.updateButtonVisibility();

        String fileName = FormatUtils.formatDate(videoInfo.time, "yyyy-MM-dd hh:mm:ss");
        titleView.setText(fileName);
    }

    /**
     * The play and volume buttons act through the controller, so they depend on onResume having
     * created it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_playback:
                controller.togglePlay();
                break;
            case R.id.btn_volume:
                controller.toggleVolume();
                break;
            case R.id.tv_left_title:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ScreenUtils.isPortrait()) {
            setFullScreen(false); // 竖
        } else {
            setFullScreen(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(LocalPlayBackActivity.this, R.color.app_main_bg);
        setContentView(R.layout.activity_play_back);
        initViews();
        updateVideoLayout();
        loadData();
    }

    /**
     * releasePlayer clears the renderer's handle and destroys the player before the renderer
     * itself is released; the timer is then cancelled and dropped so no later tick reads the
     * player.
     */
    @Override
    protected void onDestroy() {
        controller.releasePlayer();
        playerView.renderer.release();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses only if playing and stops the 500 ms progress updates until onResume.
        controller.pause();
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the controller's constructor already starts playback and its own
        // timer, so only later resumes restart the timer.
        if (controller == null) {
            controller = new PlaybackController();
        } else if (timer != null) {
            // The progress updates stopped in onPause start again.
            timer.start();
        }
        playerView.onResume();
    }


    /**
     * 功能描述: 视频播放控制器
     */
    private class PlaybackController {
        private int openResult = -1;        //视频打开结果
        /**
         * 0 means no player, -1 means playback ended and the player was released; any other value
         * is a live handle from PlayerCreate.
         */
        private Long playerHandle = 0L;    //播放句柄
        private int totalTime;              //视频总时长
        private AVPlaySDK player = AVPlaySDK.getInstance();
        private int pausePosition;

        /**
         * Maps the video type to a renderer mode (-1 to 5, 0 to 0, 1 to 6; other types leave the
         * mode unchanged), installs the seek listener, then opens the file, which also starts
         * playback.
         */
        public PlaybackController() {
            switch (videoInfo.type) {
                case -1:
                    playerView.renderer.setMode(5);
                    break;
                case 0:
                    playerView.renderer.setMode(0);
                    break;
                case 1:
                    playerView.renderer.setMode(6);
                    break;
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The float cast keeps the division from truncating: progress 50 with a total
                    // of 120 gives 50 / 100 × 120 = 60, rounded 60, plus 1 is 61.
                    int seekTime = (int) (Math.round((float) seekBar
                            .getProgress() / 100 * totalTime)) + 1;
                    // After playback has ended there is no player, so it is reopened, moved to the
                    // chosen time and put in state 2, the state pause uses, leaving the video
                    // paused there.
                    if (playerHandle == -1) {
                        openPlayer();
                        player.PlayerSeekTime(playerHandle, seekTime);
                        int play_result = player.PlayerSetPlayState(playerHandle, 2);
                        if (play_result < 0) {
                            return;
                        }
                        playButton.setSelected(false);
                    }
                    // A live, unfinished player is only moved to the new time; it keeps playing or
                    // stays paused.
                    if (player.PlayerIsOver(playerHandle) == 0) {
                        player.PlayerSeekTime(playerHandle, seekTime);
                    }
                }
            });
            openPlayer();
        }

        /**
         * Called from onPause; acts only while the button shows playing, and the button changes
         * only if the player accepts state 2.
         */
        public void pause() {
            if (playButton.isSelected()) {
                int play_result = player.PlayerSetPlayState(playerHandle, 2);
                if (play_result < 0) {
                    return;
                }
                playButton.setSelected(false);
            }
        }

        /**
         * Any existing player is released first, so playback always starts from a fresh one. If
         * PlayerCreate returns 0 nothing else happens; if the file fails to open, a toast appears
         * and the handle is never given to the renderer. On success PlayerClipVideo gets the type
         * shifted by one (-1, 0, 1 become 0, 1, 2) and the button is set to playing.
         */
        public void openPlayer() {
            releasePlayer();
            playerHandle = player.PlayerCreate();
            if (playerHandle != 0) {
                openResult = player.PlayerOpenFile(playerHandle, videoInfo.video_path);
                if (openResult != 0) {
                    ToastUtils.showShort(R.string.open_file_fail);
                    return;
                }
                playerView.renderer.playerHandle = playerHandle;
                player.PlayerClipVideo(playerHandle, videoInfo.type + 1, 0, 0);
                playButton.setSelected(true);
                startPlayback();
            }
        }

        /**
         * The renderer's handle is cleared before the player is destroyed; resetting to 0
         * afterwards makes a second call do nothing.
         */
        public void releasePlayer() {
            // -1 marks a player already released at the end of playback.
            if (playerHandle != 0 && playerHandle != -1) {
                playerView.renderer.playerHandle = 0L;
                player.PlayerDestroyJ(playerHandle);
                playerHandle = 0L;
            }
        }

        /**
         * A selected button means playing, and a pause request counts only when state 2 succeeds.
         * When paused, an unfinished video resumes with state 1, and a finished one is reopened
         * from the start.
         */
        public void togglePlay() {
            if (playButton.isSelected()) {
                pausePosition = player.PlayerGetCurrentTime(playerHandle);
                int play_result = player.PlayerSetPlayState(playerHandle, 2);
                if (play_result < 0) {
                    return;
                }
                playButton.setSelected(false);
            } else {
                int is_over = player.PlayerIsOver(playerHandle);
                if (is_over == 0) {    //未结束
                    Log.i("PlayBackActivity", "未结束继续播放");
                    int play_result = player.PlayerSetPlayState(playerHandle, 1);
                    if (play_result < 0) {
                        return;
                    }
                    playButton.setSelected(true);
                } else {    //已结束
                    Log.i("PlayBackActivity", "重新播放");
                    openPlayer();
                }
            }
        }

        /**
         * A selected volume button means sound on: selected mutes to 0 and deselects, unselected
         * sets 100 and selects.
         */
        public void toggleVolume() {
            boolean isOn = volumeButton.isSelected();
            if (isOn) {
                player.PlayerSetVolume(playerHandle, 0);
            } else {
                player.PlayerSetVolume(playerHandle, 100);
            }
            volumeButton.setSelected(!isOn);
        }

        /**
         * The volume button's state carries over to each newly opened player, so an unselected
         * button starts playback muted. A failed PlayerPlayJ only shows a toast; the total time is
         * still read and the timer still created.
         */
        public void startPlayback() {
            Log.i("PlayBackActivity", "开始播放");
            player.PlayerSetVolume(playerHandle, volumeButton.isSelected() ? 100 : 0); // 设置音量
            openResult = player.PlayerPlayJ(playerHandle, new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int width, int height) {
                    playerView.renderer.setImageSize(width, height);
                }
            });
            if (openResult < 0) {
                ToastUtils.showShort(R.string.play_fail);
            }

            totalTime = player.PlayerGetTotalTime(playerHandle);    //获取总时长
            if (totalTime < 0) {
                Log.e("PlayBackActivity", "总时间获取异常：totalTime = " + totalTime);
            }
            final String totalText = String.format("%s:%s:%s", TimeView.formatHours(
                    totalTime), TimeView.formatMinutes(totalTime), TimeView.formatSeconds(totalTime));
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so this countdown serves as a
            // repeating 500 ms tick; cancel in onPause, onDestroy or at the end of playback stops
            // it.
            timer = new CountDownTimer(Integer.MAX_VALUE, 500) { // 500ms间隔
                @Override
                public void onTick(long millisUntilFinished) {
                    int curTime = player.PlayerGetCurrentTime(playerHandle);
                    Log.i("PlayBackActivity", "play video curTime = " + curTime + " totalTime = " + totalTime);
                    // Rounds up to a whole percent: 30 of 120 gives 25, and 31 of 120 gives 25.83,
                    // which becomes 26. A total of 0 gives an infinite or NaN quotient, which the
                    // int cast at setProgress turns into an int extreme or 0.
                    double percent = Math.ceil((float) curTime / (totalTime + 0.0f)
                            * 100);
                    // If the stop call fails, the tick returns without updating the UI, and the
                    // next tick tries again. On success the timer stops, the player is released
                    // and the handle is set to -1 to mark the end of playback.
                    if (player.PlayerIsOver(playerHandle) != 0) {
                        int stop_result = player.PlayerStopJ(playerHandle);
                        if (stop_result != 0) {
                            return;
                        }
                        cancel();
                        releasePlayer();
                        playerHandle = -1L;
                        playButton.setSelected(false);
                    }
                    // The bar and labels are still updated on the tick that ends playback, using
                    // the time read before the release.
                    seekBar.setProgress((int) percent);
                    curTimeText.setText(String.format("%s:%s:%s", TimeView.formatHours(
                            curTime), TimeView.formatMinutes(curTime), TimeView
                            .formatSeconds(curTime)));
                    totalTimeText.setText(totalText);
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }
    }
}
