/*
 * Provides, under Robolectric, the platform pieces and terminal services that the scanner service
 * talks to. start registers a media provider, media player info and three device services.
 * recorder builds proxies that log each call, and send and written use the module end of the last
 * opened SerialPort. Tests call start before building the service, then drive it with send and
 * read its output with written, while await pumps the main looper until asynchronous work lands.
 */
package com.dortarix.scannercap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.dortarix.cap2dapi.SsiPacket;

import device.hidden.HiddenService;
import device.hidden.IHiddenService;
import device.power.DevicePowerManager;
import device.power.IDevicePowerManager;
import device.service.DeviceService;
import device.service.IDeviceService;
import device.utils.serial.SerialPort;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

/** What Android and the terminal's system server do for the project's code on the device. */
public class Host {
    /** The platform's media provider: it keeps the rows inserted and answers the _data query. */
    public static class Media extends ContentProvider {
        /**
         * Index i in the list is row id i+1, so the n-th insert returns an id of n. A duplicate
         * path gets a new id, but query finds its first one.
         */
        final List<String> mPaths = new ArrayList<>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            mPaths.add(values.getAsString("_data"));
            return ContentUris.withAppendedId(uri, mPaths.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            // Matches only on the first selection argument and ignores the uri, projection and
            // selection text. A known path gives one row, otherwise the cursor is empty.
            if (mPaths.contains(args[0])) cursor.addRow(new Object[] {mPaths.indexOf(args[0]) + 1, args[0]});
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A platform service that records each call and answers with the type's default. */
    public static <T> T recorder(Class<T> type, List<Object[]> calls) {
        // Each call is stored as [methodName, args...]. Primitive non-void methods return that
        // type's default, read from a fresh one-element array (0, false), and all other methods
        // return null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
            if (args != null) call.addAll(Arrays.asList(args));
            calls.add(call.toArray());
            Class<?> result = method.getReturnType();
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }

    /** @return the text that the injected key events type */
    public static String typed(List<Object[]> calls) {
        StringBuilder text = new StringBuilder();
        // A Collections.synchronizedList must be locked while iterating, because other threads may
        // append calls during the walk.
        synchronized (calls) {
            for (Object[] call : calls) {
                // Only injectInputEventToTarget calls count. A key-down whose Unicode char under
                // its meta state is nonzero adds that char, so key-ups and modifier keys add
                // nothing.
                KeyEvent event = call[0].equals("injectInputEventToTarget") ? (KeyEvent) call[1] : null;
                int c = event == null ? 0 : event.getUnicodeChar(event.getMetaState());
                if (c != 0 && event.getAction() == KeyEvent.ACTION_DOWN) text.append((char) c);
            }
        }
        return text.toString();
    }

    /** @return a remote client of the registered service: its calls cross parcels */
    public static IBinder remote(String name) throws RemoteException {
        IBinder registered = ServiceManager.getService(name);
        IBinder local = registered.queryLocalInterface(registered.getInterfaceDescriptor()).asBinder();
        return new Binder() {
            // Returning null stops callers from getting the local object, so every call is
            // marshalled into parcels and handled by the service's onTransact.
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /** A manufacturing data block; its image versions are 01.02 (Mar 07 2013), the kernel's 01.02 03 (Dec 25 2013). */
    public static byte[] mdb() {
        // Fills a 4096-byte block at fixed offsets; every byte not written stays zero.
        byte[] image = new byte[4096];
        byte[] version = {'0', '1', '0', '2', 0, 0, (byte) 0xdd, 0x07, 3, 7};
        for (int offset : new int[] {4, 36, 68, 284}) System.arraycopy(version, 0, image, offset, version.length);
        System.arraycopy(new byte[] {'0', '1', '0', '2', '0', '3', (byte) 0xdd, 0x07, 12, 25}, 0, image, 100, 10);
        System.arraycopy("20130307".getBytes(), 0, image, 3584, 8);
        System.arraycopy("SN12345678".getBytes(), 0, image, 3692, 10);
        System.arraycopy("PM60-1234".getBytes(), 0, image, 3736, 9);
        return image;
    }

    /** Registers the terminal's services, as its system server does. */
    public static void start() {
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowServiceManager.addBinderService(HiddenService.TAG, IHiddenService.class, new HiddenService(mdb()));
        ShadowServiceManager.addBinderService("DevicePowerManager", IDevicePowerManager.class,
                new DevicePowerManager("Good", "BT0042", true, false, new int[] {15, 5}));
        ShadowServiceManager.addBinderService("DeviceService", IDeviceService.class, new DeviceService(app()));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** @return what the program wrote to the module since the last call, at least so many bytes */
    public static String written(int atLeast) throws Exception {
        // Waits until at least atLeast bytes are available, or until await gives up, then drains
        // everything that is available. With 0 it returns whatever is there now, possibly "".
        InputStream line = SerialPort.lastOpened().getModuleInputStream();
        await(() -> line.available() >= atLeast);
        return ScannerService.asHex(line.readNBytes(line.available()));
    }

    /** The module sends a packet. */
    public static void send(char opcode, char... data) throws Exception {
        // DECODER marks the packet as coming from the module, and getBytes adds the length and
        // checksum.
        SsiPacket packet = new SsiPacket(opcode, SsiPacket.Source.DECODER);
        packet.data = data;
        SerialPort.lastOpened().getModuleOutputStream().write(packet.getBytes());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean await(Condition condition) throws Exception {
        // Each round sleeps 10 ms, then idles the main looper so posted work runs. After 500
        // rounds the condition is checked once more and that result is returned, which is false on
        // timeout.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.holds();
    }
}
