// Stand-in for the maker's LAN library for talking to cameras (a native library that cannot be
// had here): the cameras on the LAN are the stand-in cameras registered in
// com.tutk.IOTC.StandInCamera.
package com.vs98.vscore;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.tutk.IOTC.StandInCamera;

public class NetUtils {

    public interface CBScanEvent {
        void onEvent(String devId, String name, int type, String ip, String mac);
    }

    private static volatile boolean searching;

    /** Picks the port set of the search; the stand-in's LAN has one. */
    public static int lanSetPortIndex(int index) {
        return index >= 0 ? 0 : -1;
    }

    /** The directed broadcast address of the Wi-Fi's subnet. */
    public static String getBroadcastAddr(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = dhcp == null ? -1 : (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return (broadcast & 0xff) + "." + (broadcast >> 8 & 0xff) + "." + (broadcast >> 16 & 0xff) + "."
                + (broadcast >> 24 & 0xff);
    }

    /** Reports every camera on the LAN, then waits out the given time unless stopped. */
    public static int lanSearchStart(String broadcastAddr, int timeoutMs, CBScanEvent callback) {
        searching = true;
        long end = System.currentTimeMillis() + timeoutMs;
        for (StandInCamera camera : StandInCamera.all()) {
            if (!searching) {
                break;
            }
            if (camera.online) {
                callback.onEvent(camera.uid, camera.name, camera.type, camera.ip, camera.mac);
            }
        }
        try {
            while (searching && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        searching = false;
        return 0;
    }

    public static void lanSearchStop() {
        searching = false;
    }

    /** Gives the Wi-Fi to the cameras on the LAN; the number that took it, or -1 when none did. */
    public static int lanSetWifiParam(String broadcastAddr, int timeoutMs, String ssid, String password) {
        int taken = 0;
        for (StandInCamera camera : StandInCamera.all()) {
            if (camera.online) {
                camera.lanWifi.add(ssid);
                camera.lanWifi.add(password);
                taken++;
            }
        }
        return taken > 0 ? taken : -1;
    }
}
