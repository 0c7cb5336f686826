// Stand-in for the maker's native player (decoder, renderer and recorder, a JNI library that is
// not in the tree). It takes the frames it is given and reports each decoded video frame, at a
// fixed video size, through CBOnBitmap; it records the frames it gets to a file and plays such a
// file back; a capture is a plain JPEG of the video size; the microphone is read through
// AudioRecord and handed on as G.711A. The GL and fisheye calls do nothing.
package com.vs98.PlaySDK;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVPlaySDK {

    public interface CBOnBitmap {
        void onData(int width, int height);
    }

    public interface CBOnAudioCapture {
        void onData(byte[] data, int size);
    }

    public static final int VIDEO_WIDTH = 640;
    public static final int VIDEO_HEIGHT = 360;
    /** Frames a paused player holds before it reports its buffer full. */
    static final int BUFFER_FRAMES = 200;
    static final int ERR_BUFFER_FULL = -11;

    private static class Frame {
        final int type;
        final long pts;
        final byte[] data;

        Frame(int type, long pts, byte[] data) {
            this.type = type;
            this.pts = pts;
            this.data = data;
        }
    }

    private static class Player {
        int playMode;
        int volume;
        int state = 1;
        boolean keyFrameSeen;
        boolean decoding;
        long lastPts;
        CBOnBitmap onBitmap;
        final ArrayDeque<Frame> buffer = new ArrayDeque<Frame>();
        DataOutputStream record;
        int recorded;
        List<Frame> file;
        int position;
        volatile boolean over;
        Thread fileThread;
    }

    private static final AVPlaySDK instance = new AVPlaySDK();
    private final Map<Long, Player> players = new HashMap<Long, Player>();
    private long nextHandle = 1;
    private volatile Thread capture;

    public static AVPlaySDK getInstance() {
        return instance;
    }

    private synchronized Player get(long h) {
        return players.get(h);
    }

    public synchronized long PlayerCreate() {
        players.put(nextHandle, new Player());
        return nextHandle++;
    }

    public int PlayerSetPlayMode(long h, int mode) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        p.playMode = mode;
        return 0;
    }

    /**
     * The codec and flags are ignored here, as are the arguments of the two calls below; each only
     * checks that the handle is held.
     */
    public int PlayerVideoInit(long h, int codec, int flags) {
        return get(h) == null ? -1 : 0;
    }

    public int PlayerAudioInit(long h, int codec, int sampleRate, int bits, int channels) {
        return get(h) == null ? -1 : 0;
    }

    public int PlayerClipVideo(long h, int type, int x, int y) {
        return get(h) == null ? -1 : 0;
    }

    /** Starts decoding: every video frame from the first key frame on is reported. */
    public int PlayerPlayJ(long h, CBOnBitmap onBitmap) {
        final Player p = get(h);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            p.onBitmap = onBitmap;
            p.decoding = true;
            if (p.file != null) {
                startFile(p);
            }
        }
        return 0;
    }

    private void decode(Player p, Frame f) {
        // Audio frames are dropped, so this stub plays no sound, and the volume and audio setup
        // have no effect.
        if (f.type == 1) {
            return;
        }
        p.keyFrameSeen |= f.type == 2;
        p.lastPts = f.pts;
        if (p.keyFrameSeen && p.onBitmap != null) {
            p.onBitmap.onData(VIDEO_WIDTH, VIDEO_HEIGHT);
        }
    }

    /** Takes one frame (type 1 audio, 2 video key frame, 3 other video); -11 while the buffer is full. */
    public int PlayerInputData(long h, byte[] data, int len, long pts, int type) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        Frame f = new Frame(type, pts, copy);
        synchronized (p) {
            if (p.record != null) {
                try {
                    writeFrame(p.record, f);
                    p.recorded++;
                } catch (IOException e) {
                    return -1;
                }
            }
            if (!p.decoding || p.state == 2) {
                if (p.buffer.size() >= BUFFER_FRAMES) {
                    return ERR_BUFFER_FULL;
                }
                p.buffer.add(f);
                return 0;
            }
            while (!p.buffer.isEmpty()) {
                decode(p, p.buffer.poll());
            }
            decode(p, f);
        }
        return 0;
    }

    public int PlayerClearBuffer(long h) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            p.buffer.clear();
        }
        return 0;
    }

    /** 1 plays, 2 pauses. */
    public int PlayerSetPlayState(long h, int state) {
        Player p = get(h);
        if (p == null || (state != 1 && state != 2)) {
            return -1;
        }
        synchronized (p) {
            p.state = state;
            p.notifyAll();
        }
        return 0;
    }

    public int PlayerSetVolume(long h, int volume) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        p.volume = volume;
        return 0;
    }

    public int PlayerStopJ(long h) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        Thread t;
        synchronized (p) {
            p.decoding = false;
            p.over = true;
            p.onBitmap = null;
            t = p.fileThread;
            p.fileThread = null;
            p.notifyAll();
        }
        if (t != null) {
            t.interrupt();
        }
        return 0;
    }

    public void PlayerDestroyJ(long h) {
        PlayerStopJ(h);
        PlayerStopRecord(h);
        synchronized (this) {
            players.remove(h);
        }
    }

    /** A JPEG of the video size, once a frame has been decoded. */
    public int PlayerCaptureIamge(long h, String path) {
        Player p = get(h);
        if (p == null || !p.keyFrameSeen) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    private static void writeFrame(DataOutputStream out, Frame f) throws IOException {
        out.writeByte(f.type);
        out.writeLong(f.pts);
        out.writeInt(f.data.length);
        out.write(f.data);
    }

    /** Records the frames given from now on to the file (the path as given, no extension added). */
    public int PlayerStartRecord(long h, String path) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            try {
                p.record = new DataOutputStream(new FileOutputStream(path));
                p.recorded = 0;
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    /** 0 when the recording holds frames. */
    public int PlayerStopRecord(long h) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.record == null) {
                return -1;
            }
            try {
                p.record.close();
            } catch (IOException e) {
                return -1;
            } finally {
                p.record = null;
            }
            return p.recorded > 0 ? 0 : -1;
        }
    }

    /** Opens a recording made by PlayerStartRecord. */
    public int PlayerOpenFile(long h, String path) {
        Player p = get(h);
        if (p == null || path == null) {
            return -1;
        }
        List<Frame> frames = new ArrayList<Frame>();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(new File(path)));
            try {
                while (true) {
                    int type = in.readByte();
                    long pts = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    frames.add(new Frame(type, pts, data));
                }
            } catch (EOFException end) {
                in.close();
            }
        } catch (IOException e) {
            return -1;
        }
        if (frames.isEmpty()) {
            return -1;
        }
        synchronized (p) {
            p.file = frames;
            p.position = 0;
            p.over = false;
        }
        return 0;
    }

    private static long startPts(Player p) {
        return p.file.get(0).pts;
    }

    /** Plays the opened file in real time by its frames' timestamps (milliseconds). */
    private void startFile(final Player p) {
        p.over = false;
        p.fileThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Frame f;
                        long wait;
                        synchronized (p) {
                            while (p.state == 2 && p.decoding) {
                                p.wait();
                            }
                            if (!p.decoding || Thread.currentThread() != p.fileThread) {
                                return;
                            }
                            if (p.position >= p.file.size()) {
                                p.over = true;
                                return;
                            }
                            f = p.file.get(p.position++);
                            decode(p, f);
                            wait = p.position < p.file.size() ? p.file.get(p.position).pts - f.pts : 0;
                        }
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "AVPlaySDK file");
        p.fileThread.start();
    }

    public int PlayerGetTotalTime(long h) {
        Player p = get(h);
        if (p == null || p.file == null) {
            return -1;
        }
        return (int) ((p.file.get(p.file.size() - 1).pts - startPts(p)) / 1000);
    }

    /** Seconds played: from the file's start, or a replay's device time (high 32 bits of the pts). */
    public int PlayerGetCurrentTime(long h) {
        Player p = get(h);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.file != null) {
                return (int) ((p.lastPts - startPts(p)) / 1000);
            }
            return p.playMode == 1 ? (int) (p.lastPts >>> 32) : (int) (p.lastPts / 1000);
        }
    }

    public int PlayerSeekTime(long h, int seconds) {
        Player p = get(h);
        if (p == null || p.file == null) {
            return -1;
        }
        synchronized (p) {
            long target = startPts(p) + seconds * 1000L;
            int i = 0;
            while (i < p.file.size() - 1 && p.file.get(i).pts < target) {
                i++;
            }
            p.position = i;
            p.lastPts = p.file.get(i).pts;
            if (p.over && p.decoding) {
                startFile(p);
            }
        }
        return 0;
    }

    /** 1 once an opened file has played to its end, or the player was stopped or is not held. */
    public int PlayerIsOver(long h) {
        Player p = get(h);
        return p == null || p.over ? 1 : 0;
    }

    public void PlayerUpdateImage(long h, int mode, int texture) {
    }

    public void PlayerFEInit(byte[] key, int length) {
    }

    public void PlayerFEUninit() {
    }

    public void PlayerFEResize(int width, int height) {
    }

    /** Reads the microphone (8 kHz, 16-bit, mono) and hands on 20 ms frames as G.711A. */
    public void AudioCaptureStartJ(int codec, final CBOnAudioCapture callback) {
        AudioCaptureStop();
        final int samples = 160;
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), samples * 2));
        Thread t = new Thread(new Runnable() {
            public void run() {
                short[] pcm = new short[samples];
                recorder.startRecording();
                try {
                    while (capture == Thread.currentThread()) {
                        int n = recorder.read(pcm, 0, samples);
                        if (n <= 0) {
                            Thread.sleep(20);
                            continue;
                        }
                        byte[] alaw = new byte[n];
                        for (int i = 0; i < n; i++) {
                            alaw[i] = linearToALaw(pcm[i]);
                        }
                        callback.onData(alaw, n);
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // stopped
                } finally {
                    recorder.stop();
                    recorder.release();
                }
            }
        }, "AVPlaySDK capture");
        capture = t;
        t.start();
    }

    public void AudioCaptureStop() {
        Thread t = capture;
        capture = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** G.711 A-law encoding of one 16-bit sample. */
    static byte linearToALaw(short sample) {
        int pcm = sample >> 3;
        int mask;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int[] segEnd = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
        int seg = 0;
        while (seg < 8 && pcm > segEnd[seg]) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }
}
