/*
 * Converts between these Java mirrors and raw bytes by walking each class's FIELDS list through
 * reflection. toBuffer first sizes the struct with a dry run of write, then fills a little-endian
 * buffer. fromBuffer and readObj create a fresh instance and fill it field by field from a
 * BinaryReader. Arrays move at their allocated lengths and nested structs recurse. No padding is
 * inserted, so each field's offset is the running sum of the sizes before it.
 */
package com.vs98.tsapp.manager.tutk;

import com.vs98.types.BinaryReader;
import com.vs98.types.ReaderFactory;
import com.vs98.types.TypeLookup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors of the device's C structs (IOCTRL bodies and the frame header) and their little-endian,
 * packed (de)serialiser. Each struct lists its fields in C order in FIELDS, since reflection does
 * not give them in source order on Android; char[n] fields are pre-allocated byte arrays and
 * nested structs pre-instantiated fields.
 */
public class CppStruct {

    public static class STimeDay {
        /**
         * A 2-byte year plus six single bytes makes this struct 8 bytes wherever it is nested.
         */
        static final String[] FIELDS = {"year", "month", "day", "wday", "hour", "minute", "second"};
        public short year;
        public byte month;
        public byte day;
        public byte wday;
        public byte hour;
        public byte minute;
        public byte second;
    }

    public static class SMsgAVIoctrlAVStream {
        /**
         * 4 + 1 + 1 + 2 = 8 bytes.
         */
        static final String[] FIELDS = {"channel", "streamNo", "sendAudio", "reserved"};
        public int channel;
        public byte streamNo;
        public byte sendAudio;
        public byte[] reserved = new byte[2];
    }

    public static class SMsgAVIoctrlSetStreamCtrlReq {
        static final String[] FIELDS = {"channel", "quality", "streamNo", "reserved"};
        public int channel;
        public byte quality;
        public byte streamNo;
        public byte[] reserved = new byte[2];
    }

    public static class SMsgAVIoctrlSpeakerReq {
        static final String[] FIELDS = {"channel", "avChannel", "reserved"};
        public int channel;
        public short avChannel;
        public byte[] reserved = new byte[2];
    }

    /** Frame header: 16 bytes as FRAMEINFO_t, then the UTC seconds of the frame. */
    public static class FrameInfo {
        /**
         * 2+1+1+1+3+4+4 = 16 bytes up to timestamp; utctime and reserved3 bring the total to 24.
         */
        static final String[] FIELDS = {"codec_id", "flags", "cam_index", "onlineNum", "reserved1", "reserve2",
                "timestamp", "utctime", "reserved3"};
        public short codec_id;
        public byte flags;
        public byte cam_index;
        public byte onlineNum;
        public byte[] reserved1 = new byte[3];
        public int reserve2;
        public int timestamp;
        public int utctime;
        public byte[] reserved3 = new byte[4];
    }

    public static class SMsgAVIoctrlPlayRecord {
        /**
         * stTimeDay is written inline as its 8 bytes, so the struct is 4+4+4+8+4 = 24 bytes.
         */
        static final String[] FIELDS = {"channel", "command", "Param", "stTimeDay", "reserved"};
        public int channel;
        public int command;
        public int Param;
        public STimeDay stTimeDay = new STimeDay();
        public byte[] reserved = new byte[4];
    }

    public static class SMsgAVIoctrlPlayRecordResp {
        static final String[] FIELDS = {"command", "result", "reserved"};
        public int command;
        public int result;
        public byte[] reserved = new byte[4];
    }

    public static class SMsgAVIoctrlListEventReq {
        /**
         * 4 + 8 + 8 + 1 + 1 + 2 = 24 bytes.
         */
        static final String[] FIELDS = {"channel", "stStartTime", "stEndTime", "event", "status", "reserved"};
        public int channel;
        public STimeDay stStartTime = new STimeDay();
        public STimeDay stEndTime = new STimeDay();
        public byte event;
        public byte status;
        public byte[] reserved = new byte[2];
    }

    /** Header of a record-list packet; count SAvEvent follow it. */
    public static class SMsgAVIoctrlListEventResp {
        /**
         * The header is 4+4+1+1+1+1 = 12 bytes and each SAvEvent is 20, so a count of 3 means 12 +
         * 60 = 72 bytes in all.
         */
        static final String[] FIELDS = {"channel", "total", "index", "endflag", "count", "reserved"};
        public int channel;
        public int total;
        public byte index;
        public byte endflag;
        public byte count;
        public byte reserved;
    }

    public static class SAvEvent {
        static final String[] FIELDS = {"stBeginTime", "stEndTime", "event", "status", "reserved"};
        public STimeDay stBeginTime = new STimeDay();
        public STimeDay stEndTime = new STimeDay();
        public byte event;
        public byte status;
        public byte[] reserved = new byte[2];
    }

    public static class SMsgAVIoctrlGetCapacityResp {
        /**
         * 4 + 1+1+1+1 + 4 = 12 bytes.
         */
        static final String[] FIELDS = {"odmID", "devType", "suportAudioIn", "suportAudioOut", "suportPTZ",
                "panoramaMode"};
        public int odmID;
        public byte devType;
        public byte suportAudioIn;
        public byte suportAudioOut;
        public byte suportPTZ;
        public int panoramaMode;
    }

    public static class SMsgAVIoctrlHeartbeatReq {
        static final String[] FIELDS = {"seqNo", "timeStamp"};
        public int seqNo;
        public int timeStamp;
    }

    public static class SMsgAVIoctrlPtzCmd {
        static final String[] FIELDS = {"control", "speed", "point", "limit", "aux", "channel", "reserve"};
        public byte control;
        public byte speed;
        public byte point;
        public byte limit;
        public byte aux;
        public byte channel;
        public byte[] reserve = new byte[2];
    }

    public static class SMsgAVIoctrlGetVideoModeReq {
        static final String[] FIELDS = {"channel", "reserved"};
        public int channel;
        public byte[] reserved = new byte[4];
    }

    public static class SMsgAVIoctrlGetVideoModeResp {
        static final String[] FIELDS = {"channel", "mode", "reserved"};
        public int channel;
        public byte mode;
        public byte[] reserved = new byte[3];
    }

    public static class SMsgAVIoctrlSetWifiReq {
        /**
         * 32 + 32 + 1 + 1 + 10 = 76 bytes.
         */
        static final String[] FIELDS = {"ssid", "password", "mode", "enctype", "reserved"};
        public byte[] ssid = new byte[32];
        public byte[] password = new byte[32];
        public byte mode;
        public byte enctype;
        public byte[] reserved = new byte[10];

        public void setSsid(String ssid) {
            // Overwrites the whole 32-byte field through copyString; see there for truncation.
            copyString(ssid, this.ssid);
        }

        public void setPassword(String password) {
            copyString(password, this.password);
        }
    }

    /** One access point of the 833 reply. */
    public static class SWifiAp {
        /**
         * 32 bytes of name and four single bytes, 36 per access point.
         */
        static final String[] FIELDS = {"ssid", "mode", "enctype", "signal", "status"};
        public byte[] ssid = new byte[32];
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public String getSsid() {
            // A name that fills all 32 bytes has no zero terminator, so the scan also stops at the
            // array end.
            int n = 0;
            while (n < ssid.length && ssid[n] != 0) {
                n++;
            }
            return new String(ssid, 0, n);
        }
    }

    /**
     * Zeroes the whole field first, so a shorter string leaves nothing of an earlier value and
     * ends with a zero byte. Null becomes all zeros. Text longer than the field is cut at its
     * length: 40 encoded bytes into a 32-byte field keeps the first 32, with no terminator.
     */
    private static void copyString(String s, byte[] dst) {
        byte[] b = s == null ? new byte[0] : s.getBytes();
        java.util.Arrays.fill(dst, (byte) 0);
        System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length));
    }

    /**
     * FIELDS order becomes the wire order, and only the fields named there are serialised. A class
     * without FIELDS, or with a name that matches no declared field, raises
     * IllegalArgumentException.
     */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<Field>();
        try {
            Field order = cls.getDeclaredField("FIELDS");
            order.setAccessible(true);
            for (String name : (String[]) order.get(null)) {
                list.add(cls.getDeclaredField(name));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(cls.getName() + " is not a struct", e);
        }
        return list;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            // Needs an accessible no-argument constructor, which each nested struct here has as a
            // public static class with no constructor of its own.
            return cls.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(cls.getName() + " is not a struct", e);
        }
    }

    /** Size in bytes of the struct, with nested structs and arrays as allocated by the class. */
    public static int sizeOf(Class<?> cls) {
        // Runs write with no buffer over a fresh instance; for example, SMsgAVIoctrlPlayRecord
        // measures 24.
        return write(null, newInstance(cls), cls);
    }

    public static byte[] toBuffer(Object struct) {
        // The size comes from a fresh instance, so a struct's arrays must keep their allocated
        // lengths, or the writes would not fit the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(struct.getClass())).order(ByteOrder.LITTLE_ENDIAN);
        write(buffer, struct, struct.getClass());
        return buffer.array();
    }

    /** Writes the struct (zeros where it is null) and returns its size; a null buffer only sizes it. */
    private static int write(ByteBuffer out, Object struct, Class<?> cls) {
        // A null nested struct still takes its full size, filled with zero bytes, so the fields
        // after it stay at their offsets.
        if (struct == null && out != null) {
            int size = sizeOf(cls);
            out.put(new byte[size]);
            return size;
        }
        // Sizing a null struct measures a default instance instead.
        if (struct == null) {
            struct = newInstance(cls);
        }
        int size = 0;
        try {
            for (Field f : fields(cls)) {
                Object v = f.get(struct);
                // Any kind not listed below, such as a nested struct, reaches the default branch
                // and recurses with the field's declared type.
                switch (TypeLookup.fromField(f)) {
                    case BOOLEAN: size += 1; if (out != null) out.put((byte) ((Boolean) v ? 1 : 0)); break;
                    case BYTE:
                        if (f.getType().isArray()) {
                            size += ((byte[]) v).length;
                            if (out != null) out.put((byte[]) v);
                        } else {
                            size += 1;
                            if (out != null) out.put((Byte) v);
                        }
                        break;
                    case CHAR: size += 2; if (out != null) out.putChar((Character) v); break;
                    case SHORT: size += 2; if (out != null) out.putShort((Short) v); break;
                    case INT: size += 4; if (out != null) out.putInt((Integer) v); break;
                    case LONG: size += 8; if (out != null) out.putLong((Long) v); break;
                    case FLOAT: size += 4; if (out != null) out.putFloat((Float) v); break;
                    case DOUBLE: size += 8; if (out != null) out.putDouble((Double) v); break;
                    default: size += write(out, v, f.getType()); break;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return size;
    }

    /** Reads the struct from the start of data; trailing bytes are ignored, short data gives null. */
    public static <T> T fromBuffer(byte[] data, Class<T> cls) {
        return readObj(ReaderFactory.create(new ByteArrayInputStream(data), ByteOrder.LITTLE_ENDIAN), cls);
    }

    /** Reads one struct at the reader's position; null at the end of the data. */
    public static <T> T readObj(BinaryReader reader, Class<T> cls) {
        T obj = cls.cast(newInstance(cls));
        try {
            for (Field f : fields(cls)) {
                TypeLookup.JavaType type = TypeLookup.fromField(f);
                // Every array field is treated as byte[] and filled in place, so its allocated
                // length decides how many bytes are consumed.
                if (f.getType().isArray()) {
                    reader.readFully((byte[]) f.get(obj));
                } else if (type == TypeLookup.JavaType.OBJECT) {
                    // If a nested struct runs out of data, the whole read returns null rather than
                    // a partly filled object.
                    Object nested = readObj(reader, f.getType());
                    if (nested == null) {
                        return null;
                    }
                    f.set(obj, nested);
                } else {
                    // The reader returns a boxed value, and Field.set unboxes it into the
                    // primitive field.
                    f.set(obj, reader.read(type));
                }
            }
        } catch (IOException e) {
            // Any IOException from the reader, including running out of data, turns the result
            // into null.
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return obj;
    }
}
