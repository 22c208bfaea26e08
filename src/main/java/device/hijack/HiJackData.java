/*
 * Holds one hijack table row and carries it across processes as a Parcelable. A row has an id, a
 * label, default, defined and converted key codes with their symbols, the activity and package of
 * an app to launch, and a flag. The private Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, and CREATOR is how the platform rebuilds instances from a
 * parcel. The getters and setters only expose the fields.
 */
package device.hijack;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the hijack table. The flag tells setAllHiJackData what to do with it: 1 add, 2 change, 3 delete.
 */
public class HiJackData implements Parcelable {
	private long mID;
	/**
	 * String fields start empty rather than null, so the getters on a new instance return "" until
	 * a setter or the parcel stores something else.
	 */
	private String mLabel = "";
	private int mDefaultKeyCode;
	private String mDefaultSymbol = "";
	private int mDefineKeyCode;
	private String mDefineSymbol = "";
	private int mConvertKeyCode;
	private String mConvertSymbol = "";
	private String mActivityNameOfExecuteApp = "";
	private String mPackageNameOfExecuteApp = "";
	/**
	 * Not validated here; any int is stored and parceled as given.
	 */
	private int mFlag;

	public HiJackData() {
	}

	/**
	 * Must read the same types in the same order as writeToParcel. A field added to one but not
	 * the other, or at a different position, makes every later field read the wrong bytes.
	 */
	private HiJackData(Parcel in) {
		mID = in.readLong();
		mLabel = in.readString();
		mDefaultKeyCode = in.readInt();
		mDefaultSymbol = in.readString();
		mDefineKeyCode = in.readInt();
		mDefineSymbol = in.readString();
		mConvertKeyCode = in.readInt();
		mConvertSymbol = in.readString();
		mActivityNameOfExecuteApp = in.readString();
		mPackageNameOfExecuteApp = in.readString();
		mFlag = in.readInt();
	}

	/**
	 * The Parcelable framework looks for this public static field named CREATOR to rebuild single
	 * rows and arrays of rows.
	 */
	public static final Parcelable.Creator<HiJackData> CREATOR = new Parcelable.Creator<HiJackData>() {
		public HiJackData createFromParcel(Parcel in) {
			return new HiJackData(in);
		}

		public HiJackData[] newArray(int size) {
			return new HiJackData[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, because the row holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mID);
		dest.writeString(mLabel);
		dest.writeInt(mDefaultKeyCode);
		dest.writeString(mDefaultSymbol);
		dest.writeInt(mDefineKeyCode);
		dest.writeString(mDefineSymbol);
		dest.writeInt(mConvertKeyCode);
		dest.writeString(mConvertSymbol);
		dest.writeString(mActivityNameOfExecuteApp);
		dest.writeString(mPackageNameOfExecuteApp);
		dest.writeInt(mFlag);
	}

	public long getID() {
		return mID;
	}

	public void setID(long id) {
		mID = id;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public int getDefaultKeyCode() {
		return mDefaultKeyCode;
	}

	public void setDefaultKeyCode(int defaultKeyCode) {
		mDefaultKeyCode = defaultKeyCode;
	}

	public String getDefaultSymbol() {
		return mDefaultSymbol;
	}

	public void setDefaultSymbol(String defaultSymbol) {
		mDefaultSymbol = defaultSymbol;
	}

	public int getDefineKeyCode() {
		return mDefineKeyCode;
	}

	public void setDefineKeyCode(int defineKeyCode) {
		mDefineKeyCode = defineKeyCode;
	}

	public String getDefineSymbol() {
		return mDefineSymbol;
	}

	public void setDefineSymbol(String defineSymbol) {
		mDefineSymbol = defineSymbol;
	}

	public int getConvertKeyCode() {
		return mConvertKeyCode;
	}

	public void setConvertKeyCode(int convertKeyCode) {
		mConvertKeyCode = convertKeyCode;
	}

	public String getConvertSymbol() {
		return mConvertSymbol;
	}

	public void setConvertSymbol(String convertSymbol) {
		mConvertSymbol = convertSymbol;
	}

	public String getActivityNameOfExecuteApp() {
		return mActivityNameOfExecuteApp;
	}

	public void setActivityNameOfExecuteApp(String activityNameOfExecuteApp) {
		mActivityNameOfExecuteApp = activityNameOfExecuteApp;
	}

	public String getPackageNameOfExecuteApp() {
		return mPackageNameOfExecuteApp;
	}

	public void setPackageNameOfExecuteApp(String packageNameOfExecuteApp) {
		mPackageNameOfExecuteApp = packageNameOfExecuteApp;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}
}
