/*
 * Immutable value that holds one host record. Every field is set once in the constructor and only
 * read through getters, so a record can be handed between the list filler and the screens without
 * locking.
 */
package net.jallanor.PCAny.jallanor;

/**
 * One host record of the login server's list. server_state is the record's last field: "0" is a
 * PC that is off.
 */
public class remote_info {
	private short command;
	private String server_name;
	private String server_ip;
	private int server_num;
	private String server_priip;
	private String server_pubip;
	private String server_state;

	/**
	 * Arguments are stored as given, nulls included, with no checks.
	 */
	public remote_info(short command, String server_name, String server_ip, int server_num,
			String server_priip, String server_pubip, String server_state) {
		this.command = command;
		this.server_name = server_name;
		this.server_ip = server_ip;
		this.server_num = server_num;
		this.server_priip = server_priip;
		this.server_pubip = server_pubip;
		this.server_state = server_state;
	}

	public short getCommand() {
		return command;
	}

	public String getServer_name() {
		return server_name;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public int getServer_num() {
		return server_num;
	}

	public String getServer_priip() {
		return server_priip;
	}

	public String getServer_pubip() {
		return server_pubip;
	}

	public String getServer_state() {
		return server_state;
	}
}
