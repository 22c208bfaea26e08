/*
 * Stores one table of key-remapping rows in a local SQLite database, whose columns are the public
 * name constants below. Opening the helper creates the table on first use. A version change, or a
 * call to regenerateTable, drops the table and builds it again from the same CREATE statement, so
 * every stored row is lost.
 */
package device.hijack;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HiJackDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "HiJackDBHelper.db";
	private static final int DATABASE_VERSION = 2;
	
	public static final String HIJACK_TABLE = "HiJack";		
	public static final String HIJACK_ID = "_id";	
	public static final String HIJACK_LABEL = "_label";
	public static final String HIJACK_DEFAULT_KEYCODE = "_default_keycode";
	public static final String HIJACK_DEFAULT_SYMBOL = "_default_symbol";
	public static final String HIJACK_DEFINE_KEYCODE = "_define_keycode";
	public static final String HIJACK_DEFINE_SYMBOL = "_define_symbol";
	public static final String HIJACK_CONVERT_KEYCODE = "_convert_keycode";
	public static final String HIJACK_CONVERT_SYMBOL = "_convert_symbol";	
	public static final String HIJACK_ACTIVITY_NAME_OF_EXECUTE_APP = "_activity_name_of_execute_app";
	public static final String HIJACK_PACKAGE_NAME_OF_EXECUTE_APP = "_package_name_of_execute_app";
	
	/**
	 * Each column except the autoincrement id is NOT NULL, so an insert or update that leaves any
	 * of them null fails instead of storing a partial row.
	 */
	private static final String CREATE_HIJACK_TABLE = "create table " + HIJACK_TABLE + "(" + 
			HIJACK_ID + " integer primary key autoincrement, "
			+ HIJACK_LABEL + " text not null, "
			+ HIJACK_DEFAULT_KEYCODE + " integer not null, "
			+ HIJACK_DEFAULT_SYMBOL + " text not null, "
			+ HIJACK_DEFINE_KEYCODE + " integer not null, "
			+ HIJACK_DEFINE_SYMBOL + " text not null, "
			+ HIJACK_CONVERT_KEYCODE + " integer not null, "
			+ HIJACK_CONVERT_SYMBOL + " text not null, "
			+ HIJACK_ACTIVITY_NAME_OF_EXECUTE_APP + " text not null, "
			+ HIJACK_PACKAGE_NAME_OF_EXECUTE_APP + " text not null);";
	
	public HiJackDBHelper(Context context)	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)	{
		db.execSQL(CREATE_HIJACK_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored mappings instead of migrating them, and onCreate
		// then builds an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + HIJACK_TABLE);
		onCreate(db);
	}
	
	/**
	 * Drops and recreates the table in the given open database. The manager calls it when the
	 * stored device label no longer matches the current input device, so every old mapping is
	 * cleared before the defaults are built again.
	 */
	public void regenerateTable(SQLiteDatabase db, String tableName) {
		if (tableName != null && tableName == HIJACK_TABLE){		
		    	db.execSQL("DROP TABLE IF EXISTS " + HIJACK_TABLE);		
		    	db.execSQL(CREATE_HIJACK_TABLE);	
		}
	}
}
