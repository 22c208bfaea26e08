/*
 * Implements the IHiJackService binder interface on top of one HiJackManager. The constructor
 * starts a handler thread and registers a settings observer on it. It then opens the database and
 * sends an init message to that thread 500 ms later, so the key map is empty until initialization
 * runs. Key lookups and data edits synchronize on the service. The key character map file for the
 * device can be replaced by a copy that a native check accepts, and its file name is recorded in
 * the device row's convert symbol.
 */
package device.hijack;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class HiJackService extends IHiJackService.Stub {
	static {
		try {
			// Provides checkKCMapFile. If the library fails to load, calling that native method
			// fails.
			System.loadLibrary("device_hijack");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String TAG = "HiJackService";
	private static final String VENDOR_KCM_DIR = "/data/system/devices/keychars/";
	private static final int IN_KEY = 0;
	private static final int OUT_KEY = 1;
	private static final int INIT_MSG = 0;

	private final Context mContext;
	private HiJackManager mHiJackManager;	
	HandlerThread mThread;
	Handler mHandler;

	int mTestModeEnabled = 0;

	public HiJackService(Context context) {
		mContext = context;		
		
		mThread = new HandlerThread("HiJackService");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case INIT_MSG:
					if (mHiJackManager != null) {
						mHiJackManager.initialization();
					}
					break;
				}
			}
		};

		SettingsObserver observer = new SettingsObserver(mHandler);
		observer.observe();

		mHiJackManager = new HiJackManager(context, new HiJackDBHelper(context));
		mHiJackManager.open();
		mHandler.sendEmptyMessageDelayed(INIT_MSG, 500);
	}

	@Override
	public String getCurrentKCMapFile() throws RemoteException {
    	HiJackData deviceInfo = mHiJackManager.getDeviceInfo();	
		return deviceInfo.getConvertSymbol().isEmpty() ? deviceInfo.getDefaultSymbol() : deviceInfo.getConvertSymbol();
	}

	@Override
	public int changeKCMapFile(String path) throws RemoteException {
		//validate file
		int result = checkKCMapFile(path);
		if (result == 0) {    		
			//get database info
    		HiJackData deviceInfo = mHiJackManager.getDeviceInfo();
    		//delete old kcm file
    		removeKCMapFile(deviceInfo);
    		//set file path
    		String keyPath = path;
    		String storePath = VENDOR_KCM_DIR + deviceInfo.getDefaultSymbol();
    		//copy file
    		try (InputStream is = new FileInputStream(keyPath);
	    		OutputStream os = new FileOutputStream(storePath)) {
	    		
	    		byte[] buf = new byte[1024];
	    		int len = 0;
	    		while ((len = is.read(buf, 0, 1024)) != -1) {
	    			os.write(buf, 0, len);
	    		}
	    		
	    		os.close();
	    		is.close();	
	    		//change file permission
	    		FileUtils.setPermissions(storePath, 0775, -1, -1);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		return -16;
	    	}	
    		//get file name
    		int start = keyPath.lastIndexOf('/');
    		keyPath = keyPath.substring(start + 1);   		
    		deviceInfo.setConvertSymbol(keyPath);		//modify convertSymbol    		
    		//update database
    		if (mHiJackManager.chgData(deviceInfo) == 0){
    			removeKCMapFile(deviceInfo);
    			result = -16;
    		}    		
    	}		
		return result;
		
	}
	
	
	/**
	 * Acts only when a replacement name is recorded. It clears the name in the database first and
	 * then deletes the file. If either step fails, it restores the old name and returns false, so
	 * the database and the file stay consistent.
	 */
	private boolean removeKCMapFile(HiJackData deviceInfo) {
		if (!deviceInfo.getConvertSymbol().isEmpty()) {
			String filePath = VENDOR_KCM_DIR
					+ deviceInfo.getDefaultSymbol();
			File file = new File(filePath);
			if (file != null && file.exists()) {
				String tmp = deviceInfo.getConvertSymbol();
				deviceInfo.setConvertSymbol("");
				if (mHiJackManager.chgData(deviceInfo) > 0 && file.delete()) {
					return true;					
				} else {					
					deviceInfo.setConvertSymbol(tmp);
					mHiJackManager.chgData(deviceInfo);
				}
			} else {				
				Log.e(TAG, "No such file or directory (" + filePath + ")");
			}
		}

		return false;
	}	
	
	@Override
	public boolean removeKCMapFile() throws RemoteException {		
		HiJackData deviceInfo = mHiJackManager.getDeviceInfo();
		return removeKCMapFile(deviceInfo);
	}

	@Override
	public int getTestMode() throws RemoteException {
		return mTestModeEnabled;
	}

	/**
	 * This cache belongs to the service and is separate from the manager's own cache.
	 * setAllHiJackData clears both.
	 */
	private int[] mKeyCodeCache = new int[] { -1, -1 };

	@Override
	public int hijackingKey(int keyCode, boolean convert) throws RemoteException {
		synchronized (this) {
			int rtn = -1;

			if (convert && keyCode == mKeyCodeCache[IN_KEY]) {
				return mKeyCodeCache[OUT_KEY];
			} else {
				HiJackData data = mHiJackManager.selData(keyCode);

				if (data != null) {
					if (!data.getActivityNameOfExecuteApp().isEmpty()) {
						Intent intent = new Intent(Intent.ACTION_RUN);
						intent.setComponent(new ComponentName(data
								.getPackageNameOfExecuteApp(), data.getActivityNameOfExecuteApp()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						rtn = 0;
					} else {
						if (data.getConvertKeyCode() != keyCode) {
							rtn = data.getConvertKeyCode();
						}
					}
				}

				mKeyCodeCache[IN_KEY] = keyCode;
				mKeyCodeCache[OUT_KEY] = rtn;
				return rtn;
			}
		}
	}

	@Override
	public HijackingKeys[] getHijackingKeys() {
		synchronized (this) {
			return mHiJackManager.getHijackingKeys();
		}
	}

	@Override
	public int setAllHiJackData(HiJackData[] dataList) {
		synchronized (this) {
			mKeyCodeCache = new int[] { -1, -1 };
			return mHiJackManager.setAllData(dataList);
		}
	}

	@Override
	public HiJackData[] getAllHiJackData() {
		synchronized (this) {
			return mHiJackManager.getAllData();
		}
	}
	
	/**
	 * Reads the secure setting outside the lock and stores it with 0 as the default. The observer
	 * calls this once when it registers and again on each change.
	 */
	public void updateSettings() {
	        ContentResolver resolver = mContext.getContentResolver();
		synchronized (this) {
			mTestModeEnabled = Settings.Secure.getInt(resolver,
                "testmode_enabled", 0);
		}
	}		

	/**
	 * Change callbacks are delivered on the service's handler thread, because the observer is
	 * built with mHandler.
	 */
	class SettingsObserver extends ContentObserver {
		SettingsObserver(Handler handler) {
			super(handler);
		}

		void observe() {
			ContentResolver resolver = mContext.getContentResolver();
			resolver.registerContentObserver(Settings.Secure.getUriFor(
					"testmode_enabled"), false, this);
			updateSettings();
		}

		@Override
		public void onChange(boolean selfChange) {
			updateSettings();
		}
	}

	private native int checkKCMapFile(String path);	
}
