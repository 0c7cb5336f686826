// Stand-in for the cameras behind the TUTK SDK (the other side of a native library that cannot be
// had here): a registry that a test or a try fills by its own calls. Replies and frames come only
// from what was set; every IOCTRL the app sends is recorded.
package com.tutk.IOTC;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInCamera {

    /** An IOCTRL message: its type and body. */
    public static class IoCtrl {
        public final int type;
        public final byte[] body;

        IoCtrl(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** A frame: its 24-byte frame header (CppStruct.FrameInfo) and data. */
    static class Frame {
        final boolean audio;
        final byte[] info;
        final byte[] data;

        Frame(boolean audio, byte[] info, byte[] data) {
            this.audio = audio;
            this.info = info;
            this.data = data;
        }
    }

    private static class Rule {
        final int request;
        final byte[] prefix;
        final IoCtrl reply;

        Rule(int request, byte[] prefix, IoCtrl reply) {
            this.request = request;
            this.prefix = prefix;
            this.reply = reply;
        }
    }

    /** A tunnel session of the app to a camera. */
    static class Session {
        final int sid;
        final StandInCamera camera;
        int nextChannel = 2;

        Session(int sid, StandInCamera camera) {
            this.sid = sid;
            this.camera = camera;
        }

        synchronized int freeChannel() {
            return nextChannel++;
        }
    }

    /** An AV channel of a session: control messages and frames towards the app. */
    static class Channel {
        final Session session;
        final int chId;
        final LinkedBlockingQueue<IoCtrl> messages = new LinkedBlockingQueue<IoCtrl>();
        final ConcurrentLinkedQueue<Frame> video = new ConcurrentLinkedQueue<Frame>();
        final ConcurrentLinkedQueue<Frame> audio = new ConcurrentLinkedQueue<Frame>();
        volatile boolean closed;
        boolean streaming;

        Channel(Session session, int chId) {
            this.session = session;
            this.chId = chId;
        }

        void queue(List<Frame> frames) {
            for (Frame f : frames) {
                (f.audio ? audio : video).add(f);
            }
        }
    }

    private static final Map<String, StandInCamera> cameras = new HashMap<String, StandInCamera>();
    private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private static int nextSid;
    private static int nextAv;

    public final String uid;
    public String user;
    public String pass;
    /** False: the camera is not reachable (IOTC_ER_DEVICE_OFFLINE). */
    public volatile boolean online = true;
    /** Seen by a LAN search: name, device type, address. */
    public String name = "";
    public int type = 9;
    public String ip = "127.0.0.1";
    public String mac = "";
    /** What the camera got over the LAN for its Wi-Fi: SSID then password. */
    public final List<String> lanWifi = Collections.synchronizedList(new ArrayList<String>());
    /** Every IOCTRL the app sent, in order. */
    public final List<IoCtrl> received = Collections.synchronizedList(new ArrayList<IoCtrl>());
    /** Every talk audio frame the app sent. */
    public final List<byte[]> talkAudio = Collections.synchronizedList(new ArrayList<byte[]>());
    final Map<Integer, InetSocketAddress> ports = new HashMap<Integer, InetSocketAddress>();
    private final List<Rule> rules = new ArrayList<Rule>();
    private final List<Frame> liveFrames = new ArrayList<Frame>();
    private final List<Frame> replayFrames = new ArrayList<Frame>();

    private StandInCamera(String uid, String user, String pass) {
        this.uid = uid;
        this.user = user;
        this.pass = pass;
    }

    public static synchronized StandInCamera add(String uid, String user, String pass) {
        StandInCamera camera = new StandInCamera(uid, user, pass);
        cameras.put(uid, camera);
        return camera;
    }

    public static synchronized StandInCamera get(String uid) {
        return cameras.get(uid);
    }

    public static synchronized List<StandInCamera> all() {
        return new ArrayList<StandInCamera>(cameras.values());
    }

    /** Removes every camera and closes every session. */
    public static synchronized void clear() {
        for (Channel c : channels.values()) {
            c.closed = true;
        }
        channels.clear();
        sessions.clear();
        cameras.clear();
    }

    /** On a request of that type, the camera answers with the reply. */
    public StandInCamera reply(int request, int replyType, byte[] body) {
        return reply(request, null, replyType, body);
    }

    /** On a request of that type whose body starts with prefix, the camera answers with the reply. */
    public synchronized StandInCamera reply(int request, byte[] prefix, int replyType, byte[] body) {
        rules.add(new Rule(request, prefix, new IoCtrl(replyType, body)));
        return this;
    }

    /** A frame that each live stream (IOCTRL 511) gets, the streams running now at once. */
    public StandInCamera liveFrame(boolean audio, byte[] info, byte[] data) {
        Frame frame = new Frame(audio, info, data);
        synchronized (StandInCamera.class) {
            synchronized (this) {
                liveFrames.add(frame);
                for (Channel c : channels.values()) {
                    if (c.session.camera == this && c.streaming) {
                        c.queue(Collections.singletonList(frame));
                    }
                }
            }
        }
        return this;
    }

    /** A frame that each replay channel gets. */
    public synchronized StandInCamera replayFrame(boolean audio, byte[] info, byte[] data) {
        replayFrames.add(new Frame(audio, info, data));
        return this;
    }

    /** The address behind one of the camera's ports, for port mapping. */
    public synchronized StandInCamera port(int devicePort, InetSocketAddress address) {
        ports.put(devicePort, address);
        return this;
    }

    /** The types of the IOCTRLs received so far. */
    public List<Integer> receivedTypes() {
        List<Integer> types = new ArrayList<Integer>();
        synchronized (received) {
            for (IoCtrl m : received) {
                types.add(m.type);
            }
        }
        return types;
    }

    /** The last IOCTRL of that type received, or null. */
    public IoCtrl last(int type) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).type == type) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    // ---- called by the SDK stand-in ----

    static synchronized int freeSession() {
        return nextSid++;
    }

    static synchronized int connect(String uid, int sid) {
        StandInCamera camera = cameras.get(uid);
        if (camera == null) {
            return -10;
        }
        if (!camera.online) {
            return -90;
        }
        sessions.put(sid, new Session(sid, camera));
        return sid;
    }

    static synchronized int disconnect(int sid) {
        if (sessions.remove(sid) == null) {
            return P2PTunnelAPIs.TUNNEL_ER_INVALID_SID;
        }
        for (Channel c : channels.values()) {
            if (c.session.sid == sid) {
                c.closed = true;
            }
        }
        return 0;
    }

    static synchronized Session session(int sid) {
        return sessions.get(sid);
    }

    static synchronized Channel channel(int av) {
        Channel c = channels.get(av);
        return c == null || c.closed ? null : c;
    }

    /** Opens an AV channel; a replay channel (not 1) gets the replay frames. */
    static synchronized int openChannel(int sid, String user, String pass, int chId, boolean server) {
        Session s = sessions.get(sid);
        if (s == null) {
            return AVAPIs.AV_ER_INVALID_SID;
        }
        if (!server && (!s.camera.user.equals(user) || !s.camera.pass.equals(pass))) {
            return AVAPIs.AV_ER_WRONG_VIEWACCorPWD;
        }
        Channel c = new Channel(s, chId);
        if (!server && chId != 1) {
            c.queue(s.camera.replayFrames);
        }
        channels.put(nextAv, c);
        return nextAv++;
    }

    static synchronized void closeChannel(int av) {
        Channel c = channels.remove(av);
        if (c != null) {
            c.closed = true;
        }
    }

    /** The camera takes an IOCTRL: records it, starts or stops the live frames, answers by its rules. */
    void receive(Channel c, int type, byte[] body) {
        received.add(new IoCtrl(type, body));
        synchronized (this) {
            if (type == 511) {
                c.streaming = true;
                c.queue(liveFrames);
            } else if (type == 767) {
                c.streaming = false;
                c.video.clear();
                c.audio.clear();
            }
            for (Rule r : rules) {
                if (r.request == type && (r.prefix == null || (body.length >= r.prefix.length
                        && Arrays.equals(Arrays.copyOf(body, r.prefix.length), r.prefix)))) {
                    c.messages.add(r.reply);
                }
            }
        }
    }
}
