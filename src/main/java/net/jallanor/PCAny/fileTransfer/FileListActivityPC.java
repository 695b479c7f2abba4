/*
 * Lets the user browse a remote PC's drives and folders, pick files, and pass the selection to
 * VncCanvasActivity for transfer. Requests go out through the FileTransferController held by the
 * application object, and results come back through the FileListListener callbacks onFileList and
 * onDriveList, which rebuild the list and label the drive button. Navigation state is split
 * between this activity (location, currentDir) and the application (pathStack, remote path,
 * selected files). Each move calls app.prepareNavigation, then app.setRemotePath, then
 * requestList. The long-press menu opens rename, new-folder and remove dialogs whose OK buttons
 * send the matching request.
 */
package net.jallanor.PCAny.fileTransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.manager.FileTransferApplication;
import net.jallanor.PCAny.manager.VncCanvasActivity;

import unnamed.FileListAdapter;
import unnamed.FileListListener;
import unnamed.FileTransferController;

public class FileListActivityPC extends AppCompatActivity implements FileListListener, OnItemSelectedListener
{
	public String logTag = "FilListActivityPC";
	private FileTransferApplication app;
	private FileTransferController transferClient;
	private View overlayView;

	// protocol
	private final int renameRequestCode = 1;

	// request code
	private final int sendMenuCode = 0;
	/**
	 * These menu item ids also serve as command codes: newFolderMenuCode goes to onCommand and
	 * removeMenuCode to onRemoveRequest.
	 */
	private final int renameMenuCode = 1;
	private final int newFolderMenuCode = 2;
	private final int removeMenuCode = 3;

	private final int fetchCode = 4;
	/**
	 * listDirCode is sent with currentDir by requestList, and drivesCode by requestDrives.
	 */
	private final int listDirCode = 5;
	private final int drivesCode = 6;


	// view
	private ListView fileListView;
	private Button okButton;
	private Button cancelButton;
	private Button driveButton;
	private TextView pathView;
	private String[] driveNames;
	private ArrayList<String> drives;

	/**
	 * rootPath is the starting location on a first visit. It also decides whether the up row is
	 * hidden while no drive list has arrived yet.
	 */
	public String rootPath = "C:/";
	/**
	 * currentDir is the value requestList sends. It is a drive root such as "D:/" after a drive
	 * change, a single folder name such as "Docs/" after entering a folder, or ".." while going
	 * up.
	 */
	public String currentDir = rootPath;
	/**
	 * location is the full path shown to the user and passed to app.setRemotePath, built by
	 * concatenation, e.g. "C:/" + "Docs/" gives "C:/Docs/".
	 */
	public String location;

	public FileListAdapter adapter;
	/**
	 * listItems backs the adapter. It is cleared and refilled in place so the adapter keeps the
	 * same list reference.
	 */
	public ArrayList<PCFileData> listItems;
	public ArrayList<PCFileData> folders;
	public ArrayList<PCFileData> files;
	private ProgressDialog progressDialog;

	// up button
	private LinearLayout backLayout;
	private boolean overlayShown = false;

	// drive button location on screen
	private int[] buttonLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_file_transfer_pc);
		// permitAll lifts every StrictMode thread check here, so controller calls made from click
		// handlers on the main thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		app = (FileTransferApplication) getApplication();
		app.prepareNavigation();
		setTransferClient(app.getTransferController());
		// Registers this activity to receive the onFileList and onDriveList callbacks.
		app.setFileListListener(this);
		fileListView = (ListView) findViewById(R.id.fileListView);
		registerForContextMenu(fileListView);
		listItems = new ArrayList<>();
		adapter = new FileListAdapter(this, R.layout.row_check, listItems);
		fileListView.setAdapter(adapter);

		ImageButton refreshBtn = (ImageButton) findViewById(R.id.button_reset);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(logTag, "refresh button");
				// The dialog is dismissed as soon as requestList returns, so it covers only the
				// time spent inside that call.
				progressDialog = ProgressDialog.show(FileListActivityPC.this, "",
						getResources().getString(R.string.progress_fileLoading), true);
				requestList();
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});

		// up button
		backLayout = (LinearLayout) findViewById(R.id.l_back);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Going up pops the last folder name pushed by a folder click and cuts it off the
				// end of the path. Example: location "C:/Docs/Work/" (13 chars) with "Work/" (5)
				// on top gives index 8, so the new location is "C:/Docs/".
				if (app.pathStack != null) {
					if (app.pathStack.size() > 0) {
						String stackPath = app.pathStack.get(app.pathStack.size() - 1);
						if (stackPath != null && stackPath.length() > 0) {
							location = app.getCurrentDir();
							int index = location.length() - stackPath.length();
							currentDir = "..";
							app.prepareNavigation();
							location = location.substring(0, index);
							app.setRemotePath(location);
							requestList();
							// After the ".." request has been sent, currentDir is set to the
							// popped folder name rather than left as "..".
							currentDir = stackPath;
							pathView.setText("Location: " + location);
							app.pathStack.remove(app.pathStack.size() - 1);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		
		okButton = (Button)findViewById(R.id.btnSelectOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// At least one file must be selected. The transfer activity is started from a new
				// thread, not the click handler.
				if(app.getSelectedFiles().size() <= 0) {
					Toast.makeText(FileListActivityPC.this, R.string.toast_notSelected, Toast.LENGTH_LONG).show();
				}else {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							startReceiveFile();
						}
					}).start();
				}
				
 			}
		});
		
		cancelButton = (Button)findViewById(R.id.btnSelectCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// If the application already holds a directory other than rootPath, browsing resumes
		// there, with drives requested before the listing. Otherwise the path stack is reset and
		// browsing starts at rootPath, with the listing requested first. Both branches look up
		// pathView and driveButton before any request, because the callbacks write to them.
		if (app.getCurrentDir() != null && !app.getCurrentDir().equals(rootPath)) {
			Log.i(logTag, "경로 존재 : " + app.getCurrentDir());

			app.prepareNavigation();
			currentDir = app.getCurrentDir();
			pathView = (TextView) findViewById(R.id.path);
			driveButton = (Button)findViewById(R.id.sp_root);
			
			requestDrives();
			
			location = currentDir;
			app.setRemotePath(location);
			Log.i(logTag, "current dir : " + currentDir);
			requestList();
		} else {
			Log.i(logTag, "처음 접속");
			app.prepareNavigation();
			app.pathStack = new ArrayList<>();
			location = currentDir;
			app.setRemotePath(location);
			pathView = (TextView) findViewById(R.id.path);
			driveButton = (Button)findViewById(R.id.sp_root);
			
			
			requestList();
			requestDrives();
		}
		
		// The button's screen position is stored in buttonLocation before the drive dialog opens.
		driveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonLocation = new int[2];
				v.getLocationOnScreen(buttonLocation);
				Log.i(logTag, "spinner button position y : " + buttonLocation[1]);
				showDriveDialog();
			}
		});

	}
	
	/**
	 * Scans the application's selected files linearly. Matching is by name alone, not by full
	 * path.
	 */
	private boolean isSelected(String fileName) {
		for (int i = 0; i < app.getSelectedFiles().size(); i++) {
			if (((PCFileData) app.getSelectedFiles().get(i)).getName().equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onFileList(final ArrayList<PCFileData> fileInfoList) {
		// showFileList runs on whichever thread delivers the callback. Only the adapter refresh is
		// posted to the UI thread.
		showFileList(fileInfoList);

		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void showFileList(ArrayList<PCFileData> fileInfoList) {
		listItems.removeAll(listItems);
		pathView.setText("Location: " + location);

		// With no drive list, the up row is hidden only at rootPath. Once drives are known, it is
		// hidden whenever location equals any drive root.
		if(drives == null) {
			if (location.equals(rootPath)) {
				backLayout.setVisibility(View.INVISIBLE);
			} else {
				backLayout.setVisibility(View.VISIBLE);
			}
		}else {
			boolean hasDrive = false;
			for(String drive : drives) {
				// A drive root is taken as the letter before the first colon plus the colon, then
				// "/". For example, "Data (D:)" gives "D:/". A name without a colon, or with a
				// colon at position 0, makes substring throw.
				int index = drive.indexOf(":");
				String realDrive = drive.substring(index - 1, index + 1) + "/";
				Log.i(logTag, "TEST drive / location :" + realDrive + "/" + location);
				if(realDrive.equals(location))
					hasDrive = true;
			}
			if(hasDrive) {
				backLayout.setVisibility(View.INVISIBLE);
			}else {
				backLayout.setVisibility(View.VISIBLE);
			}
		}
		
		folders = new ArrayList<>();
		files = new ArrayList<>();
		
		Log.i("file_T", "files length : " + fileInfoList.size());
		for (PCFileData file : fileInfoList) {
			PCFileData fileData = new PCFileData();
			fileData.setSize(file.getSize());
			fileData.setChecked(true);
			int fileType = file.getIndex();
			// Index 0x10 marks a folder. Its name gets a trailing "/" so that location + name
			// forms the next path directly. Folders are listed before files, each group in the
			// order received.
			if (fileType == 0x10) {
				fileData.setName(file.getName() + "/");
				fileData.setIndex(file.getIndex());
				folders.add(fileData);
			} else {
				fileData.setName(file.getName());
				fileData.setIndex(file.getIndex());
				files.add(fileData);
			}
			// checked after the name is set, which the selection is matched by
			if(isSelected(fileData.getName())) {
				fileData.setChecked(true);
				Log.i("file_T", "selectFileInfoList contains this : " + fileData.getName());
			} else {
				fileData.setChecked(false);
				Log.i("file_T", "this is not selected file: " + fileData.getName());
			}
		}
		for (PCFileData folder : folders) {
			listItems.add(folder);
		}
		for (PCFileData file : files) {
			listItems.add(file);
		}

		// Gives the rebuilt list to the application.
		app.setFileList(listItems);

		// The listener is reattached on every listing and reacts only to folder rows. A clicked
		// folder is pushed on pathStack for the up row, and location grows by its name.
		fileListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				PCFileData fileData = listItems.get(position);
				if (fileData.getIndex() == 0x10) {
					app.prepareNavigation();
					currentDir = fileData.getName();
					app.pathStack.add(currentDir);
					location = location + currentDir;
					app.setRemotePath(location);
					requestList();
					adapter.notifyDataSetChanged();
				}
			}
		});
		
	} // end of show FileList

	public void setTransferClient(FileTransferController controller) {
		transferClient = controller;
	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay if one is shown and otherwise finishes the activity.
		if (overlayShown)
			hideOverlay();
		else
			finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo info) {
		// The item ids here are the cases handled in onContextItemSelected.
		menu.add(0, sendMenuCode, 0, getResources().getString(R.string.context_menu_send));
		menu.add(0, renameMenuCode, 0, getResources().getString(R.string.context_menu_rename));
		menu.add(0, newFolderMenuCode, 0, getResources().getString(R.string.context_menu_new));
		menu.add(0, removeMenuCode, 0, getResources().getString(R.string.context_menu_remove));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Dialog id 1 builds the same drive picker that showDriveDialog shows. Any other id yields
		// an empty dialog.
		switch (id) {
		case 1:
			builder.setItems(driveNames, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String realDrive = driveNames[which];
					driveButton.setText(realDrive);
					int index = realDrive.indexOf(":");
					realDrive = realDrive.substring(index - 1, index + 1) + "/";
					Log.i(logTag, "real selected drive : " + realDrive);
					
					app.pathStack.clear();
					app.prepareNavigation();
					location = currentDir = realDrive;
					app.setRemotePath(location);
					requestList();
					adapter.notifyDataSetChanged();
				}
			});
			break;
		default:
			break;
		}
		return builder.create();
	}

	/**
	 * Copies the drive names into the array the pickers use and labels the button with the first
	 * one, so an empty list throws on driveNames[0]. The list is kept for the up-row check in
	 * showFileList.
	 */
	private void setDrives(ArrayList<String> drives) {
		driveNames = new String[drives.size()];
		for (int i = 0; i < drives.size(); i++) {
			driveNames[i] = drives.get(i);
		}
		
		driveButton.setText(driveNames[0]);
		
		this.drives = drives;
	}
	
	/**
	 * Picking a drive clears pathStack and sets both location and currentDir to that drive's root,
	 * so the up row starts from there.
	 */
	private void showDriveDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(driveNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String realDrive = driveNames[which];
				driveButton.setText(realDrive);
				int index = realDrive.indexOf(":");
				realDrive = realDrive.substring(index - 1, index + 1) + "/";
				Log.i(logTag, "real selected drive : " + realDrive);
				
				app.pathStack.clear();
				app.prepareNavigation();
				location = currentDir = realDrive;
				app.setRemotePath(location);
				requestList();
				adapter.notifyDataSetChanged();
			}
		}).show();
		
		Log.i(logTag, "list view height : " + dialog.getWindow().getDecorView().getHeight());
		
		
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();      
		DisplayMetrics dm = new DisplayMetrics();      
		disp.getMetrics(dm);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		
		Log.i(logTag, "window manager metrics height : " + dm.heightPixels);
		
		// Shifts the dialog window 100 pixels upward from where its gravity places it.
		lp.y = - 100;
		dialog.getWindow().setAttributes(lp);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes listItems, which matches the row order shown. The send case checks
		// the row's box and starts the transfer directly on the UI thread.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		
		switch (item.getItemId()) {
		case sendMenuCode:
			listItems.get(index).getCheckBox().setChecked(true);
			startReceiveFile();
			return true;
		case renameMenuCode:
			Log.i("file_T", "CONTEXT_RENAME : " + listItems.get(index).getName());
			showInputDialog(renameMenuCode, listItems.get(index));
			return true;
		case newFolderMenuCode:
			Log.i("file_T", "CONTEXT_NEW_FOLDER : " + listItems.get(index).getName());
			showInputDialog(newFolderMenuCode, listItems.get(index));
			return true;
		case removeMenuCode:
			Log.i("file_T", "CONTEXT_REMOVE : " + listItems.get(index).getName());
			showRemoveDialog(removeMenuCode, listItems.get(index));
			return true;
		default:
			return false;
		}
	}

	/**
	 * For files, the old extension is kept: "report.txt" renamed to "final" in "C:/Docs/" becomes
	 * "C:/Docs/final.txt". A dot at position 0, as in ".config", counts as no extension. Folder
	 * names are used exactly as typed.
	 */
	private void performRename(PCFileData fileData, String newName) {
		String fileName = "";
		String fileExtention;
		int index = -1;
		String oldFullPath = app.getCurrentDir() + fileData.getName();
		String newFullPath = "";
		// The current folder's path ends in "/", so no separator is added before the new name.
		if (fileData.getIndex() == 0x10) {
			newFullPath = app.getCurrentDir() + newName;
		} else {
			fileName = fileData.getName();

			index = fileName.lastIndexOf(".");
			if (index > 0) {
				fileExtention = fileName.substring(index, fileName.length());
				newFullPath = app.getCurrentDir() + newName + fileExtention;
			} else {
				newFullPath = app.getCurrentDir() + newName;
			}
		}
		Log.i(logTag, "rename " + oldFullPath + "to " + newFullPath);
		requestRename(oldFullPath, newFullPath);
	}

	/**
	 * Names of 256 characters or more are rejected with a toast. An id other than rename or new
	 * folder returns without showing a dialog.
	 */
	private void showInputDialog(int id, final PCFileData fileData) {
		final EditText input = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setTitle(R.string.app_name);

		boolean valid = true;
		switch (id) {
		case renameMenuCode:
			builder.setMessage(fileData.getName() + " " + getResources().getString(R.string.dialog_rename));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(input.getText().toString().length() >= 256) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_over_length_fileName), Toast.LENGTH_LONG).show();
					} else
						performRename(fileData, input.getText().toString());
				}
			});
			break;
		case newFolderMenuCode:
			builder.setMessage(R.string.dialog_createDir);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The new folder path is the application's current directory followed by the
					// typed text. The long-pressed row plays no part in it.
					Log.i(logTag, "create new folder : " + app.getCurrentDir() + input.getText().toString());
					if(input.getText().toString().length() >= 256) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_over_length_fileName), Toast.LENGTH_LONG).show();
					} else
						requestCreateFolder(app.getCurrentDir() + input.getText().toString());
				}
			});
			break;
		default:
			valid = false;
		}
		if (!valid)

			return;
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled
			}
		});
		builder.create().show();

	}
	
	/**
	 * Asks for confirmation and sends the delete request only on OK. Any id other than
	 * removeMenuCode shows nothing.
	 */
	private void showRemoveDialog(int id, final PCFileData fileData) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);

		boolean valid = true;
		switch (id) {
		case removeMenuCode:
			builder.setMessage(fileData.getName() + " " + getResources().getString(R.string.dialog_remove));
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requestDelete(fileData);
				}
			});
			break;
		default:
			valid = false;
		}
		if (!valid)

			return;
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled
			}
		});
		builder.create().show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Uses the same drive-root derivation and reset as the drive picker. drives must already
		// have been set by onDriveList.
		String drive = drives.get(position);
		Log.i(logTag, "select drive : " + drive);
		int index = drive.indexOf(":");
		
		String realDrive = drive.substring(index - 1, index + 1) + "/";
		Log.i(logTag, "real selected drive : " + realDrive);
		
		app.pathStack.clear();
		app.prepareNavigation();
		location = currentDir = realDrive;
		app.setRemotePath(location);
		requestList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Sends the selected files as the "fileList" extra, along with a "request" extra. CLEAR_TOP
	 * with SINGLE_TOP brings an existing VncCanvasActivity forward and drops the activities above
	 * it in the task.
	 */
	private void startReceiveFile() {
		Log.i(logTag, "receive file intent request");
		Intent intent = new Intent(this, VncCanvasActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("request", 17);
		intent.putExtra("fileList", app.getSelectedFiles());
		startActivity(intent);
	}

	/**
	 * Does nothing when no overlay is attached. Otherwise it removes the view and resets the shown
	 * flag so back finishes next time.
	 */
	private void hideOverlay() {
		if (overlayView != null) {
			final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(overlayView);

			overlayView = null;
			overlayShown = false;
		}
	}

	@Override
	public void onDriveList(ArrayList<String> drives) {
		setDrives(drives);
	}

	private void requestDrives() {
		transferClient.onDriveListRequest(drivesCode);
	}

	/**
	 * Sends only currentDir. The full path was already given to the application through
	 * setRemotePath before each call.
	 */
	private void requestList() {
		transferClient.onCommand(listDirCode, currentDir);
	}

	private void requestCreateFolder(String location) {
		transferClient.onCommand(newFolderMenuCode, location);
	}

	private void requestDelete(PCFileData fileData) {
		transferClient.onRemoveRequest(removeMenuCode, fileData);
	}

	private void requestRename(String oldFullPath, String newFullPath) {
		// Sends both full paths built by performRename.
		transferClient.onRenameRequest(renameRequestCode, oldFullPath, newFullPath);
	}

}
