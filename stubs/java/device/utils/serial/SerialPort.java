/*
 * Stand-in for the terminal's serial line, with the scanner module at its far end. The line is kept in memory:
 * what the program writes can be read at the module's end, and what the module's end writes is what the program
 * reads. The start and the tests play the module there, through lastOpened().
 */
package device.utils.serial;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class SerialPort {
    private static SerialPort sLastOpened;

    private final Line mToModule = new Line();
    private final Line mFromModule = new Line();

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        sLastOpened = this;
    }

    /** @return the line that was opened last */
    public static SerialPort lastOpened() {
        return sLastOpened;
    }

    public InputStream getInputStream() {
        return mFromModule.input;
    }

    public OutputStream getOutputStream() {
        return mToModule.output;
    }

    /** @return what the module reads: the bytes the program wrote */
    public InputStream getModuleInputStream() {
        return mToModule.input;
    }

    /** @return where the module writes: the bytes the program reads */
    public OutputStream getModuleOutputStream() {
        return mFromModule.output;
    }

    public void closePort() {
        mToModule.close();
        mFromModule.close();
    }

    public boolean isClosed() {
        return mToModule.mClosed;
    }

    /** One direction of the line. */
    private static class Line {
        private final ArrayDeque<Integer> mBytes = new ArrayDeque<>();
        private boolean mClosed;

        synchronized void close() {
            mClosed = true;
            notifyAll();
        }

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                synchronized (Line.this) {
                    try {
                        while (mBytes.isEmpty() && !mClosed) {
                            Line.this.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    return mBytes.isEmpty() ? -1 : mBytes.poll();
                }
            }

            /** A reader that polls an empty line waits a little for data, as on the device. */
            @Override
            public int available() {
                synchronized (Line.this) {
                    try {
                        if (mBytes.isEmpty() && !mClosed) {
                            Line.this.wait(10);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return mBytes.size();
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (Line.this) {
                    if (mClosed) {
                        throw new IOException("serial line closed");
                    }
                    mBytes.add(b & 0xff);
                    Line.this.notifyAll();
                }
            }
        };
    }
}
