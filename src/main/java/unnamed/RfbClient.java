/*
 * Drives a two-socket remote desktop session. connect opens an encrypted command socket and view
 * socket and tags both with the same server number. Keys and pointer events go out on the view
 * socket, while control messages, update requests, encodings and pixel format go out on the
 * command socket. Update and rectangle headers are read from the view socket, and server init,
 * auth and strings from the command socket. Writers are synchronized on the instance and several
 * reuse preallocated buffers, so those buffers rely on that lock. sendVersionHandshake depends on
 * the version that negotiateVersion parses, so negotiateVersion has to run first.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;
import net.jallanor.PCAny.jallanor.configurationBean;

public class RfbClient {
	public String desktopName;

	public boolean throttling;
	/**
	 * Running throughput figure used by the bandwidth sample methods; it starts at 5, and
	 * beginBandwidthSample clamps it to 10000.
	 */
	public long throughputEstimate = 5;
	public long bytesTransferred = 0;

	public int pendingReads = 0;
	public int pendingWrites = 0;

	public boolean connected = false;
	public boolean closing = false;

	public int buttonMask = 0;

	public int fbWidth;
	public int fbHeight;

	public int bitsPerPixel;

	public int rectX, rectY, rectWidth, rectHeight;
	public int rectEncoding;

	public int state = 0;
	public boolean initialized = false;
	public boolean ready = false;
	public boolean cursorPending = false;
	public boolean firstUpdate = true;

	public byte lengthBuf[] = new byte[4];
	public int rectCount;
	/**
	 * Three-byte update header read by readFramebufferUpdate; its bytes 1–2 give rectCount.
	 */
	public byte updateHeader[] = new byte[3];
	/**
	 * Reused by requestFramebufferUpdate for every request, so it must only be filled while the
	 * instance lock is held.
	 */
	public byte updateRequestBuf[] = new byte[10];
	/**
	 * Reused for every eight-byte key event; only the synchronized writeKeyEvent fills it.
	 */
	public byte keyEventBuf[] = new byte[8];
	public int updateCount;
	public byte pointerEventBuf[] = new byte[6];
	/**
	 * Meta-state bits last sent to the server; updateModifiers compares against it so that only
	 * changed modifier keys are sent.
	 */
	public int modifierState = 0;

	/**
	 * Set by negotiateVersion from the single digits at offsets 4 and 6 of the version block.
	 */
	public int serverMajor, serverMinor;

	public JBlastSock viewSocket, commandSocket;
	public boolean closed;

	public String host;
	public int port;

	public boolean securityPending = false;
	public boolean newSecurity = false;
	public int handshakeStep;

	public boolean bigEndian, trueColour;
	public int redMax, greenMax, blueMax, redShift, greenShift, blueShift;

	/**
	 * Static, so it holds the result of whichever instance last ran negotiateVersion.
	 */
	public static boolean modernProtocol;

	public int depth;

	public static volatile RfbClient instance;

	public static RfbClient existingInstance() {
		return instance;
	}

	/**
	 * Creates the shared instance on the first call, with the host trimmed of surrounding
	 * whitespace; later calls return the existing one and ignore their arguments. If construction
	 * throws IOException, the error is logged and null is returned.
	 */
	public static RfbClient getInstance(String host, int port) {
		if (instance == null) {
			synchronized (RfbClient.class) {
				try {
					instance = new RfbClient(host.trim(), port);
				} catch (IOException e) {
					Log.e("PCAny", e.toString());
				}
			}
		}
		return instance;
	}

	/**
	 * Closes the view socket, then in a finally block marks the client closed and closes the
	 * command socket, so the flag is set even if the first close fails. Any exception, including
	 * one from a socket that was never opened, is logged rather than thrown.
	 */
	public synchronized void closeSockets() {
		try {
			/* close the both sockets */
			try {
				viewSocket.close();
			} finally {
				closed = true;
				commandSocket.close();
			}
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Like the other command senders here, write failures are only logged, so callers never learn
	 * that the message was lost.
	 */
	public synchronized void sendKeepAliveMsg() {
		try {
			byte[] b = new byte[1];
			b[0] = 42;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Packs cmd, row and value as 16-bit little-endian fields after the type byte and ends with a
	 * zero pad; bits above 16 are dropped. For cmd 0x1234, byte 1 is 0x34 and byte 2 is 0x12.
	 */
	public synchronized void sendClientCommand(int cmd, int row, int value) {
		try {
			byte[] b = new byte[8];
			b[0] = (byte) 43;
			b[1] = (byte) (cmd & 0xff);
			b[2] = (byte) (cmd >> 8 & 0xff);
			b[3] = (byte) (row & 0xff);
			b[4] = (byte) (row >> 8 & 0xff);
			b[5] = (byte) (value & 0xff);
			b[6] = (byte) (value >> 8 & 0xff);
			b[7] = 0;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	public synchronized void sendRequestMsg() {
		try {
			byte[] b = new byte[1];
			b[0] = 46;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * The request is written on the command socket itself, so that socket must already be open.
	 */
	public synchronized void requestCommandSocket() {
		Log.i("file_T", "request create command socket ");
		try {
			byte[] b = new byte[8];
			b[0] = (byte) 200;
			b[1] = 1;
			b[2] = 1;
			b[3] = 0;
			b[4] = 0;
			b[5] = 0;
			b[6] = 0;
			b[7] = 0;
			commandSocket.writeFully(b);

			Log.i("file_T", "request create command socket end");
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/* exit Client */
	public synchronized void requestExitClient() {
		try {
			Log.i("PCAny", "##### requestExitClientMsg #####");
			byte[] b = new byte[1];
			b[0] = 47;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", "requestExitClientMsg " + e.toString());
		}
	}

	public synchronized void requestServerInfo() {
		try {
			byte[] b = new byte[1];
			b[0] = 48;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	public synchronized void requestMonitorInfo() {
		try {
			Log.d("PCAny", "##### requestMonitorInfoMsg #####");
			byte[] b = new byte[1];
			b[0] = 40;
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Row goes out as 16-bit little-endian: row 300 gives bytes 0x2C then 0x01.
	 */
	public synchronized void requestResolutionInfo(int row) {
		try {
			Log.w("PCAny", "##### requestResolutionInfoMsg (" + row + ")####");
			byte[] b = new byte[3];
			b[0] = 44;
			b[1] = (byte) (row & 0xff);
			b[2] = (byte) (row >> 8 & 0xff);
			commandSocket.writeFully(b);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Sets the bounds that readFramebufferUpdateRectHdr checks rectangles against.
	 */
	public void setFramebufferSize(int width, int height) {
		this.fbWidth = width;
		this.fbHeight = height;
	}

	/**
	 * Only stores the address and resets the counters; no socket is opened until connect.
	 */
	public RfbClient(String host, int port) throws IOException {
		this.host = host;
		this.port = port;

		throttling = false;
		throughputEstimate = 5;
		bytesTransferred = 0;

		pendingReads = 0;
		pendingWrites = 0;

		connected = false;
		closing = false;
	}

	/**
	 * Opens the command socket first, sets up its receive-key encryption and sends a 52-byte tag
	 * carrying serverNum. It then does the same for the view socket with the second tag type. If
	 * the view socket fails, the command socket is closed before the IOException is raised, so no
	 * half-open pair is left. The host and port arguments are used, not the fields set by the
	 * constructor.
	 */
	public synchronized boolean connect(String host, short port, long serverNum) throws IOException {

		try {
			commandSocket = new JBlastSock(host, port);
		} catch (Exception e) {
			Log.e("PCAny", "[ERRO] event socket connect error, " + e.toString());
			throw new IOException("event socket connect error", e);
		}

		commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

		byte[] command = new byte[52];
		command[0] = (byte) Jallanor_Protocol.P2P_C_SERVERNUM;
		command[1] = (byte) 2;
		// serverNum goes out as 32-bit little-endian in bytes 2–5, so 0x01020304 becomes 04 03 02
		// 01; bytes 8–51 stay zero.
		command[2] = (byte) (serverNum & 0xFF);
		command[3] = (byte) ((serverNum & 0xFF00) >> 8);
		command[4] = (byte) ((serverNum & 0xFF0000) >> 16);
		command[5] = (byte) ((serverNum & 0xFF000000) >> 24);
		command[6] = 0;
		command[7] = 0;

		Log.d("PCAny", "[SEND] P2P_C_SERVERNUM commandTmp = " + Jallanor_Protocol.P2P_C_SERVERNUM);

		commandSocket.write(command);

		try {
			viewSocket = new JBlastSock(host, port);
		} catch (Exception e) {
			Log.e("PCAny", "[ERRO] view socket connect error, " + e.toString());
			commandSocket.close();
			throw new IOException("view socket connect error", e);
		}

		viewSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

		byte[] commandView = new byte[52];
		commandView[0] = (byte) Jallanor_Protocol.P2P_C_SERVERNUM2;
		commandView[1] = (byte) 2;
		// The view tag copies the same four server-number bytes, so both sockets name one server.
		commandView[2] = command[2];
		commandView[3] = command[3];
		commandView[4] = command[4];
		commandView[5] = command[5];
		commandView[6] = 0;
		commandView[7] = 0;

		Log.d("PCAny", "[SEND] P2P_C_SERVERNUM commandTmp = " + Jallanor_Protocol.P2P_C_SERVERNUM2);

		viewSocket.write(commandView);

		Log.i("PCAny", "servernum : " + serverNum);

		return true;
	}

	/**
	 * Clamps the estimate to 10000 and scales bytesTransferred by the same ratio, keeping their
	 * proportion: an estimate of 20000 with 4000 bytes becomes 10000 with 2000.
	 */
	public void beginBandwidthSample() {
		throttling = true;

		// If throughput is too high, scale back
		if (throughputEstimate > 10000) {
			bytesTransferred = bytesTransferred * 10000 / throughputEstimate;
			throughputEstimate = 10000;
		}
	}

	/**
	 * Raises the estimate to half of bytesTransferred when it is lower, so this step never lowers
	 * it: 300 bytes with an estimate of 100 gives 150.
	 */
	public void endBandwidthSample() {
		throttling = false;
		if (throughputEstimate < bytesTransferred / 2)
			throughputEstimate = bytesTransferred / 2;
	}

	/**
	 * x, y, w and h go out as 16-bit big-endian values, so anything above 65535 wraps; the message
	 * is sent on the command socket.
	 */
	synchronized public void requestFramebufferUpdate(int x, int y, int w, int h, boolean incremental)
			throws IOException {
		updateRequestBuf[0] = 3;
		updateRequestBuf[1] = (byte) (incremental ? 1 : 0);
		updateRequestBuf[2] = (byte) (x >> 8 & 0xff);
		updateRequestBuf[3] = (byte) (x & 0xff);
		updateRequestBuf[4] = (byte) (y >> 8 & 0xff);
		updateRequestBuf[5] = (byte) (y & 0xff);
		updateRequestBuf[6] = (byte) (w >> 8 & 0xff);
		updateRequestBuf[7] = (byte) (w & 0xff);
		updateRequestBuf[8] = (byte) (h >> 8 & 0xff);
		updateRequestBuf[9] = (byte) (h & 0xff);
		commandSocket.writeFully(updateRequestBuf);
	}

	/**
	 * On key-down the modifiers are pressed before the key. On key-up the key is released first
	 * and then every modifier is released through updateModifiers(0). A keysym of 0 sends only the
	 * modifier changes.
	 */
	synchronized public void sendKeyWithModifiers(int keysym, int metaState, boolean down) throws IOException {
		buttonMask = 0;
		if (down)
			updateModifiers(metaState);
		if (keysym != 0)
			writeKeyEvent(keysym, down);
		if (!down)
			updateModifiers(0);
	}

	/**
	 * The keysym fills bytes 4–7 as 32-bit big-endian, and bytes 2–3 are padding. The event is
	 * sent on the view socket.
	 */
	public final synchronized void writeKeyEvent(int keysym, boolean down) throws IOException {
		Log.i("PCAny", "writeKeyEvent " + "keysym " + keysym + " down " + down);

		keyEventBuf[0] = 4;
		keyEventBuf[1] = (byte) (down ? 1 : 0);
		keyEventBuf[2] = (byte) 0;
		keyEventBuf[3] = (byte) 0;
		keyEventBuf[4] = (byte) (keysym >> 24 & 0xff);
		keyEventBuf[5] = (byte) (keysym >> 16 & 0xff);
		keyEventBuf[6] = (byte) (keysym >> 8 & 0xff);
		keyEventBuf[7] = (byte) (keysym & 0xff);
		viewSocket.writeKeyFully(keyEventBuf, 0, 8);
	}

	// Sends press/release events for each modifier whose state changed
	public void updateModifiers(int newMetaState) throws IOException {
		// Each of the five mask bits is checked on its own: going from CTRL to CTRL|SHIFT sends
		// only a SHIFT press. modifierState is updated only after all five checks have run.
		if ((newMetaState & Jallanor_defineKeyEvent.CTRL_MASK) != (modifierState & Jallanor_defineKeyEvent.CTRL_MASK))
			writeKeyEvent(Jallanor_defineKeyEvent.VK_CTRL_L, (newMetaState & Jallanor_defineKeyEvent.CTRL_MASK) != 0);
		if ((newMetaState & Jallanor_defineKeyEvent.SHIFT_MASK) != (modifierState & Jallanor_defineKeyEvent.SHIFT_MASK))
			writeKeyEvent(Jallanor_defineKeyEvent.VK_SHIFT_L, (newMetaState & Jallanor_defineKeyEvent.SHIFT_MASK) != 0);
		if ((newMetaState & Jallanor_defineKeyEvent.META_MASK) != (modifierState & Jallanor_defineKeyEvent.META_MASK))
			writeKeyEvent(0xffe7, (newMetaState & Jallanor_defineKeyEvent.META_MASK) != 0);
		if ((newMetaState & Jallanor_defineKeyEvent.ALT_MASK) != (modifierState & Jallanor_defineKeyEvent.ALT_MASK))
			writeKeyEvent(Jallanor_defineKeyEvent.VK_ALT_L, (newMetaState & Jallanor_defineKeyEvent.ALT_MASK) != 0);
		if ((newMetaState & Jallanor_defineKeyEvent.WINDOW_MASK) != (modifierState & Jallanor_defineKeyEvent.WINDOW_MASK))
			writeKeyEvent(Jallanor_defineKeyEvent.VK_LWIN, (newMetaState & Jallanor_defineKeyEvent.WINDOW_MASK) != 0);
		modifierState = newMetaState;
	}

	/**
	 * Modifiers are synced to the modifiers argument only while the WINDOW bit is not held. With
	 * no buttons pressed, they are released again before the pointer event is written, so they
	 * last only for the press. x and y go out as 16-bit big-endian values, and the buttonMask
	 * parameter shadows the field.
	 */
	synchronized public void writePointerEvent(int x, int y, int modifiers, int buttonMask) throws IOException {
		if ((modifierState & Jallanor_defineKeyEvent.WINDOW_MASK) == 0)
			updateModifiers(modifiers);
		pointerEventBuf[0] = 5;
		pointerEventBuf[1] = (byte) buttonMask;
		pointerEventBuf[2] = (byte) (x >> 8 & 0xff);
		pointerEventBuf[3] = (byte) (x & 0xff);
		pointerEventBuf[4] = (byte) (y >> 8 & 0xff);
		pointerEventBuf[5] = (byte) (y & 0xff);
		if (buttonMask == 0) {
			if ((modifierState & Jallanor_defineKeyEvent.WINDOW_MASK) == 0)
				updateModifiers(0);
		}
		viewSocket.writeEventFully(pointerEventBuf);
	}

	/**
	 * The message is 4 + 4*len bytes: a type byte, a zero pad, a 16-bit big-endian count, then
	 * each encoding as 32-bit big-endian, so len 2 gives 12 bytes. Only the first len entries of
	 * encs are read, so encs must hold at least len entries.
	 */
	synchronized public void writeSetEncodings(int[] encs, int len) throws IOException {
		byte[] b = new byte[4 + 4 * len];
		b[0] = 2;
		b[2] = (byte) (len >> 8 & 0xff);
		b[3] = (byte) (len & 0xff);

		for (int i = 0; i < len; i++) {
			b[4 + 4 * i] = (byte) (encs[i] >> 24 & 0xff);
			b[5 + 4 * i] = (byte) (encs[i] >> 16 & 0xff);
			b[6 + 4 * i] = (byte) (encs[i] >> 8 & 0xff);
			b[7 + 4 * i] = (byte) (encs[i] & 0xff);
		}
		commandSocket.writeFully(b);
	}

	/**
	 * 20-byte message: bytes 1–3 and 18–19 stay zero, the colour maxima are 16-bit big-endian,
	 * each shift is a single byte, and byte 17 carries myFormat.
	 */
	synchronized public void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift, boolean myFormat)
			throws IOException {
		byte[] b = new byte[20];

		b[0] = (byte) 0;
		b[4] = (byte) bitsPerPixel;
		b[5] = (byte) depth;
		b[6] = (byte) (bigEndian ? 1 : 0);
		b[7] = (byte) (trueColour ? 1 : 0);
		b[8] = (byte) (redMax >> 8 & 0xff);
		b[9] = (byte) (redMax & 0xff);
		b[10] = (byte) (greenMax >> 8 & 0xff);
		b[11] = (byte) (greenMax & 0xff);
		b[12] = (byte) (blueMax >> 8 & 0xff);
		b[13] = (byte) (blueMax & 0xff);
		b[14] = (byte) redShift;
		b[15] = (byte) greenShift;
		b[16] = (byte) blueShift;
		b[17] = (byte) (myFormat ? 1 : 0);
		commandSocket.writeFully(b);
	}

	/**
	 * Writes a fixed version string on the command socket, then sets newSecurity only for server
	 * 3.9 and above, using the serverMajor and serverMinor that negotiateVersion parsed.
	 */
	public synchronized void sendVersionHandshake() throws IOException {
		handshakeStep = 3;
		newSecurity = false;

		String prefProtoStr = "NFP 3.7\n\n\n\n\n";

		byte[] prefProtoBytes = prefProtoStr.getBytes();
		commandSocket.writeFully(prefProtoBytes);
		securityPending = false;

		if (serverMajor > 3 || (serverMajor == 3 && serverMinor >= 9)) {
			newSecurity = true;
		}
	}

	/**
	 * Same close sequence as closeSockets, including setting the closed flag even if closing the
	 * view socket fails.
	 */
	synchronized public void closeConnection() {
		try {
			/* close the both sockets */
			try {
				viewSocket.close();
			} finally {
				closed = true;
				commandSocket.close();
			}
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Reads a 16-byte challenge from the command socket and answers with it processed by
	 * DesCipher, keyed from the password. The password is cut to 8 characters and at any NUL, then
	 * copied into a zero-padded 8-byte key. Afterwards a 4-byte scheme is read: 0, 1 and 2 are
	 * returned as they are, and any other value becomes 3.
	 */
	public int authenticate(String password) throws Exception {
		byte[] challenge = new byte[16];
		commandSocket.readFully(challenge);

		if (password.length() > 8) {
			password = password.substring(0, 8);
		}
		int firstZero = password.indexOf(0);
		if (firstZero != -1) {
			password = password.substring(0, firstZero);
		}

		byte[] response = new byte[8];
		System.arraycopy(password.getBytes(), 0, response, 0, password.length());

		DesCipher des = new DesCipher(response);
		// Each 8-byte half of the challenge is processed separately and written back in place
		// before all 16 bytes are sent.
		des.process(challenge, 0, challenge, 0);
		des.process(challenge, 8, challenge, 8);

		commandSocket.writeFully(challenge);

		byte[] authScheme = new byte[4];
		commandSocket.readFully(authScheme);

		int scheme = ByteUtils.readInt(authScheme, 0);
		switch (scheme) {
			case 0:
				return 0;

			case 1:
				return 1;

			case 2:
				return 2;
		}
		return 3;
	}

	/**
	 * A result of 0 means failure: the following 4-byte value is consumed and an exception is
	 * thrown. Any nonzero result is returned to the caller.
	 */
	public int readAuthResult() throws Exception {
		byte[] authResult = new byte[4];
		commandSocket.readFully(authResult);
		int result = ByteUtils.readInt(authResult, 0);

		if (result == 0) {
			commandSocket.readFully(authResult);
			int reasonLen = ByteUtils.readInt(authResult, 0);
			throw new Exception("[ERRO] Unknown nfpAuth message type = nfpConnFailed");
		}
		return result;
	}

	/**
	 * Index goes in bytes 2–3 as little-endian, and the rest of the ten bytes stay zero.
	 */
	public synchronized void sendDesktopSize(int index) {
		try {
			byte[] msg = new byte[10];
			msg[0] = (byte) 12;
			msg[1] = (byte) 3;
			msg[2] = (byte) (index & 0xff);
			msg[3] = (byte) (index >> 8 & 0xff);
			msg[4] = 0;
			msg[5] = 0;
			msg[6] = 0;
			msg[7] = 0;
			msg[8] = 0;
			msg[9] = 0;
			commandSocket.writeFully(msg);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	/**
	 * Packs the lock flag into byte 2 and the share-background flag into byte 6; byte 7 is always
	 * 1.
	 */
	public synchronized void sendConfig(configurationBean config) {
		try {
			byte[] msg = new byte[8];
			msg[0] = (byte) 9;
			msg[1] = (byte) 0;
			msg[2] = (byte) (config.IsLockRemotePC() ? 1 : 0);
			msg[3] = (byte) 0;
			msg[4] = (byte) 0;
			msg[5] = (byte) 0;
			msg[6] = (byte) (config.IsShareBackground() ? 1 : 0);
			msg[7] = (byte) 1;
			commandSocket.writeFully(msg);
		} catch (Exception e) {
			Log.e("PCAny", e.toString());
		}
	}

	public static boolean isModernProtocol() {
		return modernProtocol;
	}

	/**
	 * Reads exactly len bytes in chunks of at most 8192, shrinking the last chunk to what remains:
	 * len 20000 reads 8192, 8192, then 3616. len 0 returns an empty array, and a negative len
	 * throws.
	 */
	public static byte[] readBytes(JBlastSock sock, int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid length " + len);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			if (remaining < chunk.length)
				chunk = new byte[remaining];
			sock.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	/**
	 * Reads nothing when nWidth is not positive; otherwise it reads a four-byte value, then 4
	 * pixel bytes and 8 mask bytes from the view socket.
	 */
	public void readRichCursor(cursorBitmap pixmap, int nWidth)
			throws IOException {
		byte[] pixbuf = new byte[4];
		byte[] maskbuf = new byte[8];

		if (nWidth <= 0)
			return;

		int avail = viewSocket.readInt();
		readFullyFromView(pixbuf);
		readFullyFromView(maskbuf);

		new CursorImage(avail, pixbuf, maskbuf);
		throw new NullPointerException();
	}

	public void readFully(byte[] b) throws IOException {
		readFullyTimed(b, 0, b.length);
	}

	/**
	 * Fills all of b from the command socket; any I/O error is logged and rethrown.
	 */
	public void readFullyTimed(byte[] b, int off, int len) throws IOException {
		try {
			long start = 0;
			throttling = false;
			commandSocket.readFully(b);
			if (throttling) {
				long end = System.currentTimeMillis();
				long sendTime = (end - start) * 10;
				int dataSize = len * 8 / 1000;
				if (sendTime > dataSize * 1000)
					sendTime = dataSize * 1000;
				if (sendTime < dataSize / 4)
					sendTime = dataSize / 4;
				throughputEstimate += sendTime;
				bytesTransferred += dataSize;
			}
		} catch (IOException e) {
			Log.e("PCAny", "readEventFully " + e);
			throw e;
		}
	}

	public void readCommandFully(byte[] b) throws IOException {
		commandSocket.readFully(b);
	}

	public void readCommandBytes(byte[] b) throws IOException {
		commandSocket.readFully(b); // socket read
	}

	/**
	 * Consumes and discards seven bytes from the command socket through readFully.
	 */
	public void skipPaddingBytes() throws IOException {
		byte[] c = new byte[7];
		readFully(c);
	}

	public void readViewBytes(byte[] b) throws IOException {
		commandSocket.readFully(b);
	}

	public void readCommandData(byte[] b) throws IOException {
		commandSocket.readFully(b);
	}

	// / --- view socket functions --- /
	public void readViewFully(byte[] b, int off, int len) throws IOException {
		try {
			long start = 0;
			throttling = false;
			// When off is 0 and len covers all of b, the read goes straight into b. Otherwise len
			// bytes are read into a temporary array and copied into b at off: off 10 with len 20
			// fills b[10..29].
			byte[] part = (off == 0 && len == b.length) ? b : new byte[len];
			viewSocket.readFully(part); /* view socket read */
			if (part != b)
				System.arraycopy(part, 0, b, off, len);
			if (throttling) {
				long end = System.currentTimeMillis();
				long sendTime = (end - start) * 10;
				int dataSize = len * 8 / 1000;
				if (sendTime > dataSize * 1000)
					sendTime = dataSize * 1000;
				if (sendTime < dataSize / 4)
					sendTime = dataSize / 4;
				throughputEstimate += sendTime;
				bytesTransferred += dataSize;
			}
		} catch (IOException e) {
			Log.w("PCAny", "lsc, readViewFully " + e);
			throw e;
		}
	}

	public void readFullyFromView(byte[] b) throws IOException {
		readViewFully(b, 0, b.length);
	}

	/**
	 * Reads the three-byte header from the view socket, takes rectCount from the unsigned 16-bit
	 * value at offset 1, and increments updateCount.
	 */
	public void readFramebufferUpdate() throws IOException {
		try {
			viewSocket.readFully(updateHeader);
			rectCount = ByteUtils.readUnsignedShort(
					updateHeader, 1);

			updateCount++;
		} catch (IOException e) {
			Log.e("PCAny", "readFramebufferUpdate " + e);
			throw e;
		}
	}

	/**
	 * Reads a 12-byte header from the view socket: four unsigned 16-bit fields for position and
	 * size, then a 32-bit encoding at offset 8.
	 */
	public void readFramebufferUpdateRectHdr() throws Exception {
		byte[] rectHeader = new byte[12];

		try {
			viewSocket.readFully(rectHeader);
		} catch (Exception e) {
			Log.e("PCAny", "readFramebufferUpdateRectHdr " + e);
			throw e;
		}

		rectX = ByteUtils.readUnsignedShort(rectHeader, 0);
		rectY = ByteUtils.readUnsignedShort(rectHeader, 2);
		rectWidth = ByteUtils.readUnsignedShort(rectHeader, 4);
		rectHeight = ByteUtils.readUnsignedShort(rectHeader, 6);
		rectEncoding = ByteUtils.readInt(rectHeader, 8);

		if (rectEncoding == 6
				|| rectEncoding == 16
				|| rectEncoding == 7) {
			cursorPending = true;
		}

		// Only encoding -232 and encodings 0–255 are checked against fbWidth and fbHeight, which
		// readServerInit or setFramebufferSize must have set. With fbWidth 1024, x 1000 plus width
		// 100 reaches 1100 and throws.
		if (rectEncoding == -232 ||
				(0 <= rectEncoding && rectEncoding <= 255)) {
			/* check the rectangle size */
			if ((rectX + rectWidth) > fbWidth || (rectY + rectHeight) > fbHeight) {
				throw new Exception("Framebuffer update rectangle too large: " +
						rectWidth + "x" + rectHeight + " at (" + rectX + "," + rectY + ")");
			}
		}
	}

	public void readMessageFromView(byte[] buf) throws IOException {
		try {
			viewSocket.readFully(buf);
		} catch (Exception e) {
			Log.e("PCAny", "readMessageFromView " + e);
			throw e;
		}
	}

	/**
	 * Re-initialises receive-key encryption on both sockets, then reads a 12-byte version block
	 * from the command socket. A mismatch in the first four bytes is only logged, not rejected.
	 * Major and minor come from the single ASCII digits at offsets 4 and 6, so '3' gives 3.
	 */
	public void negotiateVersion() throws Exception {
		commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
		viewSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

		byte[] version = new byte[12];

		commandSocket.readFully(version);

		if (version[0] != 0x4e || version[1] != 0x46 || version[2] != 0x50 || version[3] != 0x20) {
			Log.e("PCAny", "Host " + host + " port " + port + " is not an RFB server");
		}

		serverMajor = version[4] - (byte) '0';
		serverMinor = version[6] - (byte) '0';

		Log.i("PCAny", "serverMagor : " + serverMajor + " / serverMinor : " + serverMinor);

		// Version 4.9 and above sets the static flag; 4.8 or any 3.x clears it.
		if (serverMajor > 4 || (serverMajor == 4 && serverMinor >= 9)) {
			modernProtocol = true;
		} else {
			modernProtocol = false;
		}
	}

	public void sendClientInit() throws IOException {
		byte[] b = { (byte) 1 }; // shared
		commandSocket.writeFully(b);
	}

	public boolean isNewSecurity() {
		return newSecurity;
	}

	public synchronized void onServerError() throws Exception {
	}

	/**
	 * Discards three bytes read through readFully on the command socket, then reads a length from
	 * the view socket. -1 calls onServerError, which does nothing, and returns null. -2, -3, zero
	 * and any other non-positive length also give null. A positive length reads that many view
	 * bytes and decodes them with the platform charset.
	 */
	public String readOptionalString() throws Exception {
		byte[] b = new byte[3];

		readFully(b);
		int len = viewSocket.readInt();

		if (len == -1) {
			onServerError();
			return null;
		}

		if (len == -2) {
			return null;
		}

		if (len == -3) {
			return null;
		}

		if (len > 0) {
			byte[] str = readBytes(viewSocket, len);
			return new String(str);
		} else {
			return null;
		}
	}

	/**
	 * Skips three bytes, reads a four-byte big-endian length, then reads that many bytes, all from
	 * the command socket; length bytes 00 00 01 02 give 258. A length with the top bit set comes
	 * out negative and makes readBytes throw.
	 */
	public String readString() throws IOException {
		byte[] b = new byte[3];

		readFully(b);

		byte[] lb = new byte[4];

		readFully(lb);
		int l = 0;
		for (int i = 0; i < 4; i++) {
			l = (l << 8) + (lb[i] & 0xff);
		}

		byte[] str = readBytes(commandSocket, l);

		return new String(str);
	}

	/**
	 * Parses a fixed 30-byte block from the command socket. The size is at offsets 0 and 2, the
	 * pixel format in bytes 4–16, the name length at 20, the lock flag at 25, the OS version at 27
	 * and the driver flag at 28. The flags go into the shared configurationBean with its changed
	 * flag cleared. initialized is set last, after the name and any security counts.
	 */
	public void readServerInit() throws IOException {
		byte[] si = new byte[30];
		int nameLength;

		commandSocket.readFully(si); /* command socket read */
		fbWidth = ByteUtils.readUnsignedShort(si, 0);
		fbHeight = ByteUtils.readUnsignedShort(si, 2);
		// These fields are read as signed bytes, so values above 127 come out negative.
		bitsPerPixel = si[4];
		depth = si[5];
		bigEndian = (si[6] != 0);
		trueColour = (si[7] != 0);
		redMax = ByteUtils.readUnsignedShort(si, 8);
		greenMax = ByteUtils.readUnsignedShort(si, 10);
		blueMax = ByteUtils.readUnsignedShort(si, 12);
		redShift = si[14];
		greenShift = si[15];
		blueShift = si[16];
		nameLength = ByteUtils.readInt(si, 20);

		boolean lock = (si[25] != 0);

		short os_version = (short) si[27];

		boolean driver_enable = (si[28] != 0);

		configurationBean svrinfo = configurationBean.getInstance();

		svrinfo.setDriverMode(driver_enable);
		svrinfo.setLockRemotePC(lock);
		svrinfo.setOsVersion(os_version);
		svrinfo.setChanged(false);

		// A failure while reading the name is only printed, leaving desktopName at its previous
		// value.
		try {
			byte[] name = readBytes(commandSocket, nameLength); /* command socket read */
			desktopName = new String(name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (securityPending) {
			int numServerSecurityTypes = commandSocket.readUnsignedShort();
			int numClientSecurityTypes = commandSocket.readUnsignedShort();
			int numEncryptions = commandSocket.readUnsignedShort();
			int reserved = commandSocket.readUnsignedShort();

			cursorBitmap pixmap = null;
			readRichCursor(pixmap, numServerSecurityTypes);
			readRichCursor(pixmap, numClientSecurityTypes);
			readRichCursor(pixmap, numEncryptions);
		}

		initialized = true;
	}
}
