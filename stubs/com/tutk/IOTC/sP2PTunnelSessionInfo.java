// Stand-in for the TUTK P2PTunnel SDK (a native library that cannot be had here).
package com.tutk.IOTC;

/** Session information handed to the tunnel callback. */
public class sP2PTunnelSessionInfo {
    public int SID;

    @Override
    public String toString() {
        return "sP2PTunnelSessionInfo(SID=" + SID + ")";
    }
}
