/*
 * Holds one file-list entry: its path, display name, size, label and info text, a selection flag,
 * a directory flag and a CheckBox view. The entry is Parcelable so it can travel inside a Parcel,
 * for example in Intent extras. Only name, path, size, label and info are parceled, so a rebuilt
 * copy has checked and directory false and a null checkBox.
 */
package net.jallanor.PCAny.fileTransfer;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

public class FileData implements Parcelable {

	public String name;
	public String path = "";
	public boolean checked;
	public long size;
	/**
	 * View reference attached to the entry; it is not parceled, so it is lost when the entry
	 * crosses a Parcel.
	 */
	public CheckBox checkBox;
	public String label = "";
	public String info = "";
	public boolean directory;

	public FileData() {
		
	}


	/**
	 * Reads in exactly the order writeToParcel writes (name, path, size, label, info); changing
	 * one order without the other mixes up fields.
	 */
	public final void readFromParcel(Parcel source) {
		this.name = source.readString();
		this.path = source.readString();
		this.size = source.readLong();
		this.label = source.readString();
		this.info = source.readString();
		
	}
	
	public String getLabel() {
		return this.label;
	}


	public CheckBox getCheckBox() {
		return this.checkBox;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public String getInfo() {
		return this.info;
	}

	public String getName() {
		return this.name;
	}

	public String getPath() {
		return this.path;
	}

	public long getSize() {
		return this.size;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel src, int flags) {
		src.writeString(name);
		src.writeString(path);
		src.writeLong(size);
		src.writeString(label);
		src.writeString(info);
		
	}
	
	/**
	 * The Parcelable framework uses this static CREATOR to rebuild entries and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>()
	{
		@Override
		public FileData createFromParcel(Parcel in)
        {
            return new FileData(in);
        }
        
        @Override
		public FileData[] newArray(int size)
        {
            return new FileData[size];
        }
	};
	    
	/**
	 * Used by CREATOR; fills the fields through readFromParcel.
	 */
	public FileData(Parcel in)
	{
		readFromParcel(in);
	}

	
}
