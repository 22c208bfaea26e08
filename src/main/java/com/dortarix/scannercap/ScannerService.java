/*
 * Runs a foreground service that drives a barcode module over a serial port using SSI packets and
 * delivers decoded barcodes either as a broadcast or as typed key events. ScanActionReceiver
 * handles broadcast intents on the main thread: it writes session packets through writeData and
 * arms the StopSession timeout. ReadThread frames incoming bytes into packets and hands each one
 * to onDataReceived, which cancels the timeout, acknowledges the packet and delivers the result.
 * The two sides share currentIntent, which carries the latest SCAN_START request to the decode
 * that answers it, and mHandler, which holds the timeout. onCreate must open the port before any
 * write can succeed.
 */
package com.dortarix.scannercap;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dortarix.cap2dapi.SsiCodeTypes;
import com.dortarix.cap2dapi.SsiCommands;
import com.dortarix.cap2dapi.SsiPacket;
import com.dortarix.scannercap.logging.Logger;

import device.service.IDeviceService;
import device.utils.serial.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class ScannerService extends Service
{

    /**
     * Lookup table for asHex: index 0 to 15 maps a nibble to its lowercase hex digit.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /** Receive broadcasts */
    BroadcastReceiver receiver = new ScanActionReceiver();
    /**
     * Bound to the thread that constructs the service, so StopSession runs there; the read thread
     * only removes it.
     */
    Handler mHandler = new Handler();

    private final LocalBinder mBinder = new LocalBinder();
    private SerialPort mSerialPort;
    private InputStream mReader;
    private ReadThread mReadThread;
    private IDeviceService mDeviceService;
    /**
     * Latest SCAN_START intent, set by the receiver and taken with getAndSet(null) by the decode
     * handler, so each request is answered by at most one decode; when it is null, or its EVENT
     * extra is 0, the barcode is typed as keys.
     */
    private final AtomicReference<Intent> currentIntent = new AtomicReference<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Same-process clients cast this to LocalBinder to reach the service instance directly.
        return mBinder;
    }

    private IDeviceService getDeviceService()
    {
        // Looked up once and cached; later calls reuse the same proxy.
        if ( mDeviceService == null )
        {
            mDeviceService = IDeviceService.Stub.asInterface( ServiceManager.getService( "DeviceService" ) );
        }
        return mDeviceService;
    }

    private Notification createNotification()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The trigger preference defaults to an empty string, which still goes through the
        // formatted message; only the exact value Off selects the off text.
        String text = preferences.getString("trigger", "");

        if( "Off".equals(text) )
            text = getString(R.string.service_keycode_off);
        else
            text = getString(R.string.service_keycode, text);

        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        // Tapping the notification opens SettingsActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // setWhen(0) and setOngoing(true) keep a fixed entry that the user cannot dismiss while
        // the service runs in the foreground.
        Notification notification = builder.setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher_barcode)
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        return notification;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initializeLogging();

        // R.string.app_name doubles as the notification id; the UPDATE_SETTINGS branch posts with
        // the same id, so its notification replaces this one.
        startForeground(R.string.app_name, createNotification());
        initialSetup();

        Logger.i("Service","startup");

        try
        {
            // A RemoteException here is only printed, so startup continues even if the power call
            // fails.
            getDeviceService().setExpansion3p3vPower(true);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter("com.handheld.scannercap.SCAN_START");
        filter.addAction("com.handheld.scannercap.SCAN_STOP");
        filter.addAction("com.handheld.scannercap.SEND_RAW");
        filter.addAction("com.handheld.scannercap.UPDATE_SETTINGS");
        filter.addAction("com.handheld.scannercap.SET_RETURN_METHOD");
        // Only broadcasts from senders holding this permission are delivered to the receiver.
        registerReceiver(receiver, filter, "com.handheld.scannercap.permission.SCANNER", null);

        try
        {
            mSerialPort = new SerialPort(new File(""), 9600, 0);
            mReader = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            // The read thread starts before the setup packet is written, so the module's reply is
            // already being read.
            mReadThread.start();

            // Setup packet with the permanent status flag and an empty payload, written with a
            // wakeup byte.
            SsiPacket setUpSSI = new SsiPacket('\u00c6', SsiPacket.Source.HOST);
            setUpSSI.status.permanent = true;
            setUpSSI.data = new char[] {};
            writeData(setUpSSI.getBytes(), true);

            // The ready toast appears only when opening the port and the setup write raise no
            // IOException; if the port fails to open, mSerialPort stays null and every later
            // writeData returns false.
            Toast.makeText(this, R.string.service_is_ready, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initialSetup()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs once per install: setup_v1 is saved only after the sound files are copied and their
        // URIs stored, so an interrupted run repeats on the next start.
        if( !prefs.getBoolean("setup_v1", false) )
        {
            //copy required files
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            copyFromAsset("ScanFail.wav", folder);
            copyFromAsset("ScanSuccess.wav", folder);
            copyFromAsset("ScanSuccess2.wav", folder);
            copyFromAsset("ScanSuccess3.wav", folder);

            SharedPreferences.Editor editor = prefs.edit();
            // Only ScanSuccess and ScanFail become stored defaults; the other two copies are just
            // placed in the notifications folder.
            Uri success = getMediaContentUri(new File(folder, "ScanSuccess.wav"));
            if (success != null)
                editor.putString("sound_success", success.toString());
            Uri error = getMediaContentUri(new File(folder, "ScanFail.wav"));
            if (error != null)
                editor.putString("sound_error", error.toString());
            editor.putBoolean("setup_v1", true);
            editor.apply();
        }
    }

    private void copyFromAsset(String assetFile, File targetFolder)
    {
        File t = new File(assetFile);
        // getName drops any folder part of the asset path, so the copy lands directly in
        // targetFolder.
        File newSoundFile = new File(targetFolder, t.getName());

        try (InputStream fis = getAssets().open(assetFile);
             FileOutputStream fos = new FileOutputStream(newSoundFile))
        {
            // Copies in chunks of up to 512000 bytes until read returns -1; a short asset takes
            // one pass.
            byte[] readData = new byte[512000];
            int i = fis.read(readData);

            while (i != -1)
            {
                fos.write(readData, 0, i);
                i = fis.read(readData);
            }

            // Closed before the scan request so the media scanner sees the complete file; the
            // later close by try-with-resources has no further effect.
            fos.close();

            // make file accessible as ringtone
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newSoundFile.getPath())));
        }
        catch (IOException io)
        {
            // A copy failure is only printed; initialSetup still goes on to look up the file.
            io.printStackTrace();
        }
    }

    /**
     * Gets the content:// URI from the given corresponding path to a file
     * @return content Uri
     */
    private Uri getMediaContentUri(File soundFile)
    {
        // Stays null when the file has neither a media row nor a copy on disk.
        Uri uri = null;
        String filePath = soundFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        }
        else if (soundFile.exists())
        {
            // No row yet but the file exists: insert one holding just its path and return the new
            // row's URI.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, filePath);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null)
            cursor.close();

        return uri;
    }

    @Override
    public void onDestroy()
    {
        Logger.w("Service", "onDestroy");
        try
        {
            // Unregisters first so no new scan commands reach writeData while the port is being
            // closed.
            unregisterReceiver(receiver);
            if (mSerialPort != null)
            {
                // The interrupt ends the read loop at its next check, then the reader and port are
                // closed.
                mReadThread.interrupt();
                mReader.close();
                mSerialPort.closePort();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void initializeLogging()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Write data to SerialPort
     *
     * @param buffer data to write
     * @param wake send a wakeup byte first
     */
    protected boolean writeData(byte[] buffer, boolean wake)
    {
        // Returns false without writing when the port never opened, when the buffer is null (as
        // with a SEND_RAW intent lacking its DATA extra) or on an IOException.
        if (mSerialPort != null && buffer != null)
        {
            try
            {
                if (wake)
                {
                    // A single zero byte and a 100 ms pause precede the packet; the pause blocks
                    // the calling thread, which is the main thread for receiver and StopSession
                    // writes.
                    byte WAKEUP[] = {0};
                    mSerialPort.getOutputStream().write(WAKEUP);
                    SystemClock.sleep(100);
                }

                Logger.i("SerialPort", "Write " + asHex(buffer));
                mSerialPort.getOutputStream().write(buffer);
                return true;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Handle received serial data
     * @param packet packet
     * @param raw raw data
     */
    protected void onDataReceived(SsiPacket packet, CharSequence raw)
    {
        String result;
        Logger.i("SerialPort", "Packet: " + packet);
        switch (packet.opcode)
        {
            // Decode data: data[0] holds the code type and the remaining chars are the barcode.
            case '\u00f3':
                // Cancels the timeout so a successful decode does not also produce the failure
                // beep and the null result.
                mHandler.removeCallbacks(StopSession);
                // The ACK is written from its own short-lived thread rather than the read thread
                // that called this method.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        writeData(SsiPacket.ACK.getBytes(), false);
                    }
                }).start();
                // For data {type, 'A', 'B'} the barcode text is AB.
                String data = String.valueOf(Arrays.copyOfRange(packet.data, 1, packet.data.length));
                result = "Type: " + SsiCodeTypes.getName(packet.data[0]) + ", Data: " + data;
                playBeep("sound_success");

                Intent request = currentIntent.getAndSet(null);
                // Consumes the pending request: EVENT 1 sends the barcode as a SCAN_RESULT
                // broadcast, any other non-zero EVENT sends nothing, and a missing request or
                // EVENT 0 falls through to typing.
                if(request != null && request.getIntExtra("com.handheld.scannercap.extra.EVENT", 0) != 0) {
                    //event enabled
                    if(request.getIntExtra("com.handheld.scannercap.extra.EVENT", 0) == 1)
                    {
                        Intent intent = new Intent("com.handheld.scannercap.SCAN_RESULT");
                        intent.putExtra("com.handheld.scannercap.extra.DATA", data);
                        intent.putExtra("com.handheld.scannercap.extra.TYPE", (int)packet.data[0]);
                        sendBroadcast(intent);
                    }
                } else {
                    //type data as key events

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String prefix = getKeyValue(preferences, "prefix", "prefix_custom");
                    Logger.i("SerialPort", "prefix='" + prefix + "'");

                    String suffix = getKeyValue(preferences, "suffix", "suffix_custom");
                    Logger.i("SerialPort", "suffix='" + suffix + "'");

                    // With prefix set to space and suffix set to \n, barcode AB becomes a space,
                    // A, B and a newline.
                    data = prefix + data + suffix;

                    // -1 is KeyCharacterMap.VIRTUAL_KEYBOARD, the built-in virtual keyboard map
                    // used to turn characters into key presses.
                    KeyCharacterMap characterMap = KeyCharacterMap.load(-1);

                    // getEvents returns null when some character has no key sequence on this map,
                    // and then nothing is typed.
                    KeyEvent[] events = characterMap.getEvents(data.toCharArray());

                    Instrumentation m_Instrumentation = new Instrumentation();

                    if (events != null)
                    {
                        for (KeyEvent event : events)
                        {
                            // sendKeySync injects each event into the focused window and blocks
                            // until it is handled; it may not run on the main thread, and here it
                            // runs on the read thread.
                            m_Instrumentation.sendKeySync(event);
                        }
                    }
                    else
                    {
                        Logger.i("SerialPort", "Unable to convert [" + data + "] to KeyEvents");
                    }
                }
                break;

            case '\u00d0':
                result = "Received ACK from module";
                break;

            case '\u00d1':
                // data[0] holds the module's error code.
                result = "Received NAK from module with error code " + (int) packet.data[0];
                break;

            default:
                // Any other opcode is forwarded unparsed as raw on an action named after the
                // opcode; LocalBroadcastManager delivers it only to receivers inside this process.
                result = "Unhandled packet of type " + SsiCommands.getName(packet.opcode) + " sent on com.handheld.scannercap.raw." + SsiCommands.getName(packet.opcode);
                Intent rawdata = new Intent("com.handheld.scannercap.raw." + SsiCommands.getName(packet.opcode) );
                rawdata.putExtra("com.handheld.scannercap.extra.DATA", raw);
                LocalBroadcastManager.getInstance(this).sendBroadcast(rawdata);
                break;
        }
        Logger.i("SerialPort", result);
    }

    private String getKeyValue(SharedPreferences preferences, String key, String key_custom)
    {
        // Maps the stored token to text: - (the default) to nothing, \n and \t to newline and tab,
        // space to a blank, custom to the hex codes stored under key_custom; any other value is
        // used unchanged.
        String value = preferences.getString(key, "-");

        switch (value)
        {
            case "-":
                value = "";
                break;
            case "\\n":
                value = "\n";
                break;
            case "\\t":
                value = "\t";
                break;
            case "space":
                value = " ";
                break;
            case "custom":
                value = parseCustomHex(preferences.getString(key_custom, ""));
                break;
        }

        return value;
    }

    private String parseCustomHex(String custom)
    {
        String value = "";

        // Example: "0D 0A" yields a carriage return and a newline. Tokens that fail to parse as
        // hex, including the empty ones left by doubled spaces, and values that are not code
        // points throw IllegalArgumentException and are skipped.
        String[] hex = custom.split(" ");

        for (String s : hex)
        {
            try
            {
                int code = Integer.parseInt(s, 16);
                char[] c = Character.toChars(code);
                value += c[0];
            } catch (IllegalArgumentException e)
            {
                // not a character code: left out
            }
        }

        return value;
    }

    private void playBeep(String key)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key holds a URI string such as the ones initialSetup stores; when it is unset, the
        // fallback text is parsed as a URI too. Any failure, including getRingtone returning null,
        // is caught and logged so scan delivery continues.
        String alarms = preferences.getString(key, "default ringtone");
        Uri uri = Uri.parse(alarms);
        Log.i("playSound", "play " + uri);
        try
        {
            Ringtone r = RingtoneManager.getRingtone(this, uri);
            r.play();
        }
        catch (Exception e)
        {
            Log.e("playSound", "unable to play " + uri, e);
        }
    }

    // Formats bytes as space-separated hex for logging
    public static String asHex( byte[] buf) {
        // Three chars per byte with a trailing space, for example {0x0A, 0xFF} gives "0a ff ". The
        // mask before the shift also handles negative bytes: 0xFF gives nibbles 15 and 15.
        char[] chars = new char[ 3 * buf.length ];
        for ( int i = 0; i < buf.length; ++i ) {
            chars[ 3 * i ] = HEX_CHARS[ ( buf[ i ] & 0xF0 ) >>> 4 ];
            chars[ 3 * i + 1 ] = HEX_CHARS[ buf[ i ] & 0x0F ];
            chars[ 3 * i + 2 ] = ' ';
        }
        return new String( chars );
    }

    public class ScanActionReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread; only the five actions registered in onCreate reach this
            // method.
            if (intent.getAction().equals("com.handheld.scannercap.SCAN_START"))
            {
                //start scan
                currentIntent.set(intent);

                // Cancels any earlier timeout so only the newest request's timer runs.
                mHandler.removeCallbacks(StopSession);

                //end pending session
                SsiPacket STOP_SESSION = new SsiPacket('\u00e5', SsiPacket.Source.HOST);
                // Stops any session still open, then starts a new one; each write sends its own
                // wakeup byte and waits 100 ms.
                STOP_SESSION.data = new char[]{};
                writeData(STOP_SESSION.getBytes(), true);

                //begin session
                SsiPacket START_SESSION = new SsiPacket('\u00e4', SsiPacket.Source.HOST);
                START_SESSION.data = new char[]{};
                writeData(START_SESSION.getBytes(), true);

                //schedule session end
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScannerService.this);
                // session_timeout is in seconds, default 10, giving 10000 ms; if no decode cancels
                // it first, StopSession ends the session and reports failure.
                mHandler.postDelayed(StopSession, preferences.getInt("session_timeout", 10) * 1000);
            } else if (intent.getAction().equals("com.handheld.scannercap.SCAN_STOP"))
            {
                // Cancelling the timeout means an explicit stop sends no failure beep and no null
                // result.
                mHandler.removeCallbacks(StopSession);

                //end pending session if any
                SsiPacket STOP_SESSION = new SsiPacket('\u00e5', SsiPacket.Source.HOST);
                STOP_SESSION.data = new char[]{};
                writeData(STOP_SESSION.getBytes(), true);
            } else if (intent.getAction().equals("com.handheld.scannercap.SEND_RAW"))
            {

                // Forwards the caller's bytes unchanged after a wakeup byte; a missing extra makes
                // writeData return false and nothing is sent.
                writeData(intent.getByteArrayExtra("com.handheld.scannercap.extra.DATA"), true);
            } else if (intent.getAction().equals("com.handheld.scannercap.UPDATE_SETTINGS"))
            {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Rebuilds the notification from the current trigger preference and posts it under
                // the foreground id, replacing the one shown.
                mNotificationManager.notify(R.string.app_name, createNotification());
            } else if (intent.getAction().equals("com.handheld.scannercap.SET_RETURN_METHOD"))
            {
                // Stores the return method under the action name, or 0 when the extra is absent.
                int returnMethod = intent.getIntExtra("com.handheld.scannercap.extra.DATA", 0);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("com.handheld.scannercap.SET_RETURN_METHOD", returnMethod);
                editor.apply();
            }

        }
    }

    /**
     * Timeout action: ends the session, plays the error sound and broadcasts SCAN_RESULT with null
     * data and type so listeners learn the scan produced nothing.
     */
    private Runnable StopSession = new Runnable()
    {
        @Override
        public void run()
        {
            SsiPacket STOP_SESSION = new SsiPacket('\u00e5', SsiPacket.Source.HOST);
            STOP_SESSION.data = new char[]{};
            ScannerService.this.writeData(STOP_SESSION.getBytes(), true);
            playBeep("sound_error");

            Intent intent = new Intent("com.handheld.scannercap.SCAN_RESULT");
            // TYPE is put as a null String here, while a successful decode puts an int, so
            // receivers reading it with getIntExtra get their default value.
            intent.putExtra("com.handheld.scannercap.extra.DATA", (String)null);
            intent.putExtra("com.handheld.scannercap.extra.TYPE", (String)null);
            sendBroadcast(intent);
        }
    };

    private class ReadThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            StringBuilder dataBuffer = new StringBuilder();

            dataBuffer.setLength(0);

            // Polls available() until interrupted or the port is gone, reading one byte per pass.
            while (!isInterrupted() && (mSerialPort != null))
            {
                try
                {
                    if (mReader.available() > 0)
                    {

                        // Bytes are kept as chars 0 to 255; with available() above 0, read returns
                        // a byte rather than -1.
                        dataBuffer.append((char)mReader.read());

                        if(dataBuffer.length() > 0)
                        {
                            // The first byte is the length field, and a full packet is that value
                            // plus 2; for example, a first byte of 5 waits until 7 bytes are
                            // buffered.
                            int len = dataBuffer.charAt(0);

                            // A zero length cannot frame a packet, so the whole buffer is dropped
                            // and framing restarts with the next byte.
                            if(len == 0) //invalid
                            {
                                dataBuffer.delete(0, dataBuffer.length());
                                continue;
                            }
                            len += 2;

                            if( dataBuffer.length() >= len )
                            {
                                // Copy to get full packet
                                CharSequence raw = dataBuffer.subSequence(0, len );
                                // subSequence copies into a new String, so raw stays intact after
                                // the delete; the delete leaves any following bytes at the front
                                // as the start of the next packet, and onDataReceived runs on this
                                // thread.
                                SsiPacket packet = SsiPacket.parse(raw);
                                // Now discard it
                                dataBuffer.delete(0, len );
                                onDataReceived(packet, raw);
                            }
                        }
                    }
                } catch (IOException e)
                {
                    // An IOException ends the thread; no more packets are read until the service
                    // is created again.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public class LocalBinder extends Binder
    {
        public ScannerService getService()
        {
            return ScannerService.this;
        }
    }
}
