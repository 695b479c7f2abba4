/*
 * Probes TCP ports with blocking sockets. portScan443 reports whether a connect to the host's port
 * 443 succeeds; portScan80 tries port 80 and, failing that, whether local port 80 can be opened;
 * portScan walks a range of local ports. Every connect uses timeout 0, which java.net.Socket
 * treats as no timeout, so a call can block until the OS gives up.
 */
package net.jallanor.PCAny.jallanor;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Jallanor_Utils {

	/**
	 * Each pass tries host:443 and only if that fails binds local port i and returns it, so the
	 * result is the first bindable port from beginport to limit-1; 0 means none was found or every
	 * connect succeeded. A failed bind throws, is printed, and the loop goes on.
	 */
	public int portScan(final String host, int beginport, final int limit) {

		boolean successConnect = false;
		for (int i = beginport; i < limit; i++) {

			try {
				successConnect = false;

				try (Socket sock = new Socket()) {
					InetSocketAddress sockaddr = new InetSocketAddress(host, 443); // 접속할 IP
					int timeoutMs = 0;
					sock.connect(sockaddr, timeoutMs);
					successConnect = true;
				} catch (Exception e) {
				}

				if (successConnect == false) {
					ServerSocket ss = new ServerSocket(i);
					if (ss.isBound()) {
						ss.close();
						return i;
					} else {
						ss.close();
					}
				}
			} catch (Exception e) {
				System.out.println(i + "//close");
			}

		}
		return 0;
	}

	public boolean portScan443(final String host) {

		int beginport = 443;
		boolean successConnect = false;

		try (Socket sock = new Socket()) {
			InetSocketAddress sockaddr = new InetSocketAddress(host, beginport);
			int timeoutMs = 0;
			sock.connect(sockaddr, timeoutMs);
			successConnect = true;

		} catch (Exception e) {
			return successConnect;
		}

		return successConnect;
	}

	public boolean portScan80(final String host) {

		int beginport = 80;
		boolean successConnect = false;

		try (Socket sock = new Socket()) {
			InetSocketAddress sockaddr = new InetSocketAddress(host, beginport);
			int timeoutMs = 0;
			sock.connect(sockaddr, timeoutMs);
			successConnect = true;

		} catch (Exception e) {
			// Connect failed: report success if port 80 can be opened locally
			try (ServerSocket ss = new ServerSocket(beginport)) {
				if (!ss.isBound()) {
					ss.close();
				}
				successConnect = true;
			} catch (Exception e1) {
				return successConnect;
			}

			return successConnect;
		}

		return successConnect;
	}
}
