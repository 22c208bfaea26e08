package com.dortarix.cap2dapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Opcodes of the Simple Serial Interface (SSI).
 */
public class SsiCommands
{
    private static final Map<Character, String> NAMES = new HashMap<>();

    static
    {
        String[] names = {
                "12 CUSTOM_DEFAULTS", "A3 REQUEST_REVISION", "A4 REPLY_REVISION", "B1 IMAGE_DATA",
                "B4 VIDEO_DATA", "C4 AIM_OFF", "C5 AIM_ON", "C6 PARAM_SEND", "C7 PARAM_REQUEST",
                "C8 PARAM_DEFAULTS", "C9 CHANGE_ALL_CODE_TYPES", "D0 CMD_ACK", "D1 CMD_NAK",
                "D2 FLUSH_QUEUE", "D3 CAPABILITIES_REQUEST", "D4 CAPABILITIES_REPLY", "D8 CMD_ACK_ACTION",
                "E4 START_DECODE", "E5 STOP_DECODE", "E6 BEEP", "E7 LED_ON", "E8 LED_OFF",
                "E9 SCAN_ENABLE", "EA SCAN_DISABLE", "EB SLEEP", "F3 DECODE_DATA", "F6 EVENT",
                "F7 IMAGER_MODE"};
        fill(NAMES, names);
    }

    /** Fills a table from entries of a hex code, a space and the name */
    static void fill(Map<Character, String> table, String[] names)
    {
        for (String name : names)
        {
            table.put((char) Integer.parseInt(name.substring(0, 2), 16), name.substring(3));
        }
    }

    /** @return the name of the code in the table, or its hex when it has none */
    static String name(Map<Character, String> table, char code)
    {
        String name = table.get(code);
        return name != null ? name : String.format("0x%02X", (int) code);
    }

    /**
     * @return the opcode's name, or its hex when it has none
     */
    public static String getName(char opcode)
    {
        return name(NAMES, opcode);
    }
}
