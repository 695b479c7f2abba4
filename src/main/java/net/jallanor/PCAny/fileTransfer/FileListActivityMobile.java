/*
 * Browses folders under external storage, lets the user create, rename and remove entries, and
 * hands the selected entries to VncCanvasActivity. loadDirectory is the hub: it refills fileList
 * in place, records the current path in transferApp, updates parentPath and the back control, and
 * sets the row click handler. Creation, removal, renaming, refresh, root and back reload a
 * directory and then call adapter.notifyDataSetChanged so the ListView redraws. Selection lives in
 * transferApp.getSelectedFiles(), and rows whose path is in it load as checked. Disk work runs on
 * the main thread; the OK button sends on a new thread.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.manager.FileTransferApplication;
import net.jallanor.PCAny.manager.VncCanvasActivity;

import unnamed.FileListAdapter;
import unnamed.FileTransferController;

public class FileListActivityMobile extends AppCompatActivity {

	public final String TAG = "FileListActivityMobile";

	public FileTransferController helper;
	public FileTransferApplication transferApp;

	/**
	 * Top of the browsable tree; at this path the back control is hidden and parentPath is not
	 * updated.
	 */
	public String rootPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Set by loadDirectory for any non-root folder; null until then, which the back handler checks
	 * for.
	 */
	public String parentPath;
	public ProgressDialog loadingDialog;
	
	
	public ListView listView;
	public Button okButton;
	public Button cancelButton;
	public LinearLayout rootLayout;
	public LinearLayout backLayout;
	public TextView pathView;

	/**
	 * The same list object is given to the adapter and to transferApp.setFileList, so
	 * loadDirectory clears and refills it instead of replacing it.
	 */
	public ArrayList<FileData> fileList;
	/**
	 * Rebuilt on every load; directories are placed before files in fileList.
	 */
	public ArrayList<FileData> dirs;
	public ArrayList<FileData> files;

	public FileListAdapter adapter;

	/**
	 * These values serve both as context-menu item ids and as the requestedAction codes the dialog
	 * methods switch on.
	 */
	public final int MENU_SEND = 0;
	public final int MENU_RENAME = 1;
	public final int MENU_NEW_FOLDER = 2;
	public final int MENU_REMOVE = 3;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_file_transfer_mobile);

		// Lets this activity touch the disk on the main thread, where loadDirectory, removeFile
		// and renameFile run.
		StrictMode.ThreadPolicy policy = new StrictMode.
				ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		transferApp =  (FileTransferApplication) getApplication();
		transferApp.prepareNavigation();

		setHelper(transferApp.getTransferController());
		
		listView = (ListView) findViewById(R.id.fileListView);
		registerForContextMenu(listView);
		fileList = new ArrayList<FileData>();
		// The adapter shows fileList directly, so every change to it needs notifyDataSetChanged.
		adapter = new FileListAdapter(FileListActivityMobile.this, R.layout.row_check, fileList);

		
		listView.setAdapter(adapter);

		// set buttons		
		ImageButton resetBtn = (ImageButton) findViewById(R.id.button_reset);

		resetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "refresh button");
				// The reload below runs synchronously between showing and dismissing this dialog.
				loadingDialog = ProgressDialog.show
						(FileListActivityMobile.this, "", getResources().getString(R.string.progress_fileLoading), true);
				
				loadDirectory(transferApp.getCurrentPath());
				adapter.notifyDataSetChanged();
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
			}
		});

		rootLayout = (LinearLayout) findViewById(R.id.l_root);
		rootLayout.setClickable(true);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				loadDirectory(rootPath);
				adapter.notifyDataSetChanged();
			}
		});
		rootLayout.setClickable(true);
		
		backLayout = (LinearLayout) findViewById(R.id.l_back);

		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips navigation while parentPath is unset or empty.
				if(parentPath != null && parentPath.length() > 0) {
					
					loadDirectory(parentPath);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		
		okButton = (Button) findViewById(R.id.btnSelectOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// With an empty selection only a toast appears and nothing is sent.
				if(transferApp.getSelectedFiles().size() <= 0) {
					Toast toast = Toast.makeText(FileListActivityMobile.this, R.string.toast_notSelected, Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					// sendFiles starts VncCanvasActivity from this background thread.
					new Thread(new Runnable() {
						public void run() {
							sendFiles();

						}
					}).start();
				}
			}
		});
		
		cancelButton = (Button) findViewById(R.id.btnSelectCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		pathView = (TextView) findViewById(R.id.path);
		
		
		// Reopens the last folder saved in transferApp; when it equals the storage root, rootPath
		// holds the same string.
		if(!transferApp.getCurrentPath().equals(Environment.getExternalStorageDirectory().getPath())) {
			loadDirectory(transferApp.getCurrentPath());
		}
		else {
			loadDirectory(rootPath);
		}	

	}

	public void onBackPressed() {
		finish();
	}

	public void setHelper(FileTransferController helper) {
		this.helper = helper;
	}


	/**
	 * Linear scan with exact String equality, so two spellings of one path (such as a trailing
	 * slash) do not match; stops at the first hit.
	 */
	public final boolean isPathSelected(String path) {
		boolean pathIsIn = false;

		for(int i = 0; i < transferApp.getSelectedFiles().size(); i++) {
			if(((FileData) transferApp.getSelectedFiles().get(i)).getPath().equals(path)) {
				pathIsIn = true;
				break;
			}
		}

		return pathIsIn;
	}

	public final void loadDirectory(String selectedDir) {

		// Empties the shared list in place so the adapter and transferApp keep the same reference.
		fileList.removeAll(fileList);
		transferApp.setCurrentPath(selectedDir);
		pathView.setText("Location: " + selectedDir);

		// Root is detected by string equality only.
		if(selectedDir.equals(rootPath)) {
			backLayout.setVisibility(View.INVISIBLE);
		}
		else {
			backLayout.setVisibility(View.VISIBLE);
		}
		
		this.dirs = new ArrayList<FileData>();
		this.files = new ArrayList<FileData>();

		File rootFile = new File(selectedDir);
		File[] files = rootFile.listFiles();
		// listFiles() returns null for missing or unreadable directories
		if(files == null)
			files = new File[0];

		// At the root parentPath keeps its previous value, but the back control is hidden.
		if(!selectedDir.equals(rootPath))
			parentPath = rootFile.getParent();


		// Sorting before the split keeps both groups alphabetical ignoring case, e.g. "b.txt"
		// before "C.txt".
		Arrays.sort(files, new FileNameComparator());

		Log.i("file_T", "files length : " + files.length);
		for(File file : files) {
			// Hidden entries (names starting with a dot on Android) are left out of the list.
			if(!file.isHidden()) {
				FileData fileData = new FileData();
				fileData.setPath(file.getAbsolutePath());
				fileData.setSize(file.length()); /* file size */
				// This default is overwritten by the selection check just below.
				fileData.setChecked(true);			

				if(isPathSelected(fileData.getPath())) {
					fileData.setChecked(true);
					Log.i("file_T", "selectFileInfoList contains this : " + fileData.getName());

				}
				else {
					fileData.setChecked(false);
					Log.i("file_T", "this is not selected file: " + fileData.getName());
				}

				if(file.isDirectory()) {
					fileData.setDirectory(true);
					// Folders get a trailing "/" in their display name; rename and remove build
					// paths from that name, e.g. "docs/" gives current + "/docs/".
					fileData.setName(file.getName() + "/");
					dirs.add(fileData);
				}
				else {
					fileData.setDirectory(false);
					fileData.setName(file.getName());
					this.files.add(fileData);
				}	
			}
		}
		// Directories first, then files, each group in sorted order.
		for(FileData directory : this.dirs) {
			fileList.add(directory);
		}
		for(FileData file : this.files) {
			fileList.add(file);
		}

		transferApp.setFileList(fileList);
		
		// Reset on every load; only directory rows react, by navigating into them.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				File file = new File(fileList.get(position).getPath());
				
				if(file.isDirectory()) {
					// An unreadable folder shows an alert and the current listing stays.
					if(file.canRead()) {
						// prepareNavigation runs before the load, so isPathSelected during the load
						// sees the emptied selection.
						transferApp.prepareNavigation();
						loadDirectory(fileList.get(position).getPath());
						adapter.notifyDataSetChanged();
					}
					else {
						new AlertDialog.Builder(FileListActivityMobile.this)
								.setTitle("[" + file.getName() + "] folder can't be read!")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { }
								}).show();
					}
				}
			}
		});
		
		
	}



	/**
	 * Only a path that does not exist yet is created (with any missing parents) and followed by a
	 * reload; otherwise it is just logged.
	 */
	public final void createFolder(String newPath) {
		File dir = new File(newPath);

		if(!dir.exists()) {
			dir.mkdirs();
			loadDirectory(transferApp.getCurrentPath());
			adapter.notifyDataSetChanged();
		}

		Log.i(TAG, "create new folder : " + dir.getPath());
	}

	/**
	 * Depth first: empties each subfolder recursively, then deletes the entry itself; a plain file
	 * has no children and is deleted directly.
	 */
	public final void removeFile(String selectedPath) {
		File file = new File(selectedPath);

		File[] child = file.listFiles();
		if ( child != null && child.length > 0 ) {
			for (int i=0; i<child.length; i++) {
				File f = child[i];

				if(f.isDirectory()) {
					removeFile(f.getAbsolutePath());
				}
				else {
					f.delete();
				}
			}
		}

		file.delete();
		// Each recursive call also reloads, so a tree with k subfolders reloads k+1 times.
		loadDirectory(transferApp.getCurrentPath());
		adapter.notifyDataSetChanged();

		Log.i(TAG, "remove file");
	}

	/**
	 * Builds both paths from the current folder; selectedName is the display name, including a
	 * folder's trailing "/".
	 */
	public final void renameFile(String selectedName, String textName) {

		String originalName = transferApp.getCurrentPath() + "/" + selectedName;
		File original = new File(originalName);
		String newName = null;

		if(original.isDirectory()) {
			newName = transferApp.getCurrentPath() + "/" + textName;
		}
		else {
			String hName, fName;
			hName = original.getName();
			int p = hName.indexOf(".");
			// A file keeps everything from its first dot: "report.final.pdf" renamed "new" becomes
			// "new.final.pdf"; since p must be above 0, ".env" renamed "x" becomes just "x".
			if(p > 0) {
				int l = hName.length();
				fName = hName.substring(p, l);
				newName = transferApp.getCurrentPath() + "/" + textName + fName;
			}
			else {
				newName = transferApp.getCurrentPath() + "/" + textName;
			}
		}
		File newFile = new File(newName);
		original.renameTo(newFile);
		// The listing reloads whether or not the rename took effect.
		loadDirectory(transferApp.getCurrentPath());
		adapter.notifyDataSetChanged();

		Log.i(TAG, "rename to" + newName);
	}

	public final void sendFiles() {
		Log.i(TAG, "send file intent request");
		Intent intent = new Intent(this, VncCanvasActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing VncCanvasActivity to the front and closes
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The intent carries request code 0 and the current selection list.
		intent.putExtra("request", 0);
		intent.putExtra("fileList", transferApp.getSelectedFiles());
		startActivity(intent);
	}


	/**
	 * Only MENU_RENAME and MENU_NEW_FOLDER build and show a dialog; other codes show nothing.
	 */
	public final void showNameDialog(int requestedAction, final String name){
		final EditText editText = new EditText(FileListActivityMobile.this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setView(editText);
		builder.setTitle(R.string.app_name);

		switch(requestedAction) {

		case MENU_RENAME:
			builder.setMessage(name + " " + getResources().getString(R.string.dialog_rename));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "create new folder : " + transferApp.getCurrentPath() + "/" + editText.getText().toString());
					renameFile(name, editText.getText().toString());
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});

			builder.create().show();

			break;

		case MENU_NEW_FOLDER:
			builder.setMessage(R.string.dialog_createDir);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "create new folder : " + transferApp.getCurrentPath() + "/" + editText.getText().toString());
					// Empty input gives current + "/", which already exists, so createFolder
					// creates nothing.
					createFolder(transferApp.getCurrentPath() + "/" + editText.getText().toString());

				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 	}
			});

			builder.create().show();

			break;



		}
	}

	/**
	 * Only MENU_REMOVE shows a dialog; removal runs only after OK.
	 */
	public final void showRemoveDialog(int requestedAction, final String name){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.app_name);


		switch(requestedAction) {
		case MENU_REMOVE:
			builder.setMessage(name + getResources().getString(R.string.dialog_remove));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					removeFile(transferApp.getCurrentPath() + "/" + name);
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 	}
			});

			builder.create().show();

			break;
		}


	}
	/**
	 * Orders by name alone, ignoring case; the full path is not compared.
	 */
	class FileNameComparator implements Comparator<File> {

		public int compare(File o1, File o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}

	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes fileList, which backs the adapter rows in the same order.
		int i = info.position;

		switch(item.getItemId()) {

		case MENU_SEND:
			// Ticks the row's CheckBox, then sends whatever getSelectedFiles holds.
			fileList.get(i).getCheckBox().setChecked(true);
			

			Log.i("file_T", "CONTEXT_SEND : " + fileList.get(i).getName() + " == " + ((FileData) transferApp.getFileList().get(i)).getName());
			// Unlike the OK button, this runs on the UI thread and does not check for an empty
			// selection.
			sendFiles();

			break;


		case MENU_RENAME:
			Log.i("file_T", "CONTEXT_RENAME : " + fileList.get(i).getName());
			showNameDialog(MENU_RENAME, fileList.get(i).getName());
			break;

		case MENU_NEW_FOLDER:
			Log.i("file_T", "CONTEXT_NEW_FOLDER : " + fileList.get(i).getName());
			// Creates the new folder in the current directory, whatever row was pressed.
			showNameDialog(MENU_NEW_FOLDER, null);
			break;

		case MENU_REMOVE:
			Log.i("file_T", "CONTEXT_REMOVE : " + fileList.get(i).getName());
			showRemoveDialog(MENU_REMOVE, fileList.get(i).getName());
			break;

		default:

			// Unknown ids are left to other handlers.
			return false;
		}

		return true;
	}

	/**
	 * Shown on a long press on listView, which onCreate registered; the item ids are the MENU_
	 * constants onContextItemSelected switches on.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info){

		menu.add(0, MENU_SEND, 0, getResources().getString(R.string.context_menu_send));
		menu.add(0, MENU_RENAME, 0, getResources().getString(R.string.context_menu_rename));
		menu.add(0, MENU_NEW_FOLDER, 0, getResources().getString(R.string.context_menu_new));
		menu.add(0, MENU_REMOVE, 0, getResources().getString(R.string.context_menu_remove));
	}


}
