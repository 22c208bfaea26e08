// Stand-in: the terminal's hidden service, which reads the manufacturing data block (MDB).
package device.hidden;

interface IHiddenService {
    String readStringMDB(int offset, int length);
    byte[] readBytesMDB(int offset, int length);
}
