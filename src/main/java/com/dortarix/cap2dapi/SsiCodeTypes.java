/*
 * Maps the one-byte bar code type that the module reports to a readable name. It relies on the
 * shared table helpers in SsiCommands: the static block fills the table once when the class loads,
 * and getName looks codes up in it, falling back to the code's hex form.
 */
package com.dortarix.cap2dapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Bar code types of the Simple Serial Interface (SSI), the first data byte of DECODE_DATA.
 */
public class SsiCodeTypes
{
    /**
     * Keyed by char so a lookup can take the raw byte value read from the line.
     */
    private static final Map<Character, String> NAMES = new HashMap<>();

    static
    {
        // Each entry is two hex digits, a space, then the name, so fill turns "0A EAN-8" into key
        // 0x0A with value "EAN-8". A malformed prefix makes parseInt throw while the class
        // initializes.
        String[] names = {
                "01 Code 39", "02 Codabar", "03 Code 128", "04 Discrete 2 of 5", "05 IATA 2 of 5",
                "06 Interleaved 2 of 5", "07 Code 93", "08 UPC-A", "09 UPC-E0", "0A EAN-8", "0B EAN-13",
                "0C Code 11", "0D Code 49", "0E MSI", "0F EAN-128", "10 UPC-E1", "11 PDF-417", "12 Code 16K",
                "13 Code 39 Full ASCII", "14 UPC-D", "15 Code 39 Trioptic", "16 Bookland", "17 Coupon Code",
                "18 NW-7", "19 ISBT-128", "1A Micro PDF", "1B DataMatrix", "1C QR Code", "1D Micro PDF CCA",
                "1E PostNet US", "1F Planet Code", "20 Code 32", "21 ISBT-128 Con", "22 Japan Postal",
                "23 Australian Postal", "24 Dutch Postal", "25 MaxiCode", "26 Canadian Postal", "27 UK Postal",
                "28 Macro PDF", "2C Micro QR", "2D Aztec", "30 GS1 DataBar-14", "31 GS1 DataBar Limited",
                "32 GS1 DataBar Expanded", "37 Scanlet Webcode", "48 UPC-A + 2", "49 UPC-E0 + 2",
                "4A EAN-8 + 2", "4B EAN-13 + 2", "50 UPC-E1 + 2", "51 CC-A + EAN-128", "52 CC-A + EAN-13",
                "53 CC-A + EAN-8", "54 CC-A + GS1 DataBar Expanded", "55 CC-A + GS1 DataBar Limited",
                "56 CC-A + GS1 DataBar-14", "57 CC-A + UPC-A", "58 CC-A + UPC-E", "59 CC-C + EAN-128",
                "5A TLC-39", "61 CC-B + EAN-128", "62 CC-B + EAN-13", "63 CC-B + EAN-8",
                "64 CC-B + GS1 DataBar Expanded", "65 CC-B + GS1 DataBar Limited", "66 CC-B + GS1 DataBar-14",
                "67 CC-B + UPC-A", "68 CC-B + UPC-E", "69 Signature", "71 Matrix 2 of 5", "72 Chinese 2 of 5",
                "88 UPC-A + 5", "89 UPC-E0 + 5", "8A EAN-8 + 5", "8B EAN-13 + 5", "90 UPC-E1 + 5",
                "9A Macro Micro PDF"};
        SsiCommands.fill(NAMES, names);
    }

    /**
     * @return the code type's name, or its hex when it has none
     */
    public static String getName(char type)
    {
        // Codes with no entry, such as 0xFF, come back as "0xFF" rather than null.
        return SsiCommands.name(NAMES, type);
    }
}
