// Stand-in for the TUTK P2PTunnel SDK (a native library that cannot be had here), over StandInCamera.
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Tunnel sessions to the stand-in cameras, and port mappings that really forward TCP. */
public class P2PTunnelAPIs {

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int status, int errorCode);

        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info);
    }

    public static final int TUNNEL_ER_INVALID_SID = -30005;
    public static final int TUNNEL_ER_BIND_LOCAL_SERVICE = -30010;

    private final IP2PTunnelCallback callback;
    private final Map<Integer, ServerSocket> mappings = new HashMap<Integer, ServerSocket>();
    private int nextMapping;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        this.callback = callback;
    }

    public int P2PTunnelAgentInitialize(int maxSessions) {
        return 0;
    }

    public void P2PTunnelAgentDeInitialize() {
    }

    public int P2PTunnelAgent_GetFreeSession() {
        return StandInCamera.freeSession();
    }

    /**
     * Connects to the camera with that UID; the SDK's codes: -10 unknown UID, -90 offline.
     */
    public int P2PTunnelAgent_Connect_Parallel(String uid, int sid, byte[] auth, int authLength, int[] errFromDevice) {
        int ret = StandInCamera.connect(uid, sid);
        if (ret >= 0) {
            sP2PTunnelSessionInfo info = new sP2PTunnelSessionInfo();
            info.SID = ret;
            // auth is not checked and errFromDevice is never set here, and onTunnelStatusChanged
            // is never called, unlike the SDK, which reports status changes such as a dropped
            // session through it.
            callback.onTunnelSessionInfoChanged(info);
        }
        return ret;
    }

    /**
     * This does nothing here, unlike the SDK, which stops a connect still in progress; connecting
     * here returns at once, so no connect is ever pending.
     */
    public int P2PTunnelAgent_Connect_Stop_Parallel(String uid, int sid) {
        return 0;
    }

    public int P2PTunnelAgent_Disconnect(int sid) {
        return StandInCamera.disconnect(sid);
    }

    /**
     * The size is ignored; only the session is checked.
     */
    public int P2PTunnel_SetBufSize(int sid, int size) {
        return StandInCamera.session(sid) == null ? TUNNEL_ER_INVALID_SID : 0;
    }

    /**
     * Forwards 127.0.0.1:localPort to the address the camera gives for remotePort; returns the
     * mapping's index.
     */
    public int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        StandInCamera.Session s = StandInCamera.session(sid);
        if (s == null) {
            return TUNNEL_ER_INVALID_SID;
        }
        final InetSocketAddress target = s.camera.ports.get(remotePort);
        final ServerSocket server;
        try {
            server = new ServerSocket(localPort, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            return TUNNEL_ER_BIND_LOCAL_SERVICE;
        }
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        if (target == null) {
                            client.close();
                            continue;
                        }
                        Socket device = new Socket(target.getAddress(), target.getPort());
                        pipe(client, device);
                        pipe(device, client);
                    } catch (IOException e) {
                        // closed, or the camera's port refused: the client sees a closed socket
                    }
                }
            }
        }, "PortMapping(" + localPort + ")");
        accept.setDaemon(true);
        accept.start();
        synchronized (mappings) {
            mappings.put(nextMapping, server);
            return nextMapping++;
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    // one side closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void P2PTunnelAgent_StopPortMapping(int index) {
        ServerSocket server;
        synchronized (mappings) {
            server = mappings.remove(index);
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
