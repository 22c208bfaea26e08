package com.dortarix.cap2dapi;

/**
 * A packet of the Simple Serial Interface (SSI) that the scanner module speaks:
 * length, opcode, message source, status, data, then a two byte checksum.
 */
public class SsiPacket
{
    public enum Source
    {
        DECODER(0), HOST(4);

        public final int value;

        Source(int value)
        {
            this.value = value;
        }
    }

    public static class Status
    {
        public boolean retransmit;
        public boolean continuation;
        /** change type of PARAM_SEND: permanent instead of temporary */
        public boolean permanent;

        int toByte()
        {
            return (retransmit ? 1 : 0) | (continuation ? 2 : 0) | (permanent ? 8 : 0);
        }
    }

    public static final SsiPacket ACK = new SsiPacket('\u00d0', Source.HOST);

    public char opcode;
    public Source source;
    public Status status = new Status();
    public char[] data = new char[] {};

    public SsiPacket(char opcode, Source source)
    {
        this.opcode = opcode;
        this.source = source;
    }

    /**
     * @return the packet as sent on the line, checksum included
     */
    public byte[] getBytes()
    {
        int length = 4 + data.length;
        byte[] bytes = new byte[length + 2];
        bytes[0] = (byte) length;
        bytes[1] = (byte) opcode;
        bytes[2] = (byte) source.value;
        bytes[3] = (byte) status.toByte();
        for (int i = 0; i < data.length; i++)
        {
            bytes[4 + i] = (byte) data[i];
        }

        int sum = 0;
        for (int i = 0; i < length; i++)
        {
            sum += bytes[i] & 0xff;
        }
        int checksum = -sum & 0xffff;
        bytes[length] = (byte) (checksum >> 8);
        bytes[length + 1] = (byte) checksum;
        return bytes;
    }

    /**
     * @param raw a whole packet, one char per byte read
     */
    public static SsiPacket parse(CharSequence raw)
    {
        int length = raw.charAt(0);
        SsiPacket packet = new SsiPacket(raw.charAt(1), raw.charAt(2) == Source.HOST.value ? Source.HOST : Source.DECODER);
        int status = raw.charAt(3);
        packet.status.retransmit = (status & 1) != 0;
        packet.status.continuation = (status & 2) != 0;
        packet.status.permanent = (status & 8) != 0;
        packet.data = raw.subSequence(4, length).toString().toCharArray();
        return packet;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder(SsiCommands.getName(opcode))
                .append(" from ").append(source)
                .append(String.format(" status %02x data", status.toByte()));
        for (char c : data)
        {
            text.append(String.format(" %02x", (int) c));
        }
        return text.toString();
    }
}
