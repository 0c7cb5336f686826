// Stand-in for the TUTK IOTC SDK (a native library that cannot be had here): session information.
package com.tutk.IOTC;

/** What IOTC_Session_Check_Ex reports about a session. */
public class St_SInfoEx {
    public byte Mode;
    public byte[] RemoteIP = new byte[17];
    public byte[] RemoteWANIP = new byte[17];
    public int RemotePort;
    public int RemoteWANPort;
    public int IOTCVersion;
    public byte LocalNatType;
    public byte RemoteNatType;
    public byte RelayType;

    /** The connection mode as a word: P2P, RELAY or LAN. */
    public String getMode() {
        String[] modes = {"P2P", "RELAY", "LAN"};
        return Mode >= 0 && Mode < modes.length ? modes[Mode] : "UNKNOW";
    }

    public String getRemoteIP() {
        return new String(RemoteIP).trim();
    }

    public String getRemoteWANIP() {
        return new String(RemoteWANIP).trim();
    }
}
