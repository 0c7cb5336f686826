// Stand-in for the TUTK IOTC SDK (a native library that cannot be had here), over StandInCamera.
package com.tutk.IOTC;

/** Session set-up calls of the IOTC layer. */
public class IOTCAPIs {
    public static final int IOTC_ER_INVALID_SID = -14;

    public static void IOTC_Setup_P2PConnection_Timeout(int ms) {
    }

    public static void IOTC_Setup_LANConnection_Timeout(int ms) {
    }

    /** A channel of the session that no AV client or server uses yet. */
    public static int IOTC_Session_Get_Free_Channel(int sid) {
        StandInCamera.Session s = StandInCamera.session(sid);
        return s == null ? IOTC_ER_INVALID_SID : s.freeChannel();
    }

    /** Reports how the session runs: a stand-in camera is always reached on the LAN. */
    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        StandInCamera.Session s = StandInCamera.session(sid);
        if (s == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = 2;
        byte[] ip = s.camera.ip.getBytes();
        System.arraycopy(ip, 0, info.RemoteIP, 0, Math.min(ip.length, info.RemoteIP.length));
        System.arraycopy(ip, 0, info.RemoteWANIP, 0, Math.min(ip.length, info.RemoteWANIP.length));
        return 0;
    }
}
