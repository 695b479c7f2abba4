/*
 * Runs a file-transfer session with a remote PC over two socket streams. A command socket, opened
 * by a background thread at construction, carries directory change, listing, drive, create, rename
 * and remove requests. A data socket, opened on demand, carries per-file checks, exist answers and
 * raw file bytes. Controller callbacks write a one-byte opcode, usually followed by a 2-byte
 * length and a UTF-16LE path, then block on the calling thread to read the reply. Uploads run on
 * SendThread and downloads on ReceiveThread; each polls the ready flag set by DataConnectThread
 * and, when a file already exists, waits on its own thread object until an answer callback stores
 * existChoice and notifies it.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;
import net.jallanor.PCAny.manager.FileTransferApplication;

public class FileTransferManager implements FileTransferController{
	/**
	 * The one shared manager: getInstance creates it on the first call and release clears it.
	 */
	public static volatile FileTransferManager instance;

	/**
	 * Set true by the constructor and false by release.
	 */
	public static boolean running;
	public final String TAG = "FileTransfer";
	public FileListListener fileListener;
	public ProgressReporter progressListener;
	public FileTransferApplication application;
	public JBlastSock commandSocket;
	public JBlastSock dataSocket;
	public KmsClient ap2pManager;
	public String serverName;
	public int deviceId;
	public int serverNum;
	public boolean connected = false;
	public boolean ready = false;
	public ArrayList<PCFileData> pcFileList;
	public ArrayList<PCFileData> subdirectoryList;
	public ArrayList<String> driveList;
	/**
	 * 4096 bytes, the chunk size of the data-socket loops; a 10000-byte file moves as 4096, 4096
	 * and 1808.
	 */
	public final int BUFFER_SIZE = 64 * 64;
	/**
	 * Files expected in the current batch. transferredCount grows by one per started file, and
	 * when the two are equal, progress ends and both return to 0.
	 */
	public int pendingCount = 0;
	public int transferredCount = 0;
	/**
	 * Cleared by onPause and set by onResume. While it is false, the byte loops of sendFile and
	 * receiveFile keep looping without doing any I/O.
	 */
	public boolean sending = true;
	public final int FILE_LIST_COMMAND = 5;
	public final int DRIVE_LIST_COMMAND = 6;
	public int pendingCommand = 0;
	/**
	 * True while a download batch is built and run. In this mode receiveFileList splits entries
	 * into subdirectoryList and pcFileList and does not call onFileList.
	 */
	public boolean directoryMode = false;
	/**
	 * Remote directory currently listed by collectDirectory; receiveFileList prefixes it to each
	 * entry's path.
	 */
	public String currentPath;
	/**
	 * Local folder for the next collected file. It is stored in each PCFileData through setType
	 * and read back as the save folder.
	 */
	public String localBasePath = Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Saved local bases for the nested collectDirectory calls: one is pushed on entry and popped
	 * on exit.
	 */
	public ArrayList<String> directoryStack = new ArrayList<String>();
	public ArrayList<FileData> sendFileList;
	public FileData currentSendFile;
	/**
	 * 19 resumes, 20 rewrites from the start, 21 skips. It is reset to 1000 after each batch, so
	 * no case matches until an answer arrives.
	 */
	public int existChoice;
	/**
	 * Set by onAbort to silence notifyError, and cleared when a new data connection becomes ready.
	 */
	public boolean stopped = false;
	/**
	 * True only while ReceiveThread waits for an answer; the answer callbacks use it to choose
	 * which worker to wake.
	 */
	public boolean waitingForUser = false;
	/**
	 * Holds the applyAll flag of the last answer. While it is true, later existing files reuse
	 * existChoice without asking.
	 */
	public boolean userAnswered = false;

	public SendThread sendThread;
	public ReceiveThread receiveThread;
	public DataConnectThread dataConnectThread;
	
	/**
	 * Returns before the command socket is connected, because CommandConnectThread sets connected
	 * later on its own thread.
	 */
	public FileTransferManager(String serverName, int deviceId, int serverNum, Context context)
	{
		application = (FileTransferApplication) context.getApplicationContext();
		application.setTransferManager(this);
		// Errors of the connect and list steps are reported before any transfer sets it.
		setProgressListener(application.getProgressReporter());
		this.serverName = serverName;
		this.deviceId = deviceId;
		this.serverNum = serverNum;
		running = true;
		
		CommandConnectThread ct = new CommandConnectThread();
		ct.start();
	}
	
	/**
	 * Only the first call builds the manager; later calls return it and ignore their arguments.
	 */
	public static FileTransferManager getInstance(String serverName, int deviceId, int serverNum, Context context) throws IOException 
	{
		if (instance == null) 
		{
			synchronized (FileTransferManager.class) 
			{
				instance = new FileTransferManager(serverName, deviceId, serverNum, context);
			}
		}
		return instance;
	}
	
	/**
	 * Clears the shared instance and the running flag. Closing the sockets is done separately
	 * through closeSockets.
	 */
	public static void release() 
	{
		if (instance != null) 
		{
			synchronized (FileTransferManager.class) 
			{
				running = false;
				instance = null;
			}
		}
	}

	/**
	 * Closes whichever of the two sockets exists, and skips a null one.
	 */
	public void closeSockets() {
		if (dataSocket == null) {
			if (commandSocket != null) {
				commandSocket.close();
			}
		} else {
			if (commandSocket != null) {
				dataSocket.close();
				commandSocket.close();
			} else {
				dataSocket.close();
			}
		}
	}

	public final void createFolder(String path) {
		File folder = new File(path);
		if (!folder.exists())
			folder.mkdirs();
		Log.i(TAG, "create new folder : " + folder.getPath());
	}

	/**
	 * Free space is free blocks times block size on external storage. The long cast keeps the
	 * product from overflowing int: 1000 blocks of 4096 give 4096000 bytes, so a 5000000-byte file
	 * returns false and an equal size returns true.
	 */
	public final boolean hasSpace(long fileLength) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long avaliableFreeMemory = ((long) stat.getFreeBlocks() * stat.getBlockSize());

		if (fileLength > avaliableFreeMemory)
			return false;

		Log.i("file_T", "memory : " + avaliableFreeMemory);
		Log.i("file_T", "fileLength : " + fileLength);
		return true;
	}

	/**
	 * notify must run while holding the same thread object that waitForUserAnswer waits on.
	 */
	public final void wakeReceiveThread() {
		synchronized (receiveThread) {
			receiveThread.notify();
		}
	}

	public final void wakeSendThread() {
		synchronized (sendThread) {
			sendThread.notify();
		}
	}

	/**
	 * Reads one drive entry per call and recurses for the next, so the call depth grows with the
	 * drive count. An entry is type 0, 4 skipped bytes, a 2-byte name length and the name. Type 2
	 * ends the list and hands it to the listener, and any other type returns silently.
	 */
	public final void receiveDriveList() throws IOException {
		byte[] buffer = new byte[1];
		commandSocket.readFully(buffer);
		switch (buffer[0]) {
		case 0:
			Log.i(TAG, "receive drive type : nFTD_OK");
			byte[] unusedBytes = new byte[4];
			commandSocket.readFully(unusedBytes);
			byte[] nameLengthBytes = new byte[2];
			commandSocket.readFully(nameLengthBytes);
			short length = ByteUtil.readShort(nameLengthBytes, 0);
			Log.i(TAG, "file name length : " + length);
			byte[] fileName = new byte[length];
			commandSocket.readFully(fileName);
			// The name is decoded as UTF-16LE and cut at its first NUL character.
			String name = new String(fileName, "UTF-16LE").split("\0")[0];
			Log.i(TAG, "file name : " + name);

			// driveList must already be created; onDriveListRequest makes a new one before each
			// request.
			driveList.add(name);
			receiveDriveList();
			break;
		case 2:
			// end of the drive list
			byte[] rest = new byte[6];
			commandSocket.readFully(rest);
			fileListener.onDriveList(driveList);
			break;
		}
	}

	/**
	 * Streams one remote file from the data socket into the local file named by the folder in
	 * getType plus getName, then updates batch progress.
	 */
	public final void receiveFile(PCFileData fileInfo, long leftFileLength) {
		progressListener.startProgress();
		transferredCount++;
		progressListener.setCurrentFile(fileInfo.getName(), transferredCount, pendingCount);

		try (RandomAccessFile raf = new RandomAccessFile(fileInfo.getType() + fileInfo.getName(), "rw")) {
			Log.i(TAG, "save mobile path : " + fileInfo.getType());
			int readSize = 0;
			long totalSize = fileInfo.getSize();
			int writeSize = 0;
			long writeStat = 0;
			int percent = 0;
			int lastPercent = 0;

			// leftFileLength is -100 for a fresh download or an overwrite; the file is emptied and
			// written from offset 0. Any other value is the byte count already on disk: the file is
			// appended at its end and only the rest is read. A size of 10000 with 4096 held locally
			// leaves 5904 bytes.
			if (leftFileLength > -100) {
				raf.seek(raf.length());
				totalSize -= leftFileLength;
				// When the local copy is already complete, nothing is left to read, so 100 percent
				// is reported here and the loop is skipped.
				if (totalSize == 0) {
					progressListener.setPercent(100);
				}
			} else {
				raf.setLength(0);
			}

			long leftSize = totalSize;
			while (leftSize > 0) {
				// while paused, keep waiting
				if (sending) {
					Log.i(TAG, "leftFileLength : " + leftSize);

					if (leftSize > BUFFER_SIZE) {
						readSize = BUFFER_SIZE;
					} else {
						readSize = (int) leftSize;
					}
					byte[] buffer = new byte[readSize];

					// readFully blocks until exactly readSize bytes have arrived, which keeps the
					// next chunk aligned.
					dataSocket.readFully(buffer);
					raf.write(buffer);

					writeSize = readSize;
					writeStat += writeSize;
					leftSize -= writeSize;
					// With totalSize 10000, the first 4096-byte chunk gives 4096*100/10000 = 40;
					// setPercent runs only when the value rises.
					percent = (writeStat > 0) ? (int) (writeStat * 100 / totalSize) : 100;
					if (percent > lastPercent) {
						progressListener.setPercent(percent);
						lastPercent = percent;
					}
				}
			}

			raf.close();

			// Only the last file of the batch ends the progress display and resets both counters.
			if (transferredCount == pendingCount) {
				transferredCount = 0;
				pendingCount = 0;
				progressListener.endProgress();
			}
		} catch (Exception e) {
			Log.e(TAG, "receiveTransferAck " + e.toString());
			notifyError(2001, "");
		}
	}

	/**
	 * Reads listing entries from the command socket. Each type-0 entry is a 4-byte attribute, an
	 * 8-byte size, 8 skipped bytes, a 2-byte name length and the UTF-16LE name.
	 */
	public final void receiveFileList() throws IOException {
		byte[] buffer = new byte[1];
		int index = 0;
		Long size;
		short nameLength = 0;
		String name;

		do {
			commandSocket.readFully(buffer);
			Log.i(TAG, "command receiveMessage type : " + buffer[0]);

			switch (buffer[0]) {
			case 0:
				byte[] attributeBytes = new byte[4];
				commandSocket.readFully(attributeBytes);
				index = ByteUtil.readInt(attributeBytes, 0);
				Log.i(TAG, "file type : " + index);
				byte[] sizeBytes = new byte[8];
				commandSocket.readFully(sizeBytes);
				size = ByteUtil.readLong(sizeBytes, 0);
				Log.i(TAG, "file size : " + size);
				byte[] unusedBytes = new byte[8];
				commandSocket.readFully(unusedBytes);
				byte[] nameLengthBytes = new byte[2];
				commandSocket.readFully(nameLengthBytes);
				nameLength = ByteUtil.readShort(nameLengthBytes, 0);
				Log.i(TAG, "file name length : " + nameLength);
				byte[] nameBytes = new byte[nameLength];
				commandSocket.readFully(nameBytes);
				name = new String(nameBytes, "UTF-16LE").split("\0")[0];
				Log.i(TAG, "file name : " + name);
			
				// 16: directory, 32: normal file
				if ((index == 16 || index == 32) && isPlainFileName(name)) {
					PCFileData newPCFileData = new PCFileData();
					newPCFileData.setIndex(index);
					newPCFileData.setSize(size);
					newPCFileData.setName(name);
					newPCFileData.setChecked(false);
					if (directoryMode) {
						if (index == 16) {
							// The trailing slash on directory paths is how collectDirectory later
							// tells folders from files.
							newPCFileData.setPath(currentPath + name + "/");
							subdirectoryList.add(newPCFileData);
						} else { // file
							newPCFileData.setType(localBasePath);
							newPCFileData.setPath(currentPath + name);
							pcFileList.add(newPCFileData);
						}
					} else {
						// Outside directory mode, entries get no path or save folder; they only go
						// to onFileList.
						pcFileList.add(newPCFileData);
					}
				}
			
				// One entry is read per pass, and the loop ends once the type-2 terminator is read. A
				// type other than 0 or 2 ends reading without notifying the listener.
				break;
			case 2:
				// end of the file list
				byte[] rest = new byte[22];
				// The terminator carries 22 more bytes, which are read and discarded.
				commandSocket.readFully(rest);
				if (!directoryMode) {
					fileListener.onFileList(pcFileList);
				}
				break;
			}
		} while (buffer[0] == 0);
	}

	/**
	 * Rejects empty names, "." and "..", and names holding either slash or a NUL. An accepted name
	 * joined to a folder path therefore names one entry directly inside that folder.
	 */
	private static boolean isPlainFileName(String name) {
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * On 0 the download goes ahead. On 1 the file leaves the pending count, the error is reported,
	 * and ReceiveThread blocks until an answer callback wakes it. Other values read nothing more.
	 */
	public final void receiveRequestAck(PCFileData fileInfo) throws IOException {
		byte[] buffer = new byte[1];
		dataSocket.readFully(buffer);
		switch (buffer[0]) {
		case 0:
			handleReceiveRequest(fileInfo);
			break;
		case 1: // 파일 없음 or IO Error
			Log.i(TAG, "receive request file ack : error");
			pendingCount--;
			notifyError(1, fileInfo.getName());
			waitForUserAnswer();
			break;
		}
	}
	
	/**
	 * Only when onCommand has set FILE_LIST_COMMAND does a successful change fetch and read the
	 * new listing.
	 */
	public final void receiveChangeDirResult() throws Exception {
		byte[] message = new byte[1];
		commandSocket.readFully(message);
		Log.i(TAG, "command receiveMessage type : " + message[0]);
		switch (message[0]) {
		case 0:
			if (pendingCommand == FILE_LIST_COMMAND) {
				// change file list
				sendFileListRequest();
				// all file list clear.
				pcFileList = new ArrayList<PCFileData>();
				receiveFileList();
			}
			break;
		case 1:
			Log.e(TAG, "fail PC change Directory");
			break;
		}
	}

	/**
	 * Reads the PC's answer to sendCheckFile for currentSendFile. 0 sends the whole file, 1 fails
	 * and waits for an answer, and 18 is followed by the 8-byte size the PC already holds.
	 */
	public final synchronized boolean receiveCheckResult() throws IOException {
		boolean isSuccess = true;
		long leftFileLength;
		byte[] type = new byte[1];

		dataSocket.readFully(type);

		switch (type[0]) {
		case 0: // 파일 없음
			Log.i(TAG, "receive check file type : nFTD_OK");
			isSuccess = sendFile(currentSendFile, 0);
			break;
		case 1:
			isSuccess = false;
			Log.e(TAG, "receive check file type : nFTD_Error");
			pendingCount--;
			notifyError(1, currentSendFile.getName());
			waitForSendThread();
			break;
		case 18: // 파일 있음
			Log.i(TAG, "receive check file type : nFTD_FileExist");
			byte[] fileLenArray = new byte[8];
			dataSocket.readFully(fileLenArray);
			leftFileLength = ByteUtil.readLong(fileLenArray, 0).longValue();
			Log.i(TAG, "exist file name / size : " + currentSendFile.getName() + "/" + leftFileLength);

			// An earlier apply-to-all answer skips the prompt and reuses existChoice.
			if (!userAnswered) { // 내 보내기
				notifyError(18, currentSendFile.getName());
				waitForSendThread();
			}
			
			// If the PC holds 4096 of a 10000-byte file, choice 19 sends flag 19 and sendFile
			// seeks to 4096 and sends the last 5904 bytes.
			if (existChoice == 20) {
				sendExistFlag(20);
				sendFile(currentSendFile, 0);
			} else if (existChoice == 19) {
				sendExistFlag(19);
				sendFile(currentSendFile, leftFileLength);
			} else if (existChoice == 21) {
				pendingCount--;
				sendExistFlag(21);
			}
			break;
		}
		return isSuccess;
	}

	/**
	 * Reads the reply from the same socket the request went to; the result is only logged.
	 */
	public final void receiveCreateDirResult(boolean isCommandSocket) throws IOException {
		byte[] message = new byte[1];
		byte result = -1;

		if (isCommandSocket) {
			commandSocket.readFully(message);
		} else {
			dataSocket.readFully(message);
		}

		result = message[0];
		switch (result) {
		case 0:
			Log.i(TAG, "receive create directory result : nFTD_OK");
			break;
		case 1:
			Log.e(TAG, "receive create directory result : nFTD_Error");
			break;
		}
	}
	
	/**
	 * On success the listing of the application's current directory is fetched again, so the
	 * listener sees the removal.
	 */
	public final void receiveRemoveResult() throws IOException {
		byte[] message = new byte[1];
		commandSocket.readFully(message);
		Log.i(TAG, "command receive remove Message type : " + message[0]);
		switch (message[0]) {
		case 0:
			// change file list
			sendDirectoryListRequest(application.getCurrentDir());
			// all file list clear.
			pcFileList = new ArrayList<PCFileData>();
			receiveFileList();
			break;
		case 1:
			Log.e(TAG, "fail PC remove");
			break;
		}
	}
	
	/**
	 * Like receiveRemoveResult: on success the current directory is listed again.
	 */
	public final void receiveRenameResult() throws Exception {
		byte[] message = new byte[1];
		commandSocket.readFully(message);
		Log.i(TAG, "command receive rename Message type : " + message[0]);
		switch (message[0]) {
		case 0:
			// change file list
			sendDirectoryListRequest(application.getCurrentDir());
			// all file list clear.
			pcFileList = new ArrayList<PCFileData>();
			receiveFileList();
			break;
		case 1:
			Log.e(TAG, "fail PC rename");
			break;
		}
	}
	
	/**
	 * Depth-first walk of the selected remote entries. For a list holding folder a (path /x/a/)
	 * and f.txt with base /sd/Download/, the current base is pushed and a gets local folder
	 * /sd/Download/a/, which is created, listed and walked. The base then returns to
	 * /sd/Download/, and f.txt is saved there.
	 */
	public final void collectDirectory(ArrayList<PCFileData> directoryInfoList) {
		directoryStack.add(localBasePath);
		for (PCFileData currentFile : directoryInfoList) {
			String path = currentFile.getPath();
		
			try {
				String lastChar = path.substring(path.length() - 1, path.length());
				if (lastChar.equals("/")) { // treat as directory
					// SD카드에 폴더 생성하고 경로 저장
					localBasePath = directoryStack.get(directoryStack.size() - 1) + currentFile.getName() + "/";
					createFolder(localBasePath);

					// Set before the listing request so that receiveFileList builds child paths
					// under this folder.
					currentPath = currentFile.getPath();
					// request the file list of this directory
					sendDirectoryListRequest(currentPath);
					// receive file && directory infos
					subdirectoryList = new ArrayList<PCFileData>();
					receiveFileList();
					// concat file list
					collectDirectory(subdirectoryList);
					// The walk leaves the folder's own path; later files of this list go to this base.
					localBasePath = directoryStack.get(directoryStack.size() - 1);
				} else { // treat as file
					currentFile.setType(localBasePath);
					pcFileList.add(currentFile);
				}
			} catch (UnsupportedEncodingException e2) {
				Log.e(TAG, e2.toString());
			} catch (IOException e3) {
				Log.e(TAG, e3.toString());
				notifyError(2001, "");
			}
		}
		// Restores the base held on entry and pops it, so the caller continues in its own folder.
		localBasePath = directoryStack.get(directoryStack.size() - 1);
		directoryStack.remove(directoryStack.size() - 1);
	}

	/**
	 * The frame is opcode 7, the byte length of the path as a 2-byte value, then the UTF-16LE
	 * path; "C:\" is 3 characters, so the length is 6.
	 */
	public final void sendChangeDirectory(String path) throws IOException {
		byte[] pathBytes = path.getBytes("UTF-16LE");

		short pathLength = (short) pathBytes.length;
		Log.i("file_T", "length : " + pathLength);
		byte[] b = new byte[3];
		b[0] = 7;
		ByteUtil.writeShort(pathLength, b, 1);
		commandSocket.writeFully(b);
		commandSocket.writeFully(pathBytes);
		Log.i(TAG, "request_change_directory ");
	}

	@Override
	public void onExistAnswer(int answer, boolean applyAll) {
		userAnswered = applyAll;
		switch (answer) {
		case 19:
			existChoice = 19;
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		case 20:
			existChoice = 20;
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		case 21:
			existChoice = 21;
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the one-byte reply to an exist check on the data socket.
	 */
	public final void sendExistFlag(int flag) throws IOException {
		byte[] cmd = new byte[1];
		cmd[0] = (byte) flag;
		dataSocket.writeFully(cmd);
		Log.i(TAG, "send Exist Flag : " + flag);
	}

	@Override
	public void onRemoveRequest(int command, PCFileData file) {		
		if (command == 3) {
			try {
				sendRemoveRequest(file.getIndex(), application.getCurrentDir() + file.getName());
				receiveRemoveResult();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "file remove error : " + e.toString());
			} catch (IOException e2) {
				Log.e(TAG, "file remove error : " + e2.toString());
				notifyError(2007, "");
			}
		}
	}

	/**
	 * The data connection is started once and reused until onAbort clears it or its connect fails.
	 * SendThread waits for it through ready.
	 */
	public final void startSend(ArrayList<FileData> files) {
		// A new connect thread starts when none exists, or when the connection is not ready and
		// the last attempt has ended. An attempt still running, or a ready connection, is reused.
		if (dataConnectThread == null || !ready && !dataConnectThread.isAlive()) {
			dataConnectThread = new DataConnectThread();
			dataConnectThread.start();
		}

		sendFileList = files;

		// SendThread captures dataConnectThread when it is built, so it has to be built after the
		// field is set above.
		sendThread = new SendThread();
		sendThread.start();
	}

	@Override
	public void onRenameRequest(int command, String oldName, String newName) {
		Log.i("file_T", "observer command : " + command);
		if (command == 1) {
			try {
				sendRenameRequest(oldName, newName);
				receiveRenameResult();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "rename error : " + e.toString());
			} catch (Exception e2) {
				Log.e(TAG, "rename error : " + e2.toString());
				notifyError(2006, "");
			}
		}
	}
	
	/**
	 * Opcode 19, then the local byte count as an 8-byte value, which is the offset where the PC
	 * continues sending.
	 */
	public final void sendContinueRequest(long resumeDataLength) throws IOException {
		byte[] cmd = new byte[1];
		cmd[0] = 19;
		byte[] consumedFileLenArray = new byte[8];
		ByteUtil.putLong(consumedFileLenArray, 0, resumeDataLength);

		dataSocket.writeFully(cmd);
		dataSocket.writeFully(consumedFileLenArray);

		Log.i(TAG, "send Exist File -> Continue");
	}

	@Override
	public void onDriveListRequest(int command) {
		if (command == DRIVE_LIST_COMMAND) {
			Log.i("file_T", "observer command : REQUEST_DRIVE_LIST");
			setFileListener(application.getFileListListener());
			try {
				driveList = new ArrayList<String>();
				sendDriveListRequest();
				receiveDriveList();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				notifyError(2004, "");
			}
		}
	}
	
	/**
	 * Reads the local file at getPath and writes it to the data socket in chunks of up to 4096
	 * bytes. It returns false only when an IOException is caught.
	 */
	public boolean sendFile(FileData fileInfo, long leftFileLength) {
		progressListener.startProgress();
		transferredCount++;
		progressListener.setCurrentFile(fileInfo.getName(), transferredCount, pendingCount);

		boolean result = true;
		try (RandomAccessFile raf = new RandomAccessFile(fileInfo.getPath(), "r")) {

			long readSize = 0;
			long totalSize = fileInfo.getSize();
			long writeStat = 0;
			int percent = 0;
			int lastPercent = 0;

			// A positive offset skips the bytes the PC already holds; 0 sends the whole file.
			if (leftFileLength > 0) {
				raf.seek(leftFileLength);
				totalSize -= leftFileLength;
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			long leftSize = totalSize;
			
			// A do-while, so an empty file still runs once. It reads and writes 0 bytes, and
			// percent becomes 100 because writeStat is 0.
			do {
				// while paused, keep waiting
				if (sending) {
					if (leftSize > BUFFER_SIZE) {
						readSize = raf.read(buffer, 0, BUFFER_SIZE);
						if (readSize == -1) {
							break;
						}
						
						dataSocket.writeFully(buffer);
					}
					else {
						int lastSize = (int) leftSize;
						byte[] lastBuffer = new byte[lastSize];
						readSize = raf.read(lastBuffer, 0, lastSize);
						if (readSize == -1) {
							break;
						}
						
						dataSocket.writeFully(lastBuffer);
					}

					leftSize -= readSize;
					writeStat += readSize;
					percent = (writeStat > 0) ? (int) (writeStat * 100 / totalSize) : 100;
					if (percent > lastPercent) {
						progressListener.setPercent(percent);
						lastPercent = percent;
					}
				}
			} while (leftSize > 0);

			raf.close();
			
			if (transferredCount == pendingCount) {
				transferredCount = 0;
				pendingCount = 0;
				progressListener.endProgress();
			}
			return result;
		} catch (IOException e) {
			Log.e(TAG, "fileTransferRequest Exception " + e.toString());
			notifyError(2000, "");
			result = false;
		}
		return result;
	}

	@Override
	public void onCommand(int command, String path) {
		if (command == FILE_LIST_COMMAND) {
			Log.i("file_T", "observer command : REQUEST_FILE_LIST");
			// receiveChangeDirResult checks pendingCommand to decide whether to fetch the listing.
			// It is reset afterwards even on failure, since the catch does not rethrow.
			pendingCommand = FILE_LIST_COMMAND;
			setFileListener(application.getFileListListener());

			try {
				sendChangeDirectory(path);
				receiveChangeDirResult();
			} catch (Exception e) {
				Log.e(TAG, "receive command socket message error : " + e.toString());
				notifyError(2004, "");
			}
			pendingCommand = 0;
		} else if (command == 2) {
			try {
				sendCreateDirectory(path, true);
				receiveCreateDirResult(true);

				// change file list
				sendDirectoryListRequest(application.getCurrentDir());

				// all file list clear.
				pcFileList = new ArrayList<PCFileData>();
				receiveFileList();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "create folder request error : " + e.toString());
			} catch (Exception e2) {
				Log.e(TAG, "create folder request error : " + e2.toString());
				notifyError(2005, "");
			}
		}
	}

	/**
	 * The opcode is 5 for attribute 16 and 6 for any other, followed by a 2-byte length and the
	 * UTF-16LE path.
	 */
	public final void sendRemoveRequest(int fileType, String filePath) throws IOException {
		int cmdType = (fileType == 16) ? 5 : 6;
		byte[] pathBytes = filePath.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		byte[] b = new byte[3];
		b[0] = (byte) cmdType;
		ByteUtil.writeShort(nameLength, b, 1);
		commandSocket.writeFully(b);
		commandSocket.writeFully(pathBytes);
		Log.i(TAG, "request remove ");
	}
	
	@Override
	public void onReceiveRequest(int command, ArrayList<PCFileData> fileList, int fileCount) {
		if (command == 17) {
			setProgressListener(application.getProgressReporter());

			if (dataConnectThread == null || !ready && !dataConnectThread.isAlive()) {
				dataConnectThread = new DataConnectThread();
				dataConnectThread.start();
			}

			directoryMode = true;
			// all file list clear.
			pcFileList = new ArrayList<PCFileData>();
			localBasePath = application.getDownloadPath() + "/";
			collectDirectory(fileList);
			pendingCount = pcFileList.size();
			transferredCount = 0;

			receiveThread = new ReceiveThread();
			receiveThread.start();
		}
	}
	
	/**
	 * The 5-byte header is opcode 4, the old name's byte length at offset 1 and the new name's at
	 * offset 3, followed by both names back to back.
	 */
	public final void sendRenameRequest(String oldFileName, String newFileName) throws IOException {
		// request rename
		byte[] oldNameBytes = oldFileName.getBytes("UTF-16LE");
		short oldNameLength = (short) oldNameBytes.length;

		byte[] newNameBytes = newFileName.getBytes("UTF-16LE");
		short newNameLength = (short) newNameBytes.length;

		byte[] b = new byte[5];
		b[0] = 4;
		ByteUtil.writeShort(oldNameLength, b, 1);
		ByteUtil.writeShort(newNameLength, b, 3);

		commandSocket.writeFully(b);
		commandSocket.writeFully(oldNameBytes);
		commandSocket.writeFully(newNameBytes);
		Log.i(TAG, "request_rename ");
	}

	@Override
	public void onAbort() {
		stopped = true;
		dataSocket.close();
		ready = false;
		directoryMode = false;
		dataConnectThread = null;
		transferredCount = 0;
		pendingCount = 0;
	}

	/**
	 * Opcode 17 and the remote path, sent on the data socket; receiveRequestAck reads the reply.
	 */
	public final void sendDownloadRequest(PCFileData fileInfo) throws IOException {
		String filePath = fileInfo.getPath();
		byte[] pathBytes = filePath.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		Log.i("file_T", "currentFile.getAbsolutePath length : " + filePath + "/" + nameLength);

		byte[] b = new byte[3];
		b[0] = 17;
		ByteUtil.writeShort(nameLength, b, 1);
		dataSocket.writeFully(b);
		dataSocket.writeFully(pathBytes);
		Log.i(TAG, "request file transfer ack ");
	}
	
	/**
	 * Opcode 16, the getInfo string as the path, then the 8-byte local size. receiveCheckResult
	 * reads the reply.
	 */
	public final void sendCheckFile(FileData fileInfo) throws IOException {
		String filePath = fileInfo.getInfo();
		byte[] pathBytes = filePath.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		Log.i("file_T", "length : " + nameLength);
		byte[] b = new byte[3];
		b[0] = 16;
		ByteUtil.writeShort(nameLength, b, 1);
		dataSocket.writeFully(b);
		dataSocket.writeFully(pathBytes);
		byte[] fileLength = new byte[8];
		ByteUtil.writeLong(fileInfo.getSize(), fileLength, 0);
		dataSocket.writeFully(fileLength);
		Log.i(TAG, "request_checkFile ");
	}
	
	/**
	 * Opcode 3 with the folder path, sent on whichever socket the flag picks; the reply has to be
	 * read from that same socket.
	 */
	public final void sendCreateDirectory(String path, boolean isCommandSocket) throws IOException {
		byte[] dirPath = path.getBytes("UTF-16LE");
		short nameLength = (short) dirPath.length;

		byte[] b = new byte[3];
		b[0] = 3;
		ByteUtil.writeShort(nameLength, b, 1);

		if (isCommandSocket) {
			commandSocket.writeFully(b);
		} else {
			dataSocket.writeFully(b);
		}

		if (isCommandSocket) {
			commandSocket.writeFully(dirPath);
		} else {
			dataSocket.writeFully(dirPath);
		}

		Log.i(TAG, "request_create directory ");
	}

	@Override
	public void onSendRequest(int command, ArrayList<FileData> fileList) {
		if (command == 0) {
			transferredCount = 0;
			setProgressListener(application.getProgressReporter());
			startSend(fileList);
		}
	}
	
	/**
	 * Opcode 12 with no payload; receiveDriveList reads the reply.
	 */
	public final void sendDriveListRequest() throws IOException {
		byte[] b = new byte[1];
		b[0] = 12;
		commandSocket.writeFully(b);
		Log.i(TAG, "request_driveList ");

	}

	@Override
	public void onExistChoice(int choice) {
		switch (choice) {
		case 1:
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		case 19:
			existChoice = 19;
			break;
		case 20:
			existChoice = 20;
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		case 21:
			existChoice = 21;
			if (waitingForUser) { // 내 받기
				waitingForUser = false;
				wakeReceiveThread();
			} else { // 내 보내기
				wakeSendThread();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opcode 11 with no payload, asking for the listing of the directory just changed to.
	 */
	public final void sendFileListRequest() throws IOException {
		byte[] b = new byte[1];
		b[0] = 11;
		commandSocket.writeFully(b);
		Log.i(TAG, "request_fileList ");
	}

	/**
	 * Opcode 23 with a path, asking for the listing of that remote directory.
	 */
	public final void sendDirectoryListRequest(String path) throws IOException {
		byte[] filePath = path.getBytes("UTF-16LE");
		short nameLength = (short) filePath.length;

		byte[] b = new byte[3];
		b[0] = 23;
		ByteUtil.writeShort(nameLength, b, 1);

		commandSocket.writeFully(b);
		commandSocket.writeFully(filePath);
		Log.i(TAG, "request fileList with directory path ");
	}

	/**
	 * Checks free space against the full remote size. A missing file is requested with flag 0 and
	 * written from the start. An existing one follows existChoice, asking first unless
	 * apply-to-all is set. Too little space sends flag 1.
	 */
	public final void handleReceiveRequest(PCFileData fileInfo) {
		File file = null;

		try {
			if (hasSpace(fileInfo.getSize())) {
				file = new File(fileInfo.getType() + fileInfo.getName());

				if (!file.exists()) {
					sendExistFlag(0);
					receiveFile(fileInfo, -100);
				} else {
					if (!userAnswered) { // 내 받기
						// 부모로 메시지 전송
						notifyError(18, fileInfo.getName());
						waitForUserAnswer();
					}

					switch (existChoice) {
					case 20:
						sendExistFlag(20);
						receiveFile(fileInfo, -100);
						break;
					case 19:
						// The resume offset is the local file's length: with 4096 bytes on disk,
						// the PC is asked to continue from 4096.
						sendContinueRequest(file.length());
						receiveFile(fileInfo, file.length());
						break;
					case 21:
						pendingCount--;
						sendExistFlag(21);
						break;
					}
				}
			} else {
				// 받을곳 용량 부족 에러
				sendExistFlag(1);
			}
		} catch (IOException e) {
			Log.e(TAG, "send check file error : " + e.toString());
			notifyError(2001, "");
		}
	}

	public class DataConnectThread extends Thread {

		/**
		 * Uses the address held by ap2pManager, which CommandConnectThread sets, so the command
		 * connection has to be made first.
		 */
		public boolean connectDataSocket() {
			Log.i("file_T","connect data socket");

			boolean returnValue = false;

			try {
				dataSocket = new JBlastSock(ap2pManager.ap2pIP, ap2pManager.ap2pPort);

				dataSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

				// A 52-byte request: 700 as a short at offset 0, serverNum as an int at offset 2,
				// the rest zero.
				byte[] request = new byte[52];
				short requestcommand = 700;
				ByteUtil.writeShort(requestcommand, request, 0);
				ByteUtil.writeInt(serverNum, request, 2);
				Log.i("file_T","servernum : " + serverNum);

				dataSocket.write(request);

				returnValue = true;
				Log.i("file_T","connect data socket " + returnValue);
			} catch (Exception e) {
				Log.e("file_T","connect data socket Exception : " + e.toString());
				notifyError(2002, "");
			}

			return returnValue;
		}

		public void requestDataSocketOpen() throws IOException {
			byte[] b = new byte[1];
			b[0] = 14;
			commandSocket.writeFully(b);
			Log.i(TAG, "request_dataSocketOpen ");
		}

		public boolean initTransferCrypto() {
			try {
				dataSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
				Log.i("file_T","transfer socketCrypto success");
			} catch (Exception e) {
				Log.e("file_T","transfer socketCrypto Exception " + e.toString());
				notifyError(2002, "");
				return false;
			}
			return true;
		}

		@Override
		public void run() {
			// Order: connect and send the request, ask over the command socket for the data socket
			// (opcode 14), then set up transfer crypto. ready is set only when that last step
			// succeeds; else the thread ends without it, its worker ends too and the next
			// transfer connects again.
			if (connectDataSocket()) {
				try {
					requestDataSocketOpen();
				} catch (IOException e) {
					Log.e(TAG, "data sock open error : " + e.toString());
					notifyError(2002, "");
				}

				if (initTransferCrypto()) {
					ready = true;
					stopped = false;
				}
			}
		}
	}

	public class CommandConnectThread extends Thread {

		/**
		 * Second crypto step on the command socket, run only after connectAp2p succeeded.
		 */
		public boolean initCommandCrypto() {
			try {
				commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
				Log.i("file_T","command socketCrypto success");
			} catch (Exception e) {
				Log.e("file_T","command socketCrypto Exception " + e.toString());
				notifyError(2002, "");
				return false;
			}
			return true;
		}

		/**
		 * Gets the shared client, connects the command socket to its address, sets up receive-side
		 * crypto and sends the same 52-byte request as the data socket.
		 */
		public boolean connectAp2p() {
			Log.i("file_T","connectAp2p");

			boolean returnValue = false;

			try {
				ap2pManager = KmsClient.getInstance();

				commandSocket = new JBlastSock(ap2pManager.ap2pIP, ap2pManager.ap2pPort);

				commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

				byte[] request = new byte[52];
				short requestcommand = 700;
				ByteUtil.writeShort(requestcommand, request, 0);
				ByteUtil.writeInt(serverNum, request, 2);
				Log.i("file_T","servernum : " + serverNum);

				commandSocket.write(request);

				returnValue = true;
				Log.i("file_T","connectAp2p " + returnValue);
			} catch (Exception e) {
				Log.e("file_T","connectAp2p Exception : " + e.toString());
				notifyError(2002, "");
			}

			return returnValue;
		}

		@Override
		public void run() {
			// connected becomes true only when both steps succeed; a failure is reported as 2002.
			if (connectAp2p() && initCommandCrypto()) {
				connected = true;
			}
		}
	}
	
	/**
	 * Upload worker. It waits for the data connection captured at construction, then checks or
	 * creates each entry of sendFileList in list order.
	 */
	public class SendThread extends Thread {
		final DataConnectThread connect = dataConnectThread;

		@Override
		public void run() {
			// socket 생성 기다림
			while (!ready && connect.isAlive()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// a connection that failed or was aborted ends this transfer
			if (!ready || dataConnectThread != connect)
				return;

			try {
				// 파일 양 확인 및 폴더 생성
				for (FileData transferredFile : sendFileList) {
					File file = new File(transferredFile.getPath());
					if (!file.isDirectory())
						pendingCount++;
				}
				for (FileData transferredFile : sendFileList) {
					File file = new File(transferredFile.getPath());
					if (file.isDirectory()) {
						sendCreateDirectory(transferredFile.getInfo(), false);
						receiveCreateDirResult(false);
					} else { // treat as file
						sendCheckFile(transferredFile);
						currentSendFile = transferredFile;
						// A failed check stops the rest of the batch.
						if (!receiveCheckResult()) { // transfer failed
							progressListener.endProgress();
							return;
						}
					}
				}
				// initialize
				existChoice = 1000;
				userAnswered = false;
				progressListener.endProgress();
				notifyError(1001, null);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				notifyError(2000, "");
			}
		}
	}

	/**
	 * Download worker. It sends a request for each file collected into pcFileList and handles each
	 * reply before moving to the next.
	 */
	public class ReceiveThread extends Thread {
		final DataConnectThread connect = dataConnectThread;

		@Override
		public void run() {
			// socket 생성 기다림
			while (!ready && connect.isAlive()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// a connection that failed or was aborted ends this transfer
			if (!ready || dataConnectThread != connect)
				return;

			try {
				for (PCFileData infoData : pcFileList) {
					Log.i(TAG, "receive file list : " + infoData.getPath());
					sendDownloadRequest(infoData);
					receiveRequestAck(infoData);
				}

				// initialize
				existChoice = 1000;
				userAnswered = false;

				progressListener.endProgress();
				directoryMode = false;
				notifyError(1002, null);
			} catch (UnsupportedEncodingException e2) {
				Log.e(TAG, "fileTransferRequest error : " + e2.toString());
			} catch (IOException e3) {
				Log.e(TAG, "fileTransferRequest error : " + e3.toString());
				progressListener.endProgress();
				notifyError(2001, "");
			}
		}
	}

	public void setFileListener(FileListListener listener) {
		fileListener = listener;
	}
	
	public void setProgressListener(ProgressReporter listener) 
	{
		progressListener = listener;
	}

	/**
	 * Runs onResult on a new thread, so the calling worker does not wait for the listener. Nothing
	 * is sent while stopped is set.
	 */
	public final void notifyError(final int type, final String param) {
		if (!stopped) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					progressListener.onResult(type, param);
				}
			}).start();
		}
	}

	/**
	 * Sets waitingForUser before blocking, so the answer callbacks know to wake ReceiveThread
	 * rather than SendThread.
	 */
	public final void waitForUserAnswer() {
		waitingForUser = true;
		synchronized (receiveThread) {
			try {
				receiveThread.wait();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Blocks the send worker on its own thread object until wakeSendThread notifies it.
	 */
	public final void waitForSendThread() {
		synchronized (sendThread) {
			try {
				sendThread.wait();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onDisconnect() {
		closeSockets();
	}
	
	@Override
	public void onPause(int pausedBy) 
	{
		sending = false;
	}
	
	@Override
	public void onResume(int resumedBy) 
	{
		sending = true;
	}
}
