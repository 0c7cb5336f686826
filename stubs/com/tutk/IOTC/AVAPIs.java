// Stand-in for the TUTK AV SDK (a native library that cannot be had here), over StandInCamera.
package com.tutk.IOTC;

import java.util.concurrent.TimeUnit;

/** AV channels: control messages, frames and talk audio between the app and a stand-in camera. */
public class AVAPIs {
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        return 0;
    }

    /** Logs in on a channel of the session; the camera checks the user and password. */
    public static int avClientStart2(int sid, String user, String pass, long timeoutSec, int[] servType, int chId,
                                     int[] resend) {
        // The timeout is ignored and servType and resend are left as passed in, where the SDK
        // waits up to the timeout and fills both.
        return StandInCamera.openChannel(sid, user, pass, chId, false);
    }

    public static void avClientStop(int av) {
        StandInCamera.closeChannel(av);
    }

    public static int avClientCleanBuf(int av) {
        // Only the app's local queues are cleared here, unlike the SDK's call, which also cleans
        // the buffer on the camera's side.
        return avClientCleanLocalBuf(av);
    }

    public static int avClientCleanLocalBuf(int av) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        c.video.clear();
        c.audio.clear();
        return 0;
    }

    /** The app serves a channel that the camera connects to, for talk. */
    public static int avServStart3(int sid, String user, String pass, int timeoutSec, int servType, int chId,
                                   int[] resend) {
        return StandInCamera.openChannel(sid, user, pass, chId, true);
    }

    public static void avServStop(int av) {
        StandInCamera.closeChannel(av);
    }

    public static int avSendIOCtrl(int av, int type, byte[] data, int length) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        byte[] body = new byte[length];
        System.arraycopy(data, 0, body, 0, length);
        c.session.camera.receive(c, type, body);
        return 0;
    }

    /** Waits up to timeoutMs for the camera's next control message. */
    public static int avRecvIOCtrl(int av, int[] type, byte[] buf, int max, int timeoutMs) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        StandInCamera.IoCtrl m;
        try {
            m = c.messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AV_ER_TIMEOUT;
        }
        if (m == null) {
            return c.closed ? AV_ER_INVALID_SID : AV_ER_TIMEOUT;
        }
        if (m.body.length > max) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        type[0] = m.type;
        System.arraycopy(m.body, 0, buf, 0, m.body.length);
        return m.body.length;
    }

    private static int take(StandInCamera.Frame f, byte[] buf, int max, byte[] info) {
        if (f.data.length > max) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        System.arraycopy(f.data, 0, buf, 0, f.data.length);
        System.arraycopy(f.info, 0, info, 0, Math.min(f.info.length, info.length));
        return f.data.length;
    }

    public static int avRecvFrameData2(int av, byte[] buf, int max, int[] actualSize, int[] expectedSize,
                                       byte[] info, int infoLength, int[] actualInfoSize, int[] frameNo) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        StandInCamera.Frame f = c.video.poll();
        if (f == null) {
            return AV_ER_DATA_NOREADY;
        }
        // frameNo is never set here, unlike the SDK, which reports the frame's number; infoLength
        // is ignored too, the header copy being capped by the info array's own length.
        actualSize[0] = expectedSize[0] = f.data.length;
        actualInfoSize[0] = f.info.length;
        return take(f, buf, max, info);
    }

    public static int avRecvAudioData(int av, byte[] buf, int max, byte[] info, int infoLength, int[] frameNo) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        StandInCamera.Frame f = c.audio.poll();
        return f == null ? AV_ER_DATA_NOREADY : take(f, buf, max, info);
    }

    /** Talk audio from the app to the camera. */
    public static int avSendAudioData(int av, byte[] data, int length, byte[] info, int infoLength) {
        StandInCamera.Channel c = StandInCamera.channel(av);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        byte[] frame = new byte[length];
        System.arraycopy(data, 0, frame, 0, length);
        c.session.camera.talkAudio.add(frame);
        return 0;
    }
}
