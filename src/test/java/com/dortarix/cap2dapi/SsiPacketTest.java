package com.dortarix.cap2dapi;


import static org.junit.Assert.*;

import org.junit.Test;

public class SsiPacketTest {
    @Test
    public void p1_packetTurnsIntoModuleBytes() {
        SsiPacket param = new SsiPacket('\u00c6', SsiPacket.Source.HOST);
        param.status.permanent = true;
        param.data = new char[] {0xff, 0xee, 0x01};
        assertArrayEquals(new byte[] {7, (byte) 0xc6, 4, 8, (byte) 0xff, (byte) 0xee, 1, (byte) 0xfd, 0x39}, param.getBytes());
    }

    @Test
    public void p2_moduleBytesTurnIntoPacket() {
        SsiPacket packet = SsiPacket.parse("\u0007\u00f3\u0000\u0002\u0003AB\u00fe\u007e");
        assertEquals('\u00f3', packet.opcode);
        assertEquals(SsiPacket.Source.DECODER, packet.source);
        assertTrue(packet.status.continuation && !packet.status.retransmit && !packet.status.permanent);
        assertArrayEquals(new char[] {3, 'A', 'B'}, packet.data);
        assertEquals(SsiPacket.Source.HOST, SsiPacket.parse("\u0004\u00d0\u0004\u0000\u00ff\u0028").source);
    }

    @Test
    public void p3_opcodeAndCodeTypeNames() {
        assertEquals("DECODE_DATA 0x01 Code 128 0xFF", String.join(" ", SsiCommands.getName('\u00f3'), SsiCommands.getName('\u0001'),
                SsiCodeTypes.getName('\u0003'), SsiCodeTypes.getName('\u00ff')));
    }
}
