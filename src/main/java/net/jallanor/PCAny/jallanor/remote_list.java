/*
 * Singleton created eagerly, guarding one list with its own monitor. Each call is atomic, but a
 * refresh is clearList followed by addList calls, so a reader between them can see a partial list.
 */
package net.jallanor.PCAny.jallanor;

import java.util.ArrayList;
import java.util.Iterator;

/** The shared list of the account's hosts, filled by KmsClient and shown by RemoteListActivity. */
public class remote_list {
	private static final remote_list instance = new remote_list();
	private final ArrayList<remote_info> lists = new ArrayList<remote_info>();

	public static remote_list getInstance() {
		return instance;
	}

	public synchronized void clearList() {
		lists.clear();
	}

	public synchronized void addList(remote_info info) {
		lists.add(info);
	}

	/** Iterates over a copy, so a refresh meanwhile does not disturb the caller. */
	public synchronized Iterator<remote_info> getLists() {
		return new ArrayList<remote_info>(lists).iterator();
	}
}
