/*
 * Pins the byte layout of CppStruct. toBuffer writes fields in declaration order as little-endian
 * bytes, and fromBuffer rebuilds a struct from a byte array. readObj reads one struct at a time
 * from a BinaryReader, so a header and then its records can be pulled in sequence. Each direction
 * has an edge case as well: a null nested struct serialises as zeros, and too few bytes read back
 * as null.
 */
package com.vs98.tsapp.manager.tutk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vs98.types.BinaryReader;
import com.vs98.types.ReaderFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CppStructTest {

    @Test
    public void requestSerialisesToPackedLittleEndianBytes() {
        CppStruct.SMsgAVIoctrlPlayRecord req = new CppStruct.SMsgAVIoctrlPlayRecord();
        req.channel = 1;
        req.command = 16;
        req.Param = 0x01020304;
        req.stTimeDay.year = 2024;
        req.stTimeDay.month = 5;
        req.stTimeDay.day = 6;
        req.stTimeDay.hour = 7;
        req.stTimeDay.minute = 8;
        req.stTimeDay.second = 9;
        // Ints take four bytes, low byte first, so 0x01020304 gives 4,3,2,1. Year 2024 is 0x07E8
        // and gives 0xE8 then 0x07. The zero between day 6 and hour 7 and the four trailing zeros
        // are bytes no field set here fills.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 16, 0, 0, 0, 4, 3, 2, 1,
                (byte) 0xE8, 0x07, 5, 6, 0, 7, 8, 9, 0, 0, 0, 0}, CppStruct.toBuffer(req));

        // a nested struct left null is written as zeros
        CppStruct.SMsgAVIoctrlPlayRecord pause = new CppStruct.SMsgAVIoctrlPlayRecord();
        pause.stTimeDay = null;
        pause.command = 0;
        // Same length as the filled request, so the eight bytes of the nested time are still
        // counted.
        assertEquals(24, CppStruct.toBuffer(pause).length);

        CppStruct.SMsgAVIoctrlSetWifiReq wifi = new CppStruct.SMsgAVIoctrlSetWifiReq();
        wifi.setSsid("home");
        wifi.setPassword("secret");
        byte[] b = CppStruct.toBuffer(wifi);
        // The ssid is a fixed 32-byte array, since the password begins at offset 32. b[38] is zero
        // because "secret" fills only offsets 32 to 37.
        assertEquals(76, b.length);
        assertEquals('h', b[0]);
        assertEquals('s', b[32]);
        assertEquals(0, b[38]);
    }

    @Test
    public void replyIsReadBackAndShortDataGivesNull() {
        // A 40-byte reply with command 16 and result -3 in its first two ints and zeros after
        // them.
        byte[] data = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(16).putInt(-3).array();
        CppStruct.SMsgAVIoctrlPlayRecordResp resp = CppStruct.fromBuffer(data, CppStruct.SMsgAVIoctrlPlayRecordResp.class);
        assertEquals(16, resp.command);
        assertEquals(-3, resp.result);

        CppStruct.SWifiAp ap = new CppStruct.SWifiAp();
        System.arraycopy("office".getBytes(), 0, ap.ssid, 0, 6);
        ap.signal = 70;
        // Round trip; getSsid must give "office" without the zero bytes that fill the rest of the
        // ssid array.
        CppStruct.SWifiAp back = CppStruct.fromBuffer(CppStruct.toBuffer(ap), CppStruct.SWifiAp.class);
        assertEquals("office", back.getSsid());
        assertEquals(70, back.signal);

        // Five bytes cannot hold even the command and result ints, so fromBuffer gives null.
        assertNull(CppStruct.fromBuffer(new byte[5], CppStruct.SMsgAVIoctrlPlayRecordResp.class));
    }

    @Test
    public void recordListReplyGivesHeaderThenEventsThenNull() {
        // A 12-byte header and two 20-byte events as one continuous stream, 52 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(12 + 2 * 20).order(ByteOrder.LITTLE_ENDIAN);
        // Header: a zero int, count 2, then four bytes, the second of which (1) is the endflag
        // checked below.
        b.putInt(0).putInt(2).put((byte) 0).put((byte) 1).put((byte) 2).put((byte) 0);
        for (int i = 0; i < 2; i++) {
            // Each event holds a begin and an end time of 8 bytes each (year as a short, month 3,
            // day 4, a zero byte, hour 10+i, minute, second) and a trailing zero int. The end time
            // differs only in minute 30.
            b.putShort((short) 2024).put((byte) 3).put((byte) 4).put((byte) 0).put((byte) (10 + i)).put((byte) 0).put((byte) 0);
            b.putShort((short) 2024).put((byte) 3).put((byte) 4).put((byte) 0).put((byte) (10 + i)).put((byte) 30).put((byte) 0);
            b.putInt(0);
        }
        // readObj consumes the reader in order, so the header has to be read before the events.
        BinaryReader reader = ReaderFactory.create(new ByteArrayInputStream(b.array()), ByteOrder.LITTLE_ENDIAN);
        CppStruct.SMsgAVIoctrlListEventResp header = CppStruct.readObj(reader, CppStruct.SMsgAVIoctrlListEventResp.class);
        assertEquals(2, header.count);
        assertEquals(1, header.endflag);
        CppStruct.SAvEvent first = CppStruct.readObj(reader, CppStruct.SAvEvent.class);
        CppStruct.SAvEvent second = CppStruct.readObj(reader, CppStruct.SAvEvent.class);
        assertEquals(10, first.stBeginTime.hour);
        assertEquals(2024, second.stEndTime.year);
        assertEquals(11, second.stEndTime.hour);
        assertEquals(30, second.stEndTime.minute);
        // All 52 bytes are used up by now, so a further read gives null.
        assertNull(CppStruct.readObj(reader, CppStruct.SAvEvent.class));
    }
}
