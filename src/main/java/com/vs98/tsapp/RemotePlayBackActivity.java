/*
 * Plays back a remote device's recorded video for one selected day and shows it on a scrollable
 * 24-hour timeline. Picking a device or date posts message 2, which resets playback and starts a
 * record search through NetDevManager. onRecordList collects events, and onEnd turns them into
 * TimeDistance segments relative to baseTime. Message 1 then draws the segment bars and starts
 * playback. progressRunnable polls the player every second and moves the timeline. Dragging the
 * timeline sets currentTime, and a seek happens once scrolling settles. All UI work is funnelled
 * through the main-thread handler, and glView's tag holds the play state: 0 stopped, 1 playing, 2
 * paused.
 */
package com.vs98.tsapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.bizs.calendars.DPCManager;
import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.tsapp.adapter.RemoteDevAdapter;
import com.vs98.tsapp.bean.TimeDistance;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;
import com.vs98.tsapp.others.ObservableScrollView;
import com.vs98.tsapp.others.RemoteAVPlayer;
import com.vs98.tsapp.others.TimeView;
import com.vs98.tsapp.util.AppUtils;
import com.vs98.tsapp.util.DividerDecoration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own listener for device status, play results, record search results and timeline
 * scrolling, so every callback works on the same fields.
 */
public class RemotePlayBackActivity extends TsclientBaseActivity implements View.OnClickListener, NetDevManager.StatusListener,
        NetDevManager.PlayResultListener, NetDevManager.RecordSearchListener, ObservableScrollView.ScrollViewListener {

    private static final String TAG = "RemotePlayBackActivity";

    /**
     * Parses and formats dateView text when stepping a day back or forward; the stepped date is
     * written back in this pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd");
    PopupWindow popupWindow;

    /**
     * Playback position in milliseconds, on the same scale as TimeDistance seconds times 1000, so
     * 0 is baseTime; set from segment starts, timeline scrolling and seeks.
     */
    private long currentTime;
    /**
     * Segments in seconds relative to baseTime, in the order the device reported them;
     * findTimeDistanceIndex and drawRecordCover assume ascending, non-overlapping order.
     */
    private List<TimeDistance> timeDistances;
    private RelativeLayout glContainer;
    private ObservableScrollView scrollView;
    private TimeView timeView;
    private RelativeLayout timeViewContainer, timeViewWrapper;

    /**
     * Raw search results, filled batch by batch in onRecordList and turned into timeDistances only
     * in onEnd; cleared by resetPlayback(false) before each search.
     */
    private List<CppStruct.SAvEvent> avEvents;

    private RemoteAVPlayer player;
    private GL2JNIView glView;
    private TextView devNameView, curTimeView;

    private TextView beforeDayView, futureDayView, dateView;

    private ImageView playButton;

    private LinearLayout funBar;
    private CheckBox voiceCheckBox;
    /**
     * Day being browsed, with a 1-based month; seekTo, seekToCurrentTime and searchFile copy it
     * into STimeDay values.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private DevItem currentDev;
    /**
     * Scroll position from the previous check of message 4; two equal samples 100 ms apart mean
     * the fling has stopped.
     */
    private int lastScrollX;


    private int currentIndex;//时间段集合中当前正在播放的下标
    private LinearLayout recordLayout;
    /**
     * Main-thread dispatcher for work posted from callbacks and the UI: 1 draws the segments, 2
     * starts a search for currentDev, 3 shows progress (arg2 = seconds from baseTime), 4 polls for
     * the end of a scroll, 5 ends playback, 6 retries the device popup, 7 reports a network error,
     * and 8 reports that no records were found.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    drawRecordCover();
                    break;
                case 2:
                    devNameView.setText(String.format("%s", currentDev.getDevName()));
                    searchFile(currentDev);
                    break;
                case 3:
                    // Worked example: time 3725 gives hour 1, minute (3725 % 3600) / 60 = 2 and
                    // second 5, shown as 01:02:05.
                    int time = msg.arg2;

                    byte hour = getHour(time);
                    byte minute = getMinute(time);
                    byte second = getSecond(time);
                    //如果是程序引起的滑动就不屏蔽
                    if (!isTouching) {
                        //根据播放的时间换算成scrollView中横坐标值移动进度条位置
                        scrollView.scrollTo(timeView.toColumnIndex(time, true) + timeView.getSpace(), 0);
                    }
                    // While the user drags, onScrollChanged owns the label, so progress updates
                    // must not overwrite it.
                    if (!isTouching)
                        updateTimeLabel(hour, minute, second);

                    break;
                case 4://横向滑动停止的时候执行
                    HorizontalScrollView view = (HorizontalScrollView) msg.obj;
                    // An unchanged scroll X since the last check means the scroll has settled, so
                    // the chosen time can be applied.
                    if (lastScrollX == view.getScrollX()) {
                        isTouching = false;
                        int index = findTimeDistanceIndex(currentTime);
                        // A position before the first segment or after the last one stops the
                        // player but keeps the segment list and bars.
                        if (index == -1) {
                            resetPlayback(true);
                            return;
                        }
                        // A position in a gap snaps forward to the next segment. With segments
                        // [100,200) and [300,400) seconds, 250000 ms maps to index 1 and becomes
                        // 300000 ms.
                        currentTime = (timeDistances.get(index).startTime * 1000) > currentTime
                                ? timeDistances.get(index).startTime * 1000
                                : currentTime;
                        seekTo(currentTime);
                        resumePlayback();
                    } else {
                        // Still moving, so check again in 100 ms against this new position.
                        handler.sendMessageDelayed(handler.obtainMessage(4, view), 100);
                        lastScrollX = view.getScrollX();
                    }
                    break;
                case 5://播放结束后重置播放器
                    resetPlayback(true);
                    break;

                case 6 :
                    showDevPopup(getTitleView());
                    break;

                case 7:
                    ToastUtils.showShort(R.string.network_error);
                    resetPlayback(true);
                    break;

                case 8:
                    ToastUtils.showShort(R.string.no_remote_recod);
                    break;
            }
        }
    };
    private DatePicker datePicker;
    /**
     * isTouching is set on ACTION_DOWN and cleared only when message 4 sees the scroll settle.
     * isPlaybackReady is set by onResult(1) and cleared by resetPlayback; progressRunnable checks
     * for end of playback only while it is true.
     */
    private boolean isTouching, isPlaybackReady;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_playback;
    }

    /**
     * Result of the play request made in startPlayback. Failure work is posted with runOnUiThread
     * so the toast and reset run on the main thread whatever thread calls this.
     */
    @Override
    public void onResult(int result) {
        if (result == 1) {
            isPlaybackReady = true;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShort(R.string.network_error);
                    resetPlayback(true);
                }
            });
        }
    }

    /**
     * When true, onResume reopens the device popup after 50 ms and clears the flag.
     */
    private boolean needsRefresh = false;

    /**
     * Builds a local-time calendar (month converted to 0-based) and adds timeZoneOffset seconds.
     * The calendar's current milliseconds are left in place, but dividing by 1000 drops them.
     */
    public static long toEpochSeconds(int year, int month, int day, int hour, int minute, int second, int timeZoneOffset) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis() / 1000
                + timeZoneOffset;
    }

    /**
     * Same conversion as the overload above, taking the fields from an STimeDay.
     */
    public static long toEpochSeconds(CppStruct.STimeDay time, int timeZoneOffset) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(time.year, time.month - 1, time.day, time.hour, time.minute, time.second);
        return calendar.getTimeInMillis() / 1000
                + timeZoneOffset;
    }

    private void updateTimeLabel(int hour, int minute, int second) {
        if (curTimeView != null)
            curTimeView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
    }

    // 请求指定时间录像
    private void seekTo(long currentTime) {


        // With an open replay task, the stream is moved in place; with no task, a new play request
        // is made instead.
        if (player.getTask() != null) {
            // Millisecond position becomes seconds of the day and is split into hour, minute and
            // second on the selected date.
            int seekTimeSec = (int) (currentTime / 1000);
            CppStruct.STimeDay seekTime = new CppStruct.STimeDay();
            seekTime.year = (short) selectedYear;
            seekTime.month = (byte) selectedMonth;
            seekTime.day = (byte) selectedDay;
            seekTime.hour = getHour(seekTimeSec);
            seekTime.minute = getMinute(seekTimeSec);
            seekTime.second = getSecond(seekTimeSec);

            // Keeps the timeline in step with the seek target; getSpace is the left padding before
            // column 0.
            scrollView.scrollTo(timeView.toColumnIndex(seekTimeSec, true) + timeView.getSpace(), 0);
            Log.i(TAG, "下一段或者本段seek的时间: " + formatTime(seekTime));
            // After a successful seek, stale decoded frames are cleared and progress polling
            // pauses for 3 s so the old position does not pull the timeline back.
            if (NetDevManager.getInstance().replaySeek(player.getTask(), seekTime, toEpochSeconds(seekTime.year, seekTime.month, seekTime.day, seekTime.hour, seekTime.minute, seekTime.second, getTimezoneOffset()))) {
                AVPlaySDK.getInstance().PlayerClearBuffer(player.getPlayerHandle());
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 3000);
            } else {
                Log.i(TAG, "seekRemotTime: fail");
            }
            return;
        }
        // Uses the currentTime field rather than the argument to start a fresh playback.
        seekToCurrentTime();
    }


    /**
     * Shows a full-screen popup listing the stored devices, plus a date row that starts with
     * dateView's text. Picking a device copies that date into the selected fields and posts
     * message 2. The selected fields are set to today at the end, and a later pick overwrites
     * them.
     */
    private void showDevPopup(View v) {
        View view = getLayoutInflater().inflate(R.layout.activity_remote_play_back, null);
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(view, w, h);
        popupWindow.setOutsideTouchable(true);//点击外部就能dismiss
        // Outside-touch dismissal on PopupWindow also needs a background drawable to be set.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        TextView endTimeView = (TextView) view.findViewById(R.id.endTime);
        RelativeLayout relEnd = (RelativeLayout) view.findViewById(R.id.Rel_endTime);
        endTimeView.setText(dateView.getText().toString());
        RecyclerView devList = (RecyclerView) view.findViewById(R.id.dev_list);
        relEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(endTimeView, false);
            }
        });
        // showAtLocation can throw when the activity's window is not ready yet. Message 6 calls
        // this method again after 100 ms, and removeMessages stops retries from piling up.
        if (!popupWindow.isShowing()) {
            try {
                popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
            } catch (Exception e) {
                // 显示失败时稍后重试
                handler.removeMessages(6);
                handler.sendEmptyMessageDelayed(6, 100);
                return;
            }
        }
        view.findViewById(R.id.pop_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing())
                    popupWindow.dismiss();
            }
        });

        DbUtils dbUtils = DBHelper.getInstance(RemotePlayBackActivity.this);
        List<DevItem> devItems = null;
        try {
            // On a database error devItems stays null and is still handed to the adapter.
            devItems = dbUtils.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        RemoteDevAdapter adapter = new RemoteDevAdapter(devItems, new RemoteDevAdapter.OnDevClickListener() {
            @Override
            public void onDevClick(DevItem devItem) {
                // The popup date text must be "y-M-d"; each part is parsed to int, so "2020-03-07"
                // gives 2020, 3 and 7.
                String time = endTimeView.getText().toString().trim();
                String[] dateParts = time.split("-");
                selectedYear = Integer.parseInt(dateParts[0]);
                selectedMonth = Integer.parseInt(dateParts[1]);
                selectedDay = Integer.parseInt(dateParts[2]);

                dateView.setText(endTimeView.getText().toString());
                currentDev = devItem;
                handler.sendEmptyMessage(2);
                popupWindow.dismiss();
            }
        });
        devList.setLayoutManager(new LinearLayoutManager(this));
        devList.addItemDecoration(new DividerDecoration(this, 1));
        devList.setAdapter(adapter);


        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DATE);
    }

    /**
     * textView must hold a "y-M-d" date. The month and day are reparsed to drop leading zeros, so
     * "2020-03-07" becomes "2020-3-7". With searchOnPick, a pick also starts a search for the new
     * day.
     */
    private void showDatePicker(TextView textView, boolean searchOnPick) {
        if (textView == null)
            return;
        String[] dateParts = textView.getText().toString().split("-");
        dateParts[1] = Integer.valueOf(dateParts[1]) + "";
        dateParts[2] = Integer.valueOf(dateParts[2]) + "";
        String date = dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2];
        List<String> list = new ArrayList<>();
        list.add(date);
        // Marks the date already in the field so the picker draws a decor background on that day.
        DPCManager.getInstance().setDecorBG(list);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();

        dialog.show();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.valueOf(dateParts[0]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[2]));
        datePicker = new DatePicker(this);
        datePicker.setFestivalDisplay(false);
        datePicker.setTodayDisplay(true);
        // The decor draws a filled red circle, one third of the cell width in radius, behind the
        // marked day.
        datePicker.setDPDecor(new DPDecor() {
            @Override
            public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
                paint.setColor(Color.RED); // 圆圈的背景色
                paint.setAntiAlias(true); // 抗锯齿
                paint.setStyle(Paint.Style.FILL);  //充满
                float r = rect.width() / 3.0F;
                canvas.drawCircle(rect.centerX(), rect.centerY(), r, paint);
            }
        });

        // Opens the picker on the month of the current field value.
        datePicker.setDate(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]));
        datePicker.setMode(DPMode.SINGLE);
        datePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                // Only the main date label starts a search on pick; the popup's date row just
                // stores the text for use when a device is picked.
                if (searchOnPick) {
                    String[] strings = date.split("-");
                    selectedYear = Integer.parseInt(strings[0]);
                    selectedMonth = Integer.parseInt(strings[1]);
                    selectedDay = Integer.parseInt(strings[2]);
                    handler.sendEmptyMessage(2);
                }
                textView.setText(date);
                dialog.dismiss();
            }
        });

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(com.blankj.utilcode.util.SizeUtils.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The picker is set as the dialog content, 300 dp wide and as tall as it needs.
        dialog.getWindow().setContentView(datePicker, layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);

    }

    /**
     * Starts a new search for one day. Results come back on onRecordList and onEnd, which use the
     * baseTime set here.
     */
    private void searchFile(DevItem device) {
        // false also clears old events, segments, the current index and drawn bars, so results
        // from different days never mix.
        resetPlayback(false);
        CppStruct.STimeDay beginTime = new CppStruct.STimeDay();

        beginTime.year = (short) selectedYear;
        beginTime.month = (byte) selectedMonth;
        beginTime.day = (byte) selectedDay;
        // Midnight of the selected day on the toEpochSeconds scale; every segment and player time
        // is measured from this value.
        baseTime = toEpochSeconds(beginTime.year, beginTime.month, beginTime.day, 0, 0, 0, getTimezoneOffset());
        Log.e(TAG, "searchFile: " +
                beginTime.year + "-" +
                beginTime.month + "-" +
                beginTime.day);
        NetDevManager.NetDevice netDevice = NetDevManager.getInstance().addDevice(device);
        // A refused request only shows a retry toast; the lists stay empty.
        if (!NetDevManager.getInstance().searchRecordFile(netDevice, beginTime, this)) {
            ToastUtils.showShort(R.string.retry_seach_file);
        }
    }

    /**
     * Lays out the video area and the timeline. Both layouts show the timeline wrapper. Fullscreen
     * hides the title and function bar and fills the height; otherwise the video sits 50 dp down
     * and is 280 dp tall.
     */
    private void setFullscreenLayout(boolean isFullscreen) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams timeViewLayoutParams = new RelativeLayout.LayoutParams(
                timeView.getTimeViewWidth(),
                RelativeLayout.LayoutParams.MATCH_PARENT);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        if (isFullscreen) {
            getTitleBarView().setVisibility(View.GONE);
            funBar.setVisibility(View.GONE);
            layoutParams.setMargins(0, 0, 0, 0);
            timeViewWrapper.setVisibility(View.VISIBLE);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            getTitleBarView().setVisibility(View.VISIBLE);
            funBar.setVisibility(View.VISIBLE);
            layoutParams.setMargins(0, com.blankj.utilcode.util.SizeUtils.dp2px(50), 0, 0);
            layoutParams.height = com.blankj.utilcode.util.SizeUtils.dp2px(280);
            timeViewWrapper.setVisibility(View.VISIBLE);
        }
        // Half-screen margins on both sides let the first and last timeline columns scroll to the
        // screen centre. On a 1080 px screen each margin is 540 px.
        timeViewLayoutParams.setMargins(metrics.widthPixels / 2, 0, metrics.widthPixels / 2, 0);
        timeView.setLayoutParams(timeViewLayoutParams);
        glContainer.setLayoutParams(layoutParams);
    }

    // 根据当前时间，取索引下标
    private int findTimeDistanceIndex(long currentTime_ms) {
        if (timeDistances == null || timeDistances.size() == 0
                || currentTime_ms <= 0)
            return -1;
        long currentTime_s = currentTime_ms / 1000;
        if (currentTime_s < timeDistances.get(0).startTime
                || currentTime_s > timeDistances.get(timeDistances.size() - 1).endTime)
            return -1;

        for (int i = 0; i < timeDistances.size(); ++i) {
            if (currentTime_s >= timeDistances.get(i).startTime
                    && currentTime_s < timeDistances.get(i).endTime)
                return i;
            if (i != timeDistances.size() - 1 && currentTime_s >= timeDistances.get(i).endTime
                    && currentTime_s < timeDistances.get(i + 1).startTime)
                return i + 1;
        }

        return -1;
    }


    /**
     * Logging helper; a null time prints "Null".
     */
    private String formatTime(CppStruct.STimeDay time) {
        return time == null
                ? "Null"
                : String.format("%d-%02d-%02d %02d:%02d:%02d",
                time.year,
                time.month,
                time.day,
                time.hour,
                time.minute,
                time.second);
    }

    /**
     * Stores the day and shows it zero-padded, so (2020, 3, 7) displays "2020-03-07", which
     * dateFormat can parse back.
     */
    private void setDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        dateView.setText(String.format("%d-%02d-%02d",
                selectedYear,
                selectedMonth,
                selectedDay));
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit and leaves all other window flags as they are.
     */
    private void setFullscreenFlag(boolean isFullscreen) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isFullscreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(params);
    }

    // 根据秒数计算小时
    private byte getHour(long second) {
        return (byte) (second / 3600);
    }

    /**
     * Tag 1 means playing and tag 2 means paused; onPlayClicked and resumePlayback branch on these
     * values.
     */
    private void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            glView.setTag(1);
            playButton.setImageResource(R.drawable.pause);
        } else {
            glView.setTag(2);
            playButton.setImageResource(R.drawable.play);
        }
    }

    private byte getMinute(long second) {
        return (byte) ((second % 3600) / 60);
    }

    /**
     * With isEnd true only the player is stopped, so the same day can be replayed without a new
     * search. With false, the search results and bars are cleared too. Both leave tag 0, audio off
     * and the voice box unchecked.
     */
    private void resetPlayback(boolean isEnd) {
        if (!isEnd) {
            avEvents.clear();
            timeDistances.clear();
            currentIndex = 0;
            recordLayout.removeAllViews();
        }
        player.stop();
        glView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.play);
        glView.setTag(0);
        player.setVolume(false);
        voiceCheckBox.setChecked(false);
        isPlaybackReady = false;
    }

    private byte getSecond(long second) {
        return (byte) (second % 60);
    }

    /**
     * Given a valid index, plays from the start of that segment through seekToCurrentTime, which
     * makes a new play request.
     */
    private void selectRecord(int index) {
        if (currentIndex == timeDistances.size() - 1)
            currentIndex = 0;
        currentIndex = index < 0 ? currentIndex++ : index;//传入负数表示播放当前总数据的当前播放的下标
        if (!timeDistances.isEmpty()) {
            currentTime = timeDistances.get(currentIndex).startTime * 1000;
            seekToCurrentTime();
        }
    }

    /**
     * Millisecond offset to "HH:mm:ss", e.g. 3725000 gives "01:02:05"; negative input gives an
     * empty string.
     */
    private String formatElapsed(long time_ms) {
        long time_s = time_ms / 1000;
        if (time_s < 0)
            return "";

        byte hour = getHour(time_s);
        byte minute = getMinute(time_s);
        byte second = getSecond(time_s);
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }


    /**
     * Draws one translucent bar per segment into recordLayout, a horizontal LinearLayout, so each
     * bar's left margin is measured from where the previous bar ended (recordLength, in pixels).
     * Then starts playback at the start of the current segment.
     */
    private void drawRecordCover() {
        long tmp = 0;
        long recordLength = 0;
        recordLayout.removeAllViews();
        for (int i = 0; i < timeDistances.size(); ++i) {
            TimeDistance timeInfo = timeDistances.get(i);

            long currentTime = timeInfo.startTime;
            // A segment starting less than getStepMinutes after the previous end is pulled back to
            // that end, so tiny gaps merge. For the first segment tmp is 0.
            currentTime = currentTime - tmp < timeView.getStepMinutes()  //如果当前录像的开始时间超出精度时间
                    ? tmp : currentTime;
            int diff = timeView.toColumnIndex(currentTime - tmp, true);//取出片段之间的前部空白长度
            int offsetX = timeView.toColumnIndex(currentTime, true) + timeView.getSpace();//偏移量 = 数据之间的空白 + 录像空白
            View view = new View(this);
            // The length uses the adjusted start, so a merged gap is covered by the bar.
            long len = timeInfo.endTime - currentTime;//当前录像开始域结束时间段的间隔时间，录像长度
            int length = timeView.toColumnIndex(len, false);//取出当前片段每一段录像时间长度
            tmp = timeInfo.endTime;
            diff = (int) (offsetX - recordLength);//margin 值可以为负, 和tmp开始长度比较， 等于0表示在当前位置
            Log.i(TAG, String.format("DrawRecordCoverView: index:%d, last:%d, margin:%d, abs pos:%d", i, recordLength, diff, offsetX));
            // Overlapping pixels are trimmed. With recordLength 500, offsetX 480 and length 100,
            // the margin would be -20, so the length becomes 80, the margin 0, and recordLength
            // 580.
            if (diff < 0) {
                length += diff;
                diff = 0;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(length, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(diff, 0, 0, 0);
            view.setLayoutParams(layoutParams);
            view.setBackgroundColor(Color.parseColor("#AAeb9727"));
            //加入上一段录像的长度 = margin + 录像长度
            recordLayout.addView(view);
            recordLength = recordLength + (diff + length);
            Log.i(TAG, String.format("DrawRecordCoverView: margin:%d, 录像长度:%dsec,画面长度:%d, bt:%d, ed:%d", diff, len, length, timeInfo.startTime, timeInfo.endTime));
        }

        if (!timeDistances.isEmpty()) {
            currentTime = timeDistances.get(currentIndex).startTime * 1000;
        }
        // Runs even with no segments and then plays from the current currentTime.
        seekToCurrentTime();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void attachTimeView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams timeViewParams = new RelativeLayout.LayoutParams(timeView.getTimeViewWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        timeViewParams.setMargins(metrics.widthPixels / 2, 0, metrics.widthPixels / 2, 0);
        timeViewParams.addRule(RelativeLayout.LEFT_OF);

        recordLayout.setLayoutParams(timeViewParams);

        timeViewContainer.addView(recordLayout);
    }

    /**
     * Stopped (tag 0): plays from the segment at or after currentTime, or falls back to seekTo
     * when the time is outside every segment. Playing (tag 1): pauses the remote replay and the
     * local player. Otherwise it resumes.
     */
    private void onPlayClicked() {

        if ((int) glView.getTag() == 0) {
            int index = findTimeDistanceIndex(currentTime);
            if (index != -1) {
                selectRecord(index);
            } else {
                seekTo(currentTime);
            }
        } else if ((int) glView.getTag() == 1) {
            if (NetDevManager.getInstance().replayPause(player.getTask(), true)) {
                if (AVPlaySDK.getInstance().PlayerSetPlayState(player.getPlayerHandle(), 2) < 0) {
                    Log.i(TAG, "PlayerSetPlayState fail !");
                }
                // The button changes only when the remote pause succeeded; a failed local state
                // change is only logged.
                updatePlayButton(false);
            }
        } else {
            resumePlayback();
        }
    }

    /**
     * Has an effect only when paused. It resumes the remote replay, then sets local player state
     * 1, and marks the button as playing.
     */
    private void resumePlayback() {
        if ((int) glView.getTag() == 2) {
            if (NetDevManager.getInstance().replayPause(player.getTask(), false)) {
                if (AVPlaySDK.getInstance().PlayerSetPlayState(player.getPlayerHandle(), 1) < 0) {
                    Log.i(TAG, "PlayerSetPlayState fail !");
                }
                updatePlayButton(true);
            }
        }
    }

    /**
     * Starts a fresh stream at currentTime on the selected day and moves the timeline there first,
     * so progress updates begin from the right place.
     */
    private void seekToCurrentTime() {
        int currentSecond = (int) (currentTime / 1000);
        CppStruct.STimeDay seekTime = new CppStruct.STimeDay();
        seekTime.year = (short) selectedYear;
        seekTime.month = (byte) selectedMonth;
        seekTime.day = (byte) selectedDay;
        seekTime.hour = getHour(currentSecond);
        seekTime.minute = getMinute(currentSecond);
        seekTime.second = getSecond(currentSecond);

        scrollView.scrollTo(timeView.toColumnIndex(currentSecond, true) + timeView.getSpace(), 0);
        Log.i(TAG, "第一段开始的时间: " + formatTime(seekTime));
        startPlayback(seekTime);
    }

    /**
     * Standard offset in seconds without daylight saving, e.g. 28800 for UTC+8; it is added by
     * both toEpochSeconds calls.
     */
    private static int getTimezoneOffset() {
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        return tz.getRawOffset() / 1000;
    }

    /**
     * Clears any pending progress poll first so only one polling chain runs. It returns without
     * playing if there is no device or view, or no network. The outcome of the request also
     * arrives later through onResult.
     */
    public void startPlayback(CppStruct.STimeDay beginTime) {
        handler.removeCallbacks(progressRunnable);
        if (currentDev == null || glView == null) {
            Log.i(TAG, "attachData: receiveBean or glview is empty!");
            return;
        }
        if (!com.blankj.utilcode.util.NetworkUtils.isConnected()) {
            ToastUtils.showShort(R.string.no_network);
            return;
        }

        player.setVolume(voiceCheckBox.isChecked());
        // Audio follows the voice box; a refused request keeps the video hidden and leaves the tag
        // unchanged.
        if (!player.play(currentDev, beginTime, this)) {
            Log.e(TAG, "请求视频失败");
            glView.setVisibility(View.GONE);
            return;
        }

        glView.setVisibility(View.VISIBLE);
        // Tag 1 and the pause icon mark the playing state; polling starts immediately.
        glView.setTag(1);
        playButton.setImageResource(R.drawable.pause);
        handler.postDelayed(progressRunnable, 0);
        Log.i(TAG, "请求视频成功，请等待...");
    }

    /**
     * Runs every second on the handler. Once playback is ready, end of stream sends message 5 and
     * stops the chain. Otherwise the player's current time minus baseTime becomes the seconds
     * offset for message 3.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (isPlaybackReady) {
                if (AVPlaySDK.getInstance().PlayerIsOver(player.getPlayerHandle()) == 1) {
                    handler.removeCallbacks(progressRunnable);
                    handler.sendEmptyMessage(5);
                    return;
                }
            }

            int ret = AVPlaySDK.getInstance().PlayerGetCurrentTime(player.getPlayerHandle());
            if (ret > 0) {
                // Expects the player time on the same scale as baseTime, so the difference matches
                // TimeDistance values; a value of 0 or less is only logged and polling continues.
                int t = (int) (ret - baseTime);
                Message msg = handler.obtainMessage();
                msg.what = 3;
                msg.arg2 = t;
                handler.sendMessage(msg);
            } else {
                Log.i(TAG, "run: PlayerGetCurrentTime is incorrect");
            }

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Seconds value for midnight of the selected day, set in searchFile; onEnd and
     * progressRunnable subtract it to get times within the day.
     */
    long baseTime;

    /**
     * Stops the stream and the polling and removes this activity from NetDevManager's listeners so
     * no callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stop();
        handler.removeCallbacks(progressRunnable);
        NetDevManager.getInstance().removeListeners(this);
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

        if (x > timeView.getSpace() && x < timeView.getTimeViewWidth() - timeView.getSpace()) {
            this.currentTime = timeView.xToMinute(x) * 1000;
            curTimeView.setText(formatElapsed(currentTime));
        } else {
            curTimeView.setText("00:00:00");
        }
    }

    /**
     * Errors are ignored unless they concern the device being played. Message 7 moves the toast
     * and reset onto the main thread.
     */
    @Override
    public void onError(String sourceId, String errMsg, int errno) {
        if (currentDev != null && currentDev.getDevID().equals(sourceId))
            handler.sendEmptyMessage(7);
    }

    @Override
    public void onLoginResult(String sourceId, boolean success) {

    }

    /**
     * Called once per batch during a search; batches are appended to avEvents until onEnd.
     */
    @Override
    public void onRecordList(ArrayList<CppStruct.SAvEvent> list) {
        {
            Log.i(TAG, "onFetch: " + list.size());
            if (!avEvents.contains(list))
                avEvents.addAll(list);
        }
    }

    /**
     * Search finished. With no events, message 8 shows a toast. Otherwise segments are rebuilt
     * from every event relative to baseTime. An event from 01:00:00 to 01:30:00 on the selected
     * day gives 3600 to 5400, because the same offset is added to both sides.
     */
    @Override
    public void onEnd() {
        if (avEvents.size() == 0) {
            handler.sendEmptyMessage(8);
        } else {
            timeDistances.clear();
            for (int i = 0; i < avEvents.size(); i++) {
                TimeDistance distance = new TimeDistance();
                Log.i(TAG, "onEnd: " + i + "开始时间 --> " + formatTime(avEvents.get(i).stBeginTime));
                Log.i(TAG, "onEnd: " + i + "结束时间 --> " + formatTime(avEvents.get(i).stEndTime));
                Log.i(TAG, "onEnd: ---------------------------------------");
                distance.startTime = toEpochSeconds(avEvents.get(i).stBeginTime, getTimezoneOffset()) - baseTime;
                distance.endTime = toEpochSeconds(avEvents.get(i).stEndTime, getTimezoneOffset()) - baseTime;
                timeDistances.add(distance);
            }
            // Drawing and the first playback happen on the main thread through message 1.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void initViews() {
        super.setTitle(R.string.remote_playback);
        super.setRightImageResource(R.drawable.add_dev_m);
        super.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevPopup(getTitleView());
            }
        });

        super.getLeftImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    player.stop();
                    ScreenUtils.setPortrait(RemotePlayBackActivity.this);
                    finish();
                }
            }
        });
    }

    @Override
    public void initListeners() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findView(R.id.add_play_back_dev).setOnClickListener(this);
        findView(R.id.remote_to_capture).setOnClickListener(this);

        playButton = (ImageView) findView(R.id.remote_to_play);
        voiceCheckBox = (CheckBox) findView(R.id.remote_play_voice);
        devNameView = (TextView) findView(R.id.remote_dev_name);
        beforeDayView = (TextView) findView(R.id.befor_day);
        futureDayView = (TextView) findView(R.id.future_day);
        playButton.setOnClickListener(this);
        futureDayView.setOnClickListener(this);
        beforeDayView.setOnClickListener(this);
        voiceCheckBox.setOnClickListener(this);
        glContainer = (RelativeLayout) findView(R.id.Glview_container);
        timeViewContainer = (RelativeLayout) findView(R.id.timeViewCont);
        scrollView = (ObservableScrollView) findView(R.id.horizontalScrollView);
        curTimeView = (TextView) findView(R.id.curTime);
        dateView = (TextView) findView(R.id.curDate);
        dateView.setOnClickListener(this);
        funBar = (LinearLayout) findView(R.id.remote_play_fun_bar);
        timeViewWrapper = (RelativeLayout) findView(R.id.timeViewcontainer);

        glView = (GL2JNIView) findViewById(R.id.glview);
        glView.setTag(0);
        glView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        glView.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, com.blankj.utilcode.util.SizeUtils.dp2px(280));
        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, com.blankj.utilcode.util.SizeUtils.dp2px(50), 0, 0);
        glContainer.setLayoutParams(layoutParams);
        glContainer.setBackgroundColor(Color.BLACK);


        recordLayout = new LinearLayout(this);
        timeView = new TimeView(this);
        setFullscreenLayout(true);
        timeViewContainer.addView(timeView);
        scrollView.setScrollViewListener(this);
        attachTimeView();
        String remoteDevID = getIntent().getStringExtra("remoteDevID");
        // When launched with a remoteDevID extra, looks up that device and posts message 2 so a
        // search starts without opening the popup.
        if (remoteDevID != null && !(remoteDevID.isEmpty())) {
            Date date = new Date();
            selectedYear = date.getYear();
            selectedMonth = date.getMonth();
            selectedDay = date.getDay();
            currentDev = NetDevManager.getInstance().getDevice(remoteDevID);
            handler.sendEmptyMessage(2);
        }
        setFullscreenLayout(true);
        setFullscreenFlag(true);
    }

    /**
     * Creates the result lists, registers for device status, builds the player on glView and shows
     * today's date.
     */
    @Override
    public void initData() {
        avEvents = new ArrayList<>();
        timeDistances = new ArrayList<>();

        NetDevManager.getInstance().setStatusListener(this);
        glView.renderer.setModeFromIndex(-1);

        player = new RemoteAVPlayer(glView, this);
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));

        // ACTION_UP starts the 100 ms settle polling of message 4. Returning false lets the scroll
        // view still handle the gesture itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        handler.sendMessageDelayed(handler.obtainMessage(4, v), 100);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        break;
                }
                return false;
            }
        });


    }

    /**
     * Forces portrait and closes without stopping the player here.
     */
    public void imgBack(View view) {
        ScreenUtils.setPortrait(RemotePlayBackActivity.this);
        finish();
    }

    /**
     * Routes clicks. Both day buttons share one branch, with a signed day count as a string in the
     * view's tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tsclient_right_img:
            case R.id.add_play_back_dev:
                showDevPopup(getTitleBarView());
                break;
            case R.id.remote_play_voice:
                // Turning sound on can fail in the player; the box is unchecked again so it
                // reflects the real state.
                if (voiceCheckBox.isChecked()) {
                    if (!player.setVolume(true)) {
                        voiceCheckBox.setChecked(false);
                    }
                } else {
                    player.setVolume(false);
                }
                break;
            case R.id.remote_to_capture:
                player.savePicture(AppUtils.getMediaDir(AppUtils.MediaType.VS98_MEDIA_PICTURE));
                break;
            case R.id.befor_day:
            case R.id.future_day:
                Calendar instance = Calendar.getInstance();
                Date date = null;
                try {
                    date = dateFormat.parse(dateView.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                instance.setTime(date);
                // Tag "-1" gives -86400000 ms, so 2020-03-01 becomes 2020-02-29; the result is
                // shown in dateFormat and searched through message 2.
                long timeInterval = Integer.valueOf((String) v.getTag()) * 24 * 60 * 60 * 1000L;
                instance.setTimeInMillis(instance.getTimeInMillis() + timeInterval);
                selectedYear = instance.get(Calendar.YEAR);
                selectedMonth = instance.get(Calendar.MONTH) + 1;
                selectedDay = instance.get(Calendar.DATE);
                dateView.setText(dateFormat.format(instance.getTime()));
                handler.sendEmptyMessage(2);
                break;
            case R.id.curDate:
                showDatePicker(dateView, true);
                break;
            case R.id.remote_to_play:
                onPlayClicked();
                break;
            case R.id.tsclient_left_img:
                player.stop();
                handler.removeCallbacks(progressRunnable);
                finish();
                break;
        }
    }

    /**
     * Returns true for every key, so no key reaches the default handling. Back closes the popup if
     * one is showing; otherwise it stops the stream and finishes in portrait.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的如果是BACK
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                player.stop();
                ScreenUtils.setPortrait(RemotePlayBackActivity.this);
                finish();
            }
        }
        return true;
    }


    @Override
    protected void onResume() {
        if (needsRefresh) {
            handler.sendEmptyMessageDelayed(6, 50);
            needsRefresh = false;
        }
        super.onResume();
    }
}
