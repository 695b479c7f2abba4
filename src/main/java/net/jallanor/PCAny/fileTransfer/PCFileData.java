/*
 * Holds one file entry (name, path, size, type) plus list selection state, and can be passed in an
 * Intent or Bundle as a Parcelable. Only name, size and path are written and read, in that order,
 * so after a parcel round trip type, checkBox, checked and index are back at null, false and 0.
 */
package net.jallanor.PCAny.fileTransfer;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

public class PCFileData implements Parcelable {

	public String name;
	public String path;
	public long size;
	public String type;

	/**
	 * Holds a view rather than data, and is never parceled.
	 */
	public CheckBox checkBox;

	public boolean checked;

	public int index;

	/**
	 * Must read in exactly the order writeToParcel writes (string, long, string); any other order
	 * misreads the bytes.
	 */
	public final void readFromParcel(Parcel p) {
		this.name = p.readString();
		this.size = p.readLong();
		this.path = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeLong(this.size);
		dest.writeString(this.path);
	}

	public PCFileData() {
	}

	public PCFileData(Parcel p) {
		this.readFromParcel(p);
	}

	public static final Parcelable.Creator<PCFileData> CREATOR = new Parcelable.Creator<PCFileData>() {
		@Override
		public PCFileData createFromParcel(Parcel p) {
			return new PCFileData(p);
		}

		@Override
		public PCFileData[] newArray(int size) {
			return new PCFileData[size];
		}
	};

	public String getPath() {
		return path;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public int getIndex() {
		return index;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
