/*
 * Reports a transfer's start, current file, percent, end and result codes; implementers must move
 * to the UI thread before touching views.
 */
package unnamed;

/**
 * Shows a transfer's progress. The calls come from the transfer threads, not the UI thread.
 */
public interface ProgressReporter {

	void startProgress();

	void setCurrentFile(String name, int count, int total);

	void setPercent(int percent);

	void endProgress();

	/**
	 * 18: the file exists, 1: the file can't be had, 1001/1002: upload/download done, 2000 to
	 * 2007: errors.
	 */
	void onResult(int type, String param);
}
