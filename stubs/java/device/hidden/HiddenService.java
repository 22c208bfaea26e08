/*
 * Stand-in for the terminal's hidden service: the manufacturing data block (MDB), which the device keeps in its
 * own storage, is served here from an image handed to the constructor.
 */
package device.hidden;

import java.util.Arrays;

public class HiddenService extends IHiddenService.Stub {
    public static final String TAG = "HiddenService";

    private final byte[] mImage;

    public HiddenService(byte[] image) {
        mImage = image;
    }

    /** The text at offset, up to length bytes or the first NUL. */
    public String readStringMDB(int offset, int length) {
        int end = offset;
        while (end < offset + length && mImage[end] != 0) {
            end++;
        }
        return new String(mImage, offset, end - offset);
    }

    public byte[] readBytesMDB(int offset, int length) {
        return Arrays.copyOfRange(mImage, offset, offset + length);
    }
}
