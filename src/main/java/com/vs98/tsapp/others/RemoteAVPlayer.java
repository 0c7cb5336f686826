/*
 * Plays back a network device's recording. play creates a native player handle, sets a render
 * callback, and starts a remote replay task that feeds frames into onFrame, while onVideoInfo
 * initialises decoders for the stream's codecs. Frames enter the player's queue only while
 * isPlaying holds; after the queue rejects a video frame, video frames are dropped until a key
 * frame is accepted. The same object also captures microphone audio during a talk and sends it to
 * the current device, and it saves snapshots as database rows. stop clears the shared fields and
 * releases the handle, and play calls stop first, so each object runs at most one replay.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.tsapp.R;
import com.vs98.tsapp.util.AudioUtils;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.db.Pcture;
import com.vs98.tsapp.manager.NetDevManager;
import com.vs98.tsapp.manager.tutk.CppStruct;

import java.util.TimeZone;

public final class RemoteAVPlayer implements NetDevManager.FrameListener, NetDevManager.TalkListener {

    /**
     * 播放控制对象指针
     */
    private long playerHandle = 0;

    /**
     * True after the queue rejected a video frame; while it is set, non-key video frames are
     * discarded.
     */
    private boolean pending;
    /**
     * Set by play. It makes stop take the replay path, and lets onFrame retry when the queue is
     * full.
     */
    private boolean connecting;
    private boolean started;
    public NetDevManager.NetDevice device = null;
    private Object task = null;
    private int recordType = -1;

    private Context context;
    
    /**
     * 音视频播放器单例
     */
    private AVPlaySDK player = AVPlaySDK.getInstance();
    /**
     * 网络设备管理单例
     */
    private NetDevManager manager = NetDevManager.getInstance();

    private GL2JNIView glView;

    public long getPlayerHandle() {
        return playerHandle;
    }

    public RemoteAVPlayer(GL2JNIView view,Context context){
        this.glView = view;
        this.context = context;
    }
    /**
     * Each decoder is initialised only for a non-zero codec id, and only while a player handle is
     * open.
     */
    @Override
    public void onVideoInfo(int videoCodecId, int audioCodecId, int channels, int bps, int sampleRate) {
        if (isOpen()){
            if (videoCodecId != 0){
                player.PlayerVideoInit(getPlayerHandle(),videoCodecId,0);
            }
            if (audioCodecId != 0){
                player.PlayerAudioInit(getPlayerHandle(),audioCodecId,channels,sampleRate,bps);
            }
        }
    }

    /**
     * fileName is a path prefix, and the device id, the current milliseconds and ".jpg" are
     * appended to it. For example, prefix "/p/", id "A1" and time 1000 give "/p/A11000.jpg". An
     * empty prefix only logs an error.
     */
    public void savePicture(String fileName){
        if (fileName.isEmpty()){
            Log.e("RemoteAVPlayer","存储图片路径前缀为空！");
            return;
        }
        if (getDevID() != null && !getDevID().equals("")){
            //未在播放时无法截图
            if (!isPlaying()){
                ToastUtils.showShort(R.string.decode_fail);
            }else {
                Pcture pcture = new Pcture();
                Long time = System.currentTimeMillis();
                fileName = fileName + getDevID() + time +".jpg";
                int ret = player.PlayerCaptureIamge(getPlayerHandle(),fileName);
                // Only a zero result from the capture plays the click sound, shows the toast and
                // stores a Pcture row with the time, path, record type and day number.
                if (ret == 0) {
                    AudioUtils.playResource(context,R.raw.camera_click);
                    ToastUtils.showShort(R.string.has_pic);
                    pcture.time = time;
                    pcture.FilePath = fileName;
                    pcture.type = getRecordType();
                    // The phone's calendar day number since the epoch (the zone's offset added).
                    pcture.date = (int)((time + TimeZone.getDefault().getOffset(time))/1000/24/3600);
                    try {
                        DBHelper.getInstance(context).save(pcture);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onTalkState(boolean started) {
        // Each captured audio buffer is sent to the current device id, which is empty once device
        // is null. Capture runs from the talk's start to its end.
        if (!started) {
            return;
        }
        player.AudioCaptureStartJ(983042, new AVPlaySDK.CBOnAudioCapture() {
            @Override
            public void onData(byte[] data, int size) {
                manager.sendAudioData(getDevID(), data);
            }
        });
    }

    @Override
    public void onTalkEnd() {
        player.AudioCaptureStop();
    }

    /**
     * Type 0 is video and type 1 is audio; every other type is ignored. Video is passed with kind
     * 2 for key frames and 3 otherwise, and audio with kind 1. A result of 0 marks playback as not
     * pending.
     */
    @Override
    public void onFrame(byte[] data, int size, int type, int keyFrame, long timestamp) {
        if (isPlaying()){
            int ret;
            do {
                switch (type){
                    //视频帧
                    case 0:
                        // While pending, non-key video frames are dropped, so decoding resumes at
                        // a key frame.
                        if (isPending() && keyFrame != 1){
                            return;
                        }
                        //播放库解码数据，关键帧类型为2，其余为3
                        ret = player.PlayerInputData(getPlayerHandle(),data,size,timestamp,keyFrame == 1 ? 2 : 3);
                        //播放库缓存队列未满，正常播放状态
                        if (ret == 0){
                            setPending(false);
                            return;
                        //播放库缓存队列已满
                        }else if (connecting && ret == -1){
                            // A full queue (-1) while connecting waits 100 ms and retries the same
                            // frame until it is accepted or the thread is interrupted. Any other
                            // failure marks playback as pending.
                            NetDevManager.sleepMs(100);
                            continue;
                        }else {
                            setPending(true);
                            return;
                        }
                    case 1:
                        //有音频帧的情况
                        do {
                            ret = player.PlayerInputData(getPlayerHandle(),data,size,timestamp,1);
                            //播放库队列已满时稍后重试
                            if (connecting && ret == -1){
                                NetDevManager.sleepMs(100);
                                continue;
                            }else {
                                return;
                            }
                        }while (!Thread.currentThread().isInterrupted());
                    default:
                        return;
                }

            }while (!Thread.currentThread().isInterrupted());

        }
    }

    /**
     * Returns true only when the replay task was created, and in that case device, pending and the
     * renderer's handle are set. A false return leaves the new handle open.
     */
    public boolean play(DevItem item, final CppStruct.STimeDay day, final NetDevManager.PlayResultListener l){
        stop();
        // Set before replayStart and never cleared here, so stop always takes the replay path
        // afterwards.
        connecting = true;
        final NetDevManager.NetDevice dev = manager.getDevice(item);
        // An authentication failure only shows a toast, and playback is still attempted.
        if (dev.isAuthFailed()){
            //登录失败
            ToastUtils.showShort(dev.getDevID() + context.getResources().getString(R.string.login_fail));
        }
        playerHandle = player.PlayerCreate();
        //设置播放模式
        player.PlayerSetPlayMode(getPlayerHandle(),0x01);
        //回调刷新显示，解码出画面尺寸后通知渲染器
        player.PlayerPlayJ(getPlayerHandle(), new AVPlaySDK.CBOnBitmap() {
            @Override
            public void onData(int width, int height) {
                glView.renderer.setImageSize(width,height);
            }
        });
        // Started before the request, since its first frames (the key frame) can come back at once.
        setStarted(true);
        //启动远程回看
        task = manager.replayStart(dev, day, this,l);
        // On failure the created handle stays open and started goes back to false, so isPlaying is
        // false while isOpen is true.
        if (task == null){
            setStarted(false);
            return false;
        }
        // These are assigned only after a task exists, so a failed start leaves device null.
        device = dev;
        pending = false;
        glView.renderer.playerHandle = playerHandle;
        return true;
    }
    /**
     * Returns "" and logs an error when no device is set, which is why callers test for an empty
     * id.
     */
    public String getDevID(){
        String id = "";
        if (device == null){
            Log.e("RemoteAVPlayer","getDevID: empty !");
        }else {
            id = device.getDevID();
        }
        return id;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Dereferences device, so it must be set first. Panoramic devices give 1 when panorama mode is
     * 1 and 0 otherwise; other devices give -1.
     */
    public int getRecordType() {
        if (device.isPanoramic()){
            recordType = device.getPanoramaMode() == 1 ? 1 : 0;
        }else {
            recordType = -1;
        }
        return recordType;
    }

    /**
     * With no device this returns false. A device without audio input reports success only for a
     * mute request. Otherwise the volume is set to 100 or 0, and a zero result counts as success.
     */
    public boolean setVolume(boolean on){
        if (device == null) {
            return false;
        }
        if (!device.supportsAudioIn()) {
            return !on;
        }
        return player.PlayerSetVolume(getPlayerHandle(), on ? 100 : 0) == 0;
    }

    public Object getTask() {
        return task;
    }

    /**
     * playerHandle is 0 whenever no native player exists; play sets it and stop resets it.
     */
    public boolean isOpen(){
        return playerHandle != 0;
    }

    public boolean isPlaying(){
        return isOpen() && started;
    }

    /**
     * The renderer's handle is cleared first, so the renderer no longer holds the handle that is
     * destroyed below.
     */
    public void stop(){
        glView.renderer.playerHandle = 0;
        // connecting picks between stopping the replay task and stopping a live stream on the
        // device.
        if (connecting) {
            device = null;
            if (task != null){
                manager.stopReplay(task);
                task = null;
            }
        }else if (device != null) {
            manager.stopLive(device);
            device = null;
        }
        started = false;
        pending = false;
        if (playerHandle != 0) {
            // The player is stopped before it is destroyed, and then the handle is zeroed so that
            // isOpen turns false.
            player.PlayerStopJ(playerHandle);
            player.PlayerDestroyJ(playerHandle);
            playerHandle = 0;
        }
        // The renderer reloads after its handle has already been cleared.
        glView.renderer.requestReload();
    }

    public boolean isPending() {
        return pending;
    }


}
