/*
 * Keeps key remappings for input device 0 in the SQLite table and mirrors them in an in-memory map
 * keyed by default key code, which is what key lookups read. open must run before any other call,
 * because every query uses the database it stores. initialization then either fills the table from
 * the device's key files and a string-array resource, or reloads the stored rows into the map.
 * addData, chgData and delData write to the database and update the map only when the write
 * succeeds. The database, helper, context, device, key list and map are static, so constructing a
 * second manager replaces them for all instances.
 */
package device.hijack;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HiJackManager {
	
	private static final String TAG = "HiJackManager";
	private static final int IN_KEY = 0;
	private static final int OUT_KEY = 1;
	
	private static SQLiteDatabase mDB;
	private static HiJackDBHelper mDBHelper;
	private static InputDevice mInputDevice;
	private static Context mContext;
	private static HijackingKeys[] mHijackingKeys;
	private static HashMap<Integer, HiJackData> mHiJackMap;
	
	/**
	 * The order of these columns sets the cursor indices that parseData and getAllData read, so
	 * reordering it shifts every field.
	 */
	private static String[] HIJACK_TABLE_COLUMNS = {HiJackDBHelper.HIJACK_ID, HiJackDBHelper.HIJACK_LABEL, 
													HiJackDBHelper.HIJACK_DEFAULT_KEYCODE, HiJackDBHelper.HIJACK_DEFAULT_SYMBOL, 
													HiJackDBHelper.HIJACK_DEFINE_KEYCODE, HiJackDBHelper.HIJACK_DEFINE_SYMBOL, 
													HiJackDBHelper.HIJACK_CONVERT_KEYCODE, HiJackDBHelper.HIJACK_CONVERT_SYMBOL, 
													HiJackDBHelper.HIJACK_ACTIVITY_NAME_OF_EXECUTE_APP, HiJackDBHelper.HIJACK_PACKAGE_NAME_OF_EXECUTE_APP};

	public HiJackManager(Context context, HiJackDBHelper helper) {
		mContext = context;
		mDBHelper = helper;
		mHiJackMap = new HashMap<Integer, HiJackData>();
	}
	
	public void open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
	}
	
	public void close()	{
		mDBHelper.close();
	}
	
	/**
	 * A row whose default key code is -1 holds the device label. If that label differs from the
	 * current device name, the table is dropped and rebuilt from the defaults; otherwise the
	 * stored rows are loaded into the map.
	 */
	public void initialization() {
      boolean isDoinit = false;
      if (!checkInit()){
         isDoinit = true;
      }else{
         // An existing table with no -1 row makes getDeviceInfo return null, and this comparison
         // then throws.
         if (getDeviceInfo().getLabel().equals(getInputDevice().getName())){
            isDoinit = false;
         }else{
            mDBHelper.regenerateTable(mDB, HiJackDBHelper.HIJACK_TABLE);
            isDoinit = true;
         }
      }

      if (isDoinit){
         initData();
      }else{
         getAllData();
      }
   }
	
	private boolean checkInit() {
		long count = DatabaseUtils.queryNumEntries(mDB, HiJackDBHelper.HIJACK_TABLE);		
        return count > 0;
	}
	
	/**
	 * The device with id 0 is cached after the first successful lookup. If it is null, the lookup
	 * runs again on the next call.
	 */
	private InputDevice getInputDevice() {
		if (mInputDevice == null){
			InputManager inputManager = (InputManager)mContext.getSystemService(
		            Context.INPUT_SERVICE);			
			mInputDevice = inputManager.getInputDevice(0);
		}
		return mInputDevice;
	}
	
	/**
	 * Each resource entry must split into exactly six colon-separated fields, or it is skipped. An
	 * empty define field falls back to the default one, so "Lbl:SYM:10:::0" gives define symbol
	 * SYM and define key code 10. A non-numeric code field throws NumberFormatException. The
	 * parsed array is built once and then reused.
	 */
	public HijackingKeys[] getHijackingKeys() {
		if (mHijackingKeys == null) {
			// entries: label:defaultSymbol:defaultKeyCode:defineSymbol:defineKeyCode:flag
			String[] keys_string = mContext.getResources()
					.getStringArray(17236026);
			HijackingKeys keys_data = null;
			
			ArrayList<HijackingKeys> dataList = new ArrayList<HijackingKeys>();
			
			for (String key_string: keys_string) {
				String[] strs = key_string.split(":");
				if (strs.length == 6) {
					keys_data = new HijackingKeys();
					keys_data.setLabel(strs[0]);
					keys_data.setDefaultSymbol(strs[1]);
					keys_data.setDefaultKeyCode(Integer.parseInt(strs[2]));
					keys_data.setDefineSymbol(strs[3].isEmpty() ? strs[1] : strs[3]);
					keys_data.setDefineKeyCode(strs[4].isEmpty() ? Integer.parseInt(strs[2]) : Integer.parseInt(strs[4]));
					keys_data.setFlag(Integer.parseInt(strs[5]));

					dataList.add(keys_data);
				}
			}

			mHijackingKeys = dataList.toArray(new HijackingKeys[dataList.size()]);
		}
		return mHijackingKeys;
	}
	
	/**
	 * Holds the last key looked up and its result. A repeated lookup with convert set returns the
	 * cached result without reading the map. setAllData resets it to {-1, -1}.
	 */
	private int[] mKeyCodeCache = new int[] { -1, -1 };

	/**
	 * Returns 0 after launching the row's activity when one is set. Otherwise it returns the
	 * converted key code, or -1 when there is no row or the converted code equals the input key.
	 * For example, a row for key 10 that converts to 20 returns 20, and a row that converts to 10
	 * returns -1.
	 */
	public int hijackingKey(int keyCode, boolean convert) {

		synchronized (this) {
			int rtn = -1;

			if (convert && keyCode == mKeyCodeCache[IN_KEY]) {
				return mKeyCodeCache[OUT_KEY];
			} else {
				HiJackData data = selData(keyCode);

				if (data != null) {
					if (!data.getActivityNameOfExecuteApp().isEmpty()) {
						Intent intent = new Intent(Intent.ACTION_RUN);
						intent.setComponent(new ComponentName(
								data.getPackageNameOfExecuteApp(),
								data.getActivityNameOfExecuteApp()));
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
	
	/**
	 * The device row is written first, with default key code -1, the device name as label and
	 * "<name>.kcm" as default symbol. The contents of the device's .kl and .kcm files are then
	 * joined into one text. An IOException is logged, and matching continues on whatever text was
	 * read before it.
	 */
	private void initData()	{	
		if (getInputDevice() != null)	{
			StringBuilder result = new StringBuilder();
						
			File inFile = new File("/system/usr/keylayout/"+getInputDevice().getName()+ ".kl");
			File outFile = new File("/system/usr/keychars/"+getInputDevice().getName()+ ".kcm");
			
			addData(getInputDevice().getName(), -1, getInputDevice().getName() + ".kcm", -1,	""	, -1, "", "", "");

			try	{
				if (inFile.exists())	{
					try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
						String aDataRow = "";
						while ((aDataRow = br.readLine()) != null)
							result.append(aDataRow).append('\n');
					}
				}
				
				if (outFile.exists())	{
					try (BufferedReader br = new BufferedReader(new FileReader(outFile))) {
						String aDataRow = "";
						while ((aDataRow = br.readLine()) != null)
							result.append(aDataRow).append('\n');
					}
				}
			} catch (IOException e)	{
				Log.e(TAG, "failed to control file " + e);
			}	
			
			if (getHijackingKeys() != null && getHijackingKeys().length != 0) {
				for (HijackingKeys aRecord : getHijackingKeys()) {
					if (aRecord == null)
						continue;
					// Matches the default symbol with its first eight characters removed, so a
					// shorter symbol throws StringIndexOutOfBoundsException. Each match is stored
					// with its convert fields set equal to its define fields.
					int find = result.indexOf(aRecord.getDefaultSymbol().substring(8), 0);
					if (find >= 0) {
						addData(aRecord.getLabel(), 
								aRecord.getDefaultKeyCode(), 
								aRecord.getDefaultSymbol(), 
								aRecord.getDefineKeyCode(),
								aRecord.getDefineSymbol(), 
								aRecord.getDefineKeyCode(), 
								aRecord.getDefineSymbol(), 
								"", 
								"");
					}

				}
			}
		}
	}
	
	/**
	 * After inserting, the method reads the new row back by id so that the map holds the stored
	 * copy, id included. A default key code of 0 is never put in the map. The device row does
	 * enter it, under -1. The method returns 1 if the insert succeeded and 0 if it failed.
	 */
	public int addData(String label, int defaultKeyCode, String defaultSymbol, int defineKeyCode, 
					   String defineSymbol, int convertKeyCode, String convertSymbol, String activityNameOfExecuteApp, String packageNameOfExecuteApp) {
		
		ContentValues values = new ContentValues();
		values.put(HiJackDBHelper.HIJACK_LABEL, label);
		values.put(HiJackDBHelper.HIJACK_DEFAULT_KEYCODE, defaultKeyCode);
		values.put(HiJackDBHelper.HIJACK_DEFAULT_SYMBOL, defaultSymbol);
		values.put(HiJackDBHelper.HIJACK_DEFINE_KEYCODE, defineKeyCode);
		values.put(HiJackDBHelper.HIJACK_DEFINE_SYMBOL, defineSymbol);
		values.put(HiJackDBHelper.HIJACK_CONVERT_KEYCODE, convertKeyCode);
		values.put(HiJackDBHelper.HIJACK_CONVERT_SYMBOL, convertSymbol);		
		values.put(HiJackDBHelper.HIJACK_ACTIVITY_NAME_OF_EXECUTE_APP, activityNameOfExecuteApp);
		values.put(HiJackDBHelper.HIJACK_PACKAGE_NAME_OF_EXECUTE_APP, packageNameOfExecuteApp);
		
		long id = mDB.insert(HiJackDBHelper.HIJACK_TABLE, null, values);
		Cursor c = mDB.query(HiJackDBHelper.HIJACK_TABLE, HIJACK_TABLE_COLUMNS,
                HiJackDBHelper.HIJACK_ID + " = " + id, null, null, null, null);
		
		if (c.moveToFirst() && defaultKeyCode != 0)	{	
			mHiJackMap.put(defaultKeyCode, parseData(c));
		}	
		
		if (c != null) {
			c.close();
		}
		
		if (id != -1)
			return 1;
		else
			return 0;
	}
	
	public int addData(HiJackData data) {
		return addData(data.getLabel(), data.getDefaultKeyCode(), data.getDefaultSymbol(), data.getDefineKeyCode(),
						data.getDefineSymbol(), data.getConvertKeyCode(), data.getConvertSymbol(),	
						data.getActivityNameOfExecuteApp(),	data.getPackageNameOfExecuteApp());
	}
	
	/**
	 * Deletes by id and then removes the map entry under the passed default key code. If that code
	 * was edited but not saved, the old key's entry stays in the map.
	 */
	public int delData(HiJackData data) {
		long id = data.getID();
		int rtn = mDB.delete(HiJackDBHelper.HIJACK_TABLE, HiJackDBHelper.HIJACK_ID + " = " + id, null);
		
		if (rtn > 0)	
			mHiJackMap.remove(data.getDefaultKeyCode());
			
		return rtn;
	}
	
	/**
	 * Updates the row by id and, on success, puts the caller's object in the map. If the default
	 * key code changed, the map entry under the old code is not removed.
	 */
	public int chgData(HiJackData data)	{
		ContentValues values = new ContentValues();
		values.put(HiJackDBHelper.HIJACK_LABEL, data.getLabel());
		values.put(HiJackDBHelper.HIJACK_DEFAULT_KEYCODE, data.getDefaultKeyCode());
		values.put(HiJackDBHelper.HIJACK_DEFAULT_SYMBOL, data.getDefaultSymbol());
		values.put(HiJackDBHelper.HIJACK_DEFINE_KEYCODE, data.getDefineKeyCode());
		values.put(HiJackDBHelper.HIJACK_DEFINE_SYMBOL, data.getDefineSymbol());
		values.put(HiJackDBHelper.HIJACK_CONVERT_KEYCODE, data.getConvertKeyCode());
		values.put(HiJackDBHelper.HIJACK_CONVERT_SYMBOL, data.getConvertSymbol());
		values.put(HiJackDBHelper.HIJACK_ACTIVITY_NAME_OF_EXECUTE_APP, data.getActivityNameOfExecuteApp());
		values.put(HiJackDBHelper.HIJACK_PACKAGE_NAME_OF_EXECUTE_APP, data.getPackageNameOfExecuteApp());
		
		long id = data.getID();
		int rtn = mDB.update(HiJackDBHelper.HIJACK_TABLE, values, HiJackDBHelper.HIJACK_ID + " = " + id, null);
		
		if (rtn > 0)	//success	
			mHiJackMap.put(data.getDefaultKeyCode(), data);
		return rtn;
	}

	/**
	 * Returns the first row with default key code -1, which is the device entry, or null if there
	 * is none.
	 */
	public HiJackData getDeviceInfo() {
		HiJackData data = null;
		Cursor c = mDB.query(HiJackDBHelper.HIJACK_TABLE, HIJACK_TABLE_COLUMNS,
				HiJackDBHelper.HIJACK_DEFAULT_KEYCODE + " = -1", null, null,
				null, null);
		if (c.moveToFirst()) {
			data = parseData(c);			
		}
		
		if (c != null) {
			c.close();
		}
		return data;
	}
	
	public HiJackData selData(int keyCode) {		
		return mHiJackMap.get(keyCode);			
	}

	/**
	 * Flag 1 adds, 2 changes and 3 deletes; any other flag is skipped. The total adds 1 or 0 for
	 * each add and the affected row count for each change or delete.
	 */
	public int setAllData(HiJackData[] dataList) {
		int rtn = 0;
		mKeyCodeCache = new int[] { -1, -1 };
		if (dataList != null) {
			for (HiJackData data : dataList) {
				if (data.getFlag() == 1) {
					rtn += addData(data);

				} else if (data.getFlag() == 2) {
					rtn += chgData(data);

				} else if (data.getFlag() == 3) {
					rtn += delData(data);

				}
			}
		}

		return rtn;
	}
	
	/**
	 * Rows with default key code -1 or 3 are left out of the returned array and the rebuilt map.
	 * When no row matches, the method returns null and the map is left as it was.
	 */
	public HiJackData[] getAllData() {
		Cursor c = mDB.query(HiJackDBHelper.HIJACK_TABLE, HIJACK_TABLE_COLUMNS,
				HiJackDBHelper.HIJACK_DEFAULT_KEYCODE + " != -1 and " + HiJackDBHelper.HIJACK_DEFAULT_KEYCODE + " != 3", null, null, null, null);
		HiJackData[] data = null;
		
		if (c.moveToFirst()) {
			mHiJackMap.clear();
			data = new HiJackData[c.getCount()];
			while (!c.isAfterLast()) {
				data[c.getPosition()] = parseData(c);
				// Column 2 is the default key code, following the order of HIJACK_TABLE_COLUMNS.
				mHiJackMap.put(c.getInt(2), data[c.getPosition()]);
				c.moveToNext();
			}
		}
		
		if (c != null) {
			c.close();
		}

		return data;
	}

	/**
	 * Reads each column by its position in HIJACK_TABLE_COLUMNS, so the cursor must come from a
	 * query that uses that column array.
	 */
	private HiJackData parseData(Cursor cursor) {
		HiJackData data = new HiJackData();		
		data.setID(cursor.getLong(0));		
		data.setLabel(cursor.getString(1));
		data.setDefaultKeyCode(cursor.getInt(2));
		data.setDefaultSymbol(cursor.getString(3));
		data.setDefineKeyCode(cursor.getInt(4));
		data.setDefineSymbol(cursor.getString(5));
		data.setConvertKeyCode(cursor.getInt(6));
		data.setConvertSymbol(cursor.getString(7));
		data.setActivityNameOfExecuteApp(cursor.getString(8));
		data.setPackageNameOfExecuteApp(cursor.getString(9));
		return data;
	}
}
