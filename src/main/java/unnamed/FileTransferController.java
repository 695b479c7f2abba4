/*
 * Gathers the calls the file screens make toward the PC's file service: listing and changing
 * files, starting uploads and downloads with their command codes, answering the file-exists
 * prompt, and pausing, resuming, aborting or closing the transfer.
 */
package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Requests that the file lists and the session screen hand to the PC's file service.
 */
public interface FileTransferController {

	void onCommand(int command, String path);

	void onDriveListRequest(int command);

	void onRemoveRequest(int command, PCFileData file);

	void onRenameRequest(int command, String oldName, String newName);

	void onReceiveRequest(int command, ArrayList<PCFileData> fileList, int fileCount);

	void onSendRequest(int command, ArrayList<FileData> fileList);

	void onExistChoice(int choice);

	void onExistAnswer(int answer, boolean applyAll);

	void onAbort();

	void onPause(int pausedBy);

	void onResume(int resumedBy);

	void onDisconnect();
}
