/*
 * Binds each row of the PC or phone file list to its item and keeps the application's shared
 * selection list in step with the check boxes. getView reuses or inflates the row, hands the check
 * box to the item and shows its checked state. The listener built for that row then sets the
 * item's checked flag and its path or info from the current directory, removes every selection
 * entry with the same path, and adds the item back if it is checked.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;
import net.jallanor.PCAny.manager.FileTransferApplication;

/**
 * Rows of PCFileData (the PC tab) or FileData (the phone tab): the entry's name and a check box.
 * Checking a row puts the entry into the application's selection with the PC path the transfer
 * reads from it: a PC entry's full remote path as its path, a phone entry's remote target path as
 * its info. Unchecking takes it out.
 */
public class FileListAdapter<T extends Parcelable> extends ArrayAdapter<T> {

	private final int resource;
	private final FileTransferApplication app;

	public FileListAdapter(Context context, int resource, ArrayList<T> items) {
		super(context, resource, items);
		this.resource = resource;
		// The application object must be a FileTransferApplication or this cast throws
		// ClassCastException; it supplies the current directory and the selection list.
		this.app = (FileTransferApplication) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		final T item = getItem(position);
		TextView name = (TextView) row.findViewById(R.id.row_check_name);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.row_check_box);
		// A recycled row may still carry the listener of the item it showed before; clearing it
		// first keeps setChecked below from changing that old item's selection.
		checkBox.setOnCheckedChangeListener(null);

		if (item instanceof PCFileData) {
			PCFileData file = (PCFileData) item;
			name.setText(file.getName());
			file.setCheckBox(checkBox);
			checkBox.setChecked(file.isChecked());
		} else {
			FileData file = (FileData) item;
			name.setText(file.getName());
			file.setCheckBox(checkBox);
			checkBox.setChecked(file.isChecked());
		}

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				String key;
				if (item instanceof PCFileData) {
					PCFileData file = (PCFileData) item;
					file.setChecked(isChecked);
					file.setPath(app.getCurrentDir() + file.getName());
					key = file.getPath();
				} else {
					FileData file = (FileData) item;
					file.setChecked(isChecked);
					file.setInfo(app.getCurrentDir() + file.getName());
					key = file.getPath();
				}
				// A row listed again is a new object, so entries are matched by path.
				ArrayList<Parcelable> selected = app.getSelectedFiles();
				// Walking backwards lets remove(i) run without skipping the entry that slides into
				// slot i, and every match is removed, so duplicates go too.
				for (int i = selected.size() - 1; i >= 0; i--) {
					Parcelable entry = selected.get(i);
					String path = (entry instanceof PCFileData) ? ((PCFileData) entry).getPath()
							: ((FileData) entry).getPath();
					if (key.equals(path)) {
						selected.remove(i);
					}
				}
				// Remove-then-add means checking twice leaves one entry and unchecking leaves
				// none.
				if (isChecked) {
					selected.add(item);
				}
			}
		});
		return row;
	}
}
