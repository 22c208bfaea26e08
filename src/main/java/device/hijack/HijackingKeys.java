/*
 * Carries one hijackable key between processes as a Parcelable: its label, its default and defined
 * key codes with their symbols, and a flag. CREATOR rebuilds it through the private Parcel
 * constructor, which reads back what writeToParcel wrote.
 */
package device.hijack;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key that can be hijacked, from the platform's config array.
 */
public class HijackingKeys implements Parcelable {
	/**
	 * Strings default to empty, so the getters on a new instance return "" until a setter or the
	 * parcel stores something else.
	 */
	private String mLabel = "";
	private String mDefaultSymbol = "";
	private int mDefaultKeyCode;
	private String mDefineSymbol = "";
	private int mDefineKeyCode;
	private int mFlag;

	public HijackingKeys() {
	}

	/**
	 * The order must mirror writeToParcel exactly: label, default symbol, default code, defined
	 * symbol, defined code, flag. The symbol comes before its code here, the reverse of
	 * HiJackData.
	 */
	private HijackingKeys(Parcel in) {
		mLabel = in.readString();
		mDefaultSymbol = in.readString();
		mDefaultKeyCode = in.readInt();
		mDefineSymbol = in.readString();
		mDefineKeyCode = in.readInt();
		mFlag = in.readInt();
	}

	/**
	 * The framework needs this exact public static CREATOR field to unparcel instances and arrays.
	 */
	public static final Parcelable.Creator<HijackingKeys> CREATOR = new Parcelable.Creator<HijackingKeys>() {
		public HijackingKeys createFromParcel(Parcel in) {
			return new HijackingKeys(in);
		}

		public HijackingKeys[] newArray(int size) {
			return new HijackingKeys[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero, because nothing here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mLabel);
		dest.writeString(mDefaultSymbol);
		dest.writeInt(mDefaultKeyCode);
		dest.writeString(mDefineSymbol);
		dest.writeInt(mDefineKeyCode);
		dest.writeInt(mFlag);
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getDefaultSymbol() {
		return mDefaultSymbol;
	}

	public void setDefaultSymbol(String defaultSymbol) {
		mDefaultSymbol = defaultSymbol;
	}

	public int getDefaultKeyCode() {
		return mDefaultKeyCode;
	}

	public void setDefaultKeyCode(int defaultKeyCode) {
		mDefaultKeyCode = defaultKeyCode;
	}

	public String getDefineSymbol() {
		return mDefineSymbol;
	}

	public void setDefineSymbol(String defineSymbol) {
		mDefineSymbol = defineSymbol;
	}

	public int getDefineKeyCode() {
		return mDefineKeyCode;
	}

	public void setDefineKeyCode(int defineKeyCode) {
		mDefineKeyCode = defineKeyCode;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}
}
