/*
 * Process-wide state kept on the Application object, so each screen reaches it through
 * getApplication() and it lives as long as the process. Setters are plain assignments with no
 * checks. Getters return the stored objects themselves, so the selection list is shared and
 * changed in place. The server address and port are not stored here but read from the KmsClient
 * singleton on each call.
 */
package net.jallanor.PCAny.manager;

import android.app.Application;
import android.os.Environment;
import android.os.Parcelable;

import java.util.ArrayList;

import unnamed.FileListListener;
import unnamed.FileTransferController;
import unnamed.FileTransferManager;
import unnamed.KmsClient;
import unnamed.ProgressReporter;

/**
 * Holds what the session screen, the two file lists and FileTransferManager share: the transfer,
 * its listeners, the selection and the folder shown in each tab.
 */
public class FileTransferApplication extends Application {

	/**
	 * Public and never assigned here, so it stays null until some other code sets it.
	 */
	public ArrayList<String> pathStack;

	private FileTransferManager transferManager;
	private FileListListener fileListListener;
	private ProgressReporter progressReporter;
	private ArrayList<Parcelable> selectedFiles = new ArrayList<Parcelable>();
	private ArrayList<? extends Parcelable> fileList;
	/**
	 * The phone tab's folder.
	 */
	private String currentPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * The PC tab's folder; null until the PC tab has listed one.
	 */
	private String remotePath;
	private int serverNum;

	public void setTransferManager(FileTransferManager manager) {
		transferManager = manager;
	}

	public FileTransferController getTransferController() {
		// Hands back the manager itself, typed as its FileTransferController interface; null
		// before setTransferManager.
		return transferManager;
	}

	public void setFileListListener(FileListListener listener) {
		fileListListener = listener;
	}

	public FileListListener getFileListListener() {
		return fileListListener;
	}

	public void setProgressReporter(ProgressReporter reporter) {
		progressReporter = reporter;
	}

	public ProgressReporter getProgressReporter() {
		return progressReporter;
	}

	/**
	 * Looked up on each call, not cached.
	 */
	public String getDownloadPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String path) {
		currentPath = path;
	}

	public String getCurrentDir() {
		// Returns remotePath, the PC tab's folder.
		return remotePath;
	}

	public void setRemotePath(String path) {
		remotePath = path;
	}

	/**
	 * Entries checked in the list shown; FileListAdapter adds and removes them.
	 */
	public ArrayList<Parcelable> getSelectedFiles() {
		return selectedFiles;
	}

	public void setFileList(ArrayList<? extends Parcelable> list) {
		fileList = list;
	}

	public ArrayList<? extends Parcelable> getFileList() {
		return fileList;
	}

	/**
	 * Empties the selection before a list shows another folder.
	 */
	public void prepareNavigation() {
		// Clears in place, so everyone holding getSelectedFiles sees the list empty.
		selectedFiles.clear();
	}

	public void setServerNum(int num) {
		serverNum = num;
	}

	public int getServerNum() {
		return serverNum;
	}

	public String getServerAddress() {
		return KmsClient.getInstance().ap2pIP;
	}

	public int getServerPort() {
		return KmsClient.getInstance().ap2pPort;
	}
}
