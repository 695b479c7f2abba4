/*
 * Callback pair for the PC's answers: one receives the entries of a listed folder, the other the
 * drive names.
 */
package unnamed;

import java.util.ArrayList;

import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Receives the PC's listings. Both calls come on the thread that made the request.
 */
public interface FileListListener {

	void onFileList(ArrayList<PCFileData> fileList);

	void onDriveList(ArrayList<String> drives);
}
