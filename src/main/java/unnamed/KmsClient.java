/*
 * Speaks a binary command protocol to one server over encrypted JBlastSock connections, held as a
 * process-wide singleton. Login runs a fixed handshake on mainSock, fills the remote_list
 * singleton with host records and then starts a timer that resends a keep-alive on mainSock every
 * ten seconds. getList repeats the host-list exchange on the same socket. connectToHost opens a
 * second socket to the same server, selects one host by number and may hand the returned address
 * and port to RfbClient. The expected order is construction or Connect, then Login, then getList
 * or connectToHost; remove closes everything and clears the singleton.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.jallanor.remote_info;
import net.jallanor.PCAny.jallanor.remote_list;

public class KmsClient {
    /**
     * Volatile so the double-checked locking in getInstance(host, port) never sees a half-built
     * client; remove sets it back to null so the next getInstance builds a new one.
     */
    public static volatile KmsClient sharedInstance;
    /**
     * False after construction or Connect, true only after remove; read through IsKmsClosed.
     */
    public boolean isClosed;
    /**
     * Carries login, list refresh and keep-alive traffic, while connectSock carries only the
     * per-host exchange of connectToHost.
     */
    public JBlastSock mainSock = null;
    public Timer keepAliveTimer;
    public boolean isExpired=false;
    public boolean isBusiness=false;

    public String loginId;
    /**
     * Starts empty and is written at offset 48 of getList requests and keep-alives until
     * secondLogin stores a real key.
     */
    public String sessionKey = "";
    public String userId;

    /**
     * Only connectToHost sets these two flags from scrReq; Connect resets isListenOnly to false,
     * and when both are true connectToHost takes the mobile branch.
     */
    public boolean isMobileMode;
    public boolean isListenOnly;
    public long serverNum;
    /**
     * listenPort and publicPort default to 443 and are sent little-endian in the reply to
     * NMS_C_INCOMING_TEST_SKIP.
     */
    public int listenPort;
    public int serverPort;
    /**
     * serverHost and serverPort are kept so connectToHost can open its second socket to the same
     * server that mainSock uses.
     */
    public String serverHost;
    public JBlastSock connectSock = null;
    public int publicPort;
    /**
     * ap2pIP, ap2pHost and ap2pPort are filled only when connectToHost receives NMS_C_CSTONMS;
     * ap2pHost is reset to empty by the constructor and Connect.
     */
    public String ap2pIP;
    public int ap2pPort;
    public  String ap2pHost;

    /**
     * Opens mainSock and sets the same defaults as Connect; a failure to open is printed and
     * rethrown, so no half-built client is returned.
     */
    public KmsClient(String host, int port) throws UnknownHostException, IOException {
        serverHost = host;
        serverPort = port;
         try {
            mainSock = new JBlastSock(host, port);
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Every socket this class opens gets CryptInit with RECVAESKEY before its first protocol
        // message.
        mainSock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

        isClosed = false;
        isListenOnly = false;
        listenPort = 443;
        publicPort = 443;
        ap2pHost = "";

    }

    /**
     * host and port are used only when the first instance is created; once one exists it is
     * returned unchanged even if different values are passed.
     */
    public static KmsClient getInstance(String host, int port) throws IOException {
        if (null == sharedInstance) {
            synchronized (KmsClient.class) {
                if (null == sharedInstance)
                    sharedInstance = new KmsClient(host, port);
            }
        }
        return sharedInstance;

    }
    /**
     * Replaces mainSock in place; if opening the new socket fails it returns false and mainSock
     * still refers to the socket just closed. A running keep-alive reads the mainSock field on
     * each run, so after a successful Connect it writes to the new socket.
     */
    public synchronized boolean Connect(String host, int port){
        serverHost = host;
        serverPort = port;
        try {
            if (mainSock != null)
                mainSock.close();
            mainSock = new JBlastSock(host, port);
            mainSock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

            isClosed = false;
            isListenOnly = false;
            listenPort = 443;
            publicPort = 443;
            ap2pHost = "";
            return true;
        }catch(Exception e) {
            Log.i("KmsProto", "connect To Server error : " + e.toString());
            return false;
        }


    }
    public boolean isBusiness() {
        return isBusiness;
    }
    public void setBusiness(boolean business) {
        isBusiness = business;
    }
    public boolean isExpired() {
        return isExpired;
    }
    public void setExpired( boolean expired) {
        isExpired = expired;
    }
    /**
     * Returns the last command read: on success that is the NMS_C_LOGIN_AUTH_OK reply, since the
     * list and record codes go to other variables; on a failed step it returns the unexpected code
     * from that step. Socket errors propagate as IOException.
     */
    public short Login(String id, String pw) throws UnsupportedEncodingException, IOException {

        short command;
        Log.i("KmsProto", "[Viewer->Server] Login!!!");
        try {
            // The one-second pause runs before any write; an interrupt is only printed and the
            // login goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        loginId = id;
        Log.i("KmsProto", "[Viewer->Server] send NMS_C_LOGIN_START");
        mainSock.writeShort(Jallanor_Protocol.NMS_C_LOGIN_START);
        Log.i("KmsProto", "[Viewer->Server] send2 NMS_C_LOGIN_START");
        command = mainSock.readUnsignedShort();
        Log.i("KmsProto", String.format("[Server->Viewer] recv NMS_C_LOGIN_START_OK <command : %d>", command));
        if (Jallanor_Protocol.NMS_C_LOGIN_START_OK != command) {
            Log.e("KmsProto", String.format("[Server->Viewer][ERRO]NMS_C_LOGIN_START_OK-> invalid (%d) error", command));
            return command;
        }

        // The 52-byte auth message has header {56, 1}, the id at offset 2 and the password from
        // offset 15, which leaves 13 bytes for the id and 37 for the password.
        byte[] msg = new byte[52];

        msg[0] = 56;
        msg[1] = 1;

        ByteUtils.writeString(id, msg, 2);
        ByteUtils.writeString(pw, msg, 15);
        mainSock.write(msg);
        Log.i("KmsProto", "[Viewer->Server] send NMS_C_LOGIN_AUTH");

        command = mainSock.readUnsignedShort();
        Log.d("KmsProto", String.format("[Server->Viewer] recv NMS_C_LOGIN_AUTH <command : %d>", command));
        if (Jallanor_Protocol.NMS_C_LOGIN_AUTH_OK != command) {
            Log.i( "KmsProto","[RECV NMS_C_LOGIN_AUTH_OK command = " + command + "]");
            return command;
        }


        // The host-list request is a bare command short; the reply starts with a 4-byte header
        // holding the command at offset 0 and the record count at offset 2.
        mainSock.writeShort(Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST);

        KmsLog.debug("KmsProto", String.format("[Server->Viewer] send NMS_C_LOGIN_HOST_LIST <command : %d>", Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST));
        byte[] request_host_list_header = new byte[4];

        byte[] list_header = mainSock.read(request_host_list_header);

        short listCommand = (short) ByteUtils.readUInt16(list_header, 0);
        KmsLog.debug("KmsProto", String.format("[Server->Viewer] recv NMS_C_LOGIN_HOST_LIST_OK <command : %d>", listCommand));
        // count is an unsigned 16-bit value, 0 to 65535; with 0 the loop reads nothing and
        // remote_list stays empty.
        int count = ByteUtils.readUInt16(list_header, 2);

        if (Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST_OK != listCommand) {

            KmsLog.error("KmsProto", "[ERRO][RECV NMS_C_LOGIN_HOST_LIST_OK command =  " + listCommand + ", count =" + count + " error]");
            return listCommand;
        }

        byte[] getServerName = new byte[20];
        byte[] getServerIp = new byte[16];
        byte[] getServerPriIp = new byte[16];
        byte[] getServerPubIp = new byte[16];

        // Each host record is 76 bytes: command at 0, a 20-byte name at 2 decoded as KSC5601, a
        // 16-byte IP at 22, a 32-bit server number at 38, private IP at 42, public IP at 58 and 2
        // reserved bytes at 74 (2+20=22, 22+16=38, 38+4=42, 42+16=58, 58+16=74, 74+2=76).
        byte[] hostcontent = new byte[76];
        byte[] reservedByte = new byte[2];

        remote_list rList = remote_list.getInstance();
        // The list is cleared before reading, so a failure partway leaves only the records read so
        // far.
        rList.clearList();


        for (int k = 0; k < count; k++) {


            hostcontent = mainSock.read(hostcontent);
            short connectcommand = (short) ByteUtils.readUInt16(hostcontent, 0);

            // A record with the wrong command aborts before it is added, and then neither
            // NMS_C_LOGIN_COMPLETE nor the keep-alive is sent.
            if (connectcommand != Jallanor_Protocol.NMS_C_LOGIN_HOST_CONTENT) {
                return connectcommand;
            }
            getServerName = ByteUtils.copyBytes(hostcontent, getServerName, 2);
            getServerIp = ByteUtils.copyBytes(hostcontent, getServerIp, 22);
            int server_number = ByteUtils.readInt32(hostcontent, 38);

            getServerPriIp = ByteUtils.copyBytes(hostcontent, getServerPriIp, 42);
            getServerPubIp = ByteUtils.copyBytes(hostcontent, getServerPubIp, 58);

            reservedByte = ByteUtils.copyBytes(hostcontent, reservedByte, 74);

            rList.addList(new remote_info(connectcommand, new String(getServerName, "KSC5601").trim(), new String(getServerIp).trim(),
                    server_number, new String(getServerPriIp).trim(), new String(getServerPubIp).trim(), new String(reservedByte).trim()));

            // The buffers are reused for every record, so they are zeroed before the next read.
            Arrays.fill(getServerName, (byte) 0x00);
            Arrays.fill(getServerIp, (byte) 0x00);
            Arrays.fill(getServerPriIp, (byte) 0x00);
            Arrays.fill(getServerPubIp, (byte) 0x00);
            Arrays.fill(hostcontent, (byte) 0x00);
            Arrays.fill(reservedByte, (byte) 0x00);



        }

        // Keep-alive starts only after the whole list has been read and NMS_C_LOGIN_COMPLETE has
        // been sent.
        mainSock.writeShort(Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);
        KmsLog.info("KmsProto", "[SEND] NMS_C_LOGIN_COMPLETE command = " + Jallanor_Protocol.NMS_C_LOGIN_COMPLETE);
        startKeepAlive();
        return command;
    }
    /**
     * Returns false on any failed step or exception and true otherwise, including when the last
     * reply is not NMS_C_CSTONMS and RfbClient is never started.
     */
    public boolean connectToHost(int server_num, int scrReq) {

        try {

            // Any earlier connectSock is overwritten here; only removeConnectSock and remove close
            // it.
            connectSock = new JBlastSock(serverHost, serverPort);
        } catch (Exception e) {
            Log.i("KmsProto", "connect KMS error : " + e.toString());
            return false;
        }

        KmsLog.info("KmsProto", "[Viewer->Server] send CryptInit start");
        // The CryptInit result is only logged; the exchange goes on either way.
        boolean result = connectSock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);
        KmsLog.info("KmsProto", String.format("[Viewer->Server] send CryptInit <result : %b>", result));
        serverNum = server_num;
        // scrReq 0 sets mobile mode and 1 sets listen-only; any other value changes neither flag,
        // so whatever an earlier call set decides the branch below.
        if(scrReq == 0) {
            isMobileMode = true;
        }  else if(scrReq == 1) {
            isListenOnly = true;
        }
        short conncect_command;
        try {
            connectSock.writeShort(Jallanor_Protocol.NMS_C_MOBILE_START);
            KmsLog.info("KmsProto", "[Viewer->Server] send NMS_C_MOBILE_START");

            conncect_command = connectSock.readUnsignedShort();
            KmsLog.info("KmsProto", String.format("[Server->Viewer] recv NMS_C_MOBILE_START <command : %d>", conncect_command));
            if (Jallanor_Protocol.NMS_C_MOBILE_START_OK != conncect_command) {
                Log.e( "KmsProto","[ERRO] NMS_C_MOBILE_START_OK command = " + conncect_command + " error");
                return false;
            }
        } catch (Exception e) {
            KmsLog.info("KmsProto", "connect KMS Protocol error : " + e.toString());
            return false;
        }

        try {

            // The 8-byte message is {75, 1}, the server number little-endian, then two zero bytes;
            // for server_num 258 (0x102) it is 75, 1, 2, 1, 0, 0, 0, 0.
            byte[] serverNumBuf = new byte[4];
            byte[] serverReserved = new byte[2];
            byte[] reqServerNumMsg = new byte[2];

            reqServerNumMsg[0] = 75;
            reqServerNumMsg[1] = 1;
            serverNumBuf[0] = (byte) (server_num & 0xff);
            serverNumBuf[1] = (byte) ((server_num >> 8) & 0xff);
            serverNumBuf[2] = (byte) ((server_num >> 16) & 0xff);
            serverNumBuf[3] = (byte) ((server_num >> 24) & 0xff);

            byte[] buf_all = ByteUtils.concat(reqServerNumMsg, serverNumBuf);

            serverReserved[0] = 0;
            serverReserved[1] = 0;

            byte[] buf_all2 = ByteUtils.concat(buf_all, serverReserved);

            // Bytes 2 to 5 of the message are the four server-number bytes.
            KmsLog.error("KmsProto", "connectToHost  write serverNum " + server_num + " byte " + buf_all2[2] + ", " + buf_all2[3] + ", " + buf_all2[4] + ", " + buf_all2[5]);
            connectSock.write(buf_all2);

            int mobile_conncect_command = connectSock.readUnsignedShort();
            if (Jallanor_Protocol.NMS_C_MOBILE_SERVERNUM_OK != mobile_conncect_command) {
                return false;
            }
        } catch (Exception e) {
            KmsLog.info("KmsProto", "connect KMS Protocol error : " + e.toString());
            return false;
        }

        try {
            String sessionID = this.loginId;

            // The mobile request is 72 bytes with header {94, 1}. Empty strings go at offsets 2,
            // 22 and 40, and loginId at 56. Listen-only sends only 324.
            byte[] mobileListHeader = new byte[72];

            if (isMobileMode) {
                mobileListHeader[0] = 94;
                mobileListHeader[1] = 1;

                ByteUtils.writeString("", mobileListHeader, 2);
                ByteUtils.writeString("", mobileListHeader, 22);
                ByteUtils.writeString("", mobileListHeader, 40);
                ByteUtils.writeString(sessionID, mobileListHeader, 56);
                connectSock.write(mobileListHeader);
            } else if (isListenOnly) {
                connectSock.writeShort(Jallanor_Protocol.NMS_C_CLIENT_INFO);
            }

            // Only NMS_C_INCOMING_TEST and NMS_C_INCOMING_TEST_SKIP are accepted; only the SKIP
            // branch writes mobile_list_ok_msg, so after INCOMING_TEST nothing is sent before the
            // N2N reply is read.
            int mobile_ok = connectSock.readUnsignedShort();

            byte[] mobile_list_ok_msg = new byte[68];

            if (mobile_ok == Jallanor_Protocol.NMS_C_INCOMING_TEST) {
                mobile_list_ok_msg[0] = 71;
                mobile_list_ok_msg[1] = 1;

            } else if (Jallanor_Protocol.NMS_C_INCOMING_TEST_SKIP == mobile_ok) {

                int listen_port = listenPort;
                int public_port = publicPort;

                mobile_list_ok_msg[0] = 71;
                mobile_list_ok_msg[1] = 1;
                // The 68-byte reply starts {71, 1, 1, 0}, then listenPort at offset 4 and
                // publicPort at offset 8 as little-endian 32-bit values; with the default 443
                // (0x01BB) bytes 4 to 7 are 0xBB, 0x01, 0, 0.
                mobile_list_ok_msg[2] = 1;
                mobile_list_ok_msg[3] = 0;

                mobile_list_ok_msg[4] = (byte) (listen_port & 0xff);
                mobile_list_ok_msg[5] = (byte) ((listen_port >> 8) & 0xff);
                mobile_list_ok_msg[6] = (byte) ((listen_port >> 16) & 0xff);
                mobile_list_ok_msg[7] = (byte) ((listen_port >> 24) & 0xff);

                mobile_list_ok_msg[8] = (byte) (public_port & 0xff);
                mobile_list_ok_msg[9] = (byte) ((public_port >> 8) & 0xff);
                mobile_list_ok_msg[10] = (byte) ((public_port >> 16) & 0xff);
                mobile_list_ok_msg[11] = (byte) ((public_port >> 24) & 0xff);

                connectSock.write(mobile_list_ok_msg);
            } else {

                KmsLog.error("KmsProto", "[ERRO] send NMS_C_LISTEN_READY");
                return false;
            }
            // The first 72-byte reply must be NMS_C_N2N_SERVER: a 20-byte field at offset 2 and
            // 16-byte fields at offsets 22, 40 and 56.
            byte[] ap2pinfo = new byte[72];

            byte[] seconIP = new byte[20];
            byte[] rendezvous_server1 = new byte[16];
            byte[] rendezvous_server2 = new byte[16];
            byte[] rendezvous_server3 = new byte[16];

            byte[] ap2pinfo2 = connectSock.read(ap2pinfo);

            int n2nCommand = (short) ByteUtils.readUInt16(ap2pinfo2, 0);

            if (n2nCommand == Jallanor_Protocol.NMS_C_N2N_SERVER) {
                seconIP = ByteUtils.copyBytes(ap2pinfo2, seconIP, 2);
                rendezvous_server1 = ByteUtils.copyBytes(ap2pinfo2, rendezvous_server1, 22);

                rendezvous_server2 = ByteUtils.copyBytes(ap2pinfo2, rendezvous_server2, 40);
                rendezvous_server3 = ByteUtils.copyBytes(ap2pinfo2, rendezvous_server3, 56);

            } else {
                KmsLog.error("KmsProto", "[ERRO] rev NMS_C_N2N_SERVER");
                return false;
            }

            if (rendezvous_server1 != null && !new String(rendezvous_server1).trim().equals("")) {
                KmsLog.info("KmsProto", "ap2p ip1 : " + new String(rendezvous_server1).trim());
            }

            // The second 72-byte reply has its command at 0, a 16-byte IP at 22 copied into the
            // reused rendezvous_server1 buffer, and a 16-bit port at 38 that swapInt16 byte-swaps,
            // so 0x5C11 becomes 0x115C (4444).
            byte[] ap2pinfo3 = new byte[72];

            byte[] ap2pinfo4 = connectSock.read(ap2pinfo3);

            short ap2pCommand = (short) ByteUtils.readUInt16(ap2pinfo4, 0);

            // The IP and port are taken before the command is checked, so this runs even when the
            // reply is not NMS_C_CSTONMS.
            rendezvous_server1 = ByteUtils.copyBytes(ap2pinfo4, rendezvous_server1, 22);
            int port2 = ByteUtils.readInt16(ap2pinfo4, 38);
            short ap2pport2 = ByteUtils.swapInt16((short) port2);

            if (ap2pCommand == Jallanor_Protocol.NMS_C_CSTONMS) {

                String second_ap2pIP = new String(rendezvous_server1).trim();
                ap2pHost = second_ap2pIP;
                ap2pIP = second_ap2pIP;
                KmsLog.info("KmsProto", "ap2p server ip : " + second_ap2pIP);
                // ap2pport2 is a short: ports above 32767 are read back unsigned.
                ap2pPort = ap2pport2 & 0xFFFF;
                KmsLog.info("KmsProto", "ap2p server port : " + ap2pport2);
                // RfbClient receives the short ap2pport2 and serverNum, not the unsigned ap2pPort.
                RfbClient rfbClient = RfbClient.getInstance(second_ap2pIP, ap2pport2);

                rfbClient.connect(second_ap2pIP, ap2pport2, serverNum);
            }
        } catch (Exception e) {
            KmsLog.info("KmsProto", "connect KMS Protocol error : " + e.toString());
            return false;

        }


        return true;
    }

    /**
     * Unlike Login, each record is added to remote_list before its command is checked, so a bad
     * record stays in the list when false is returned. A wrong trailing
     * NMS_C_MOBILE_LIST_REFRESH_OK is only logged and true is still returned; any exception gives
     * false.
     */
    public boolean getList() {

        try {
            KmsLog.info("KmsProto", "########## REFRESH - getList() START ##########");

            // The 68-byte request has header {79, 1}, loginId at offset 32 and sessionKey at offset
            // 48.
            byte[] request_host_list = new byte[68];
            request_host_list[0] = 79;
            request_host_list[1] = 1;
            ByteUtils.writeString(loginId, request_host_list, 32);
            ByteUtils.writeString(sessionKey, request_host_list, 48);

            mainSock.write(request_host_list);
            byte[] request_host_list_header = new byte[4];

            byte[] list_header = mainSock.read(request_host_list_header);

            short listCommand = (short) (ByteUtils.readUInt16(list_header, 0));
            // The cast to short makes a count above 32767 negative, and then the loop reads no
            // records.
            short count = (short) ByteUtils.readUInt16(list_header, 2);

            if (Jallanor_Protocol.NMS_C_LOGIN_HOST_LIST_OK != listCommand) {
                KmsLog.error("KmsProto", "[ERRO] rev KMS_C_LOGIN_HOST_LIST_OK [command = " + listCommand + "],[count = " + count + "]");
                return false;
            }

            byte[] getServerName = new byte[20];
            byte[] getServerIp = new byte[16];
            byte[] getServerPriIp = new byte[16];
            byte[] getServerPubIp = new byte[16];

            byte[] hostcontent = new byte[76];
            byte[] reservedByte = new byte[2];

            // rList mirrors remote_list locally so rList.get(k) is always the record just read,
            // for the error log.
            ArrayList<remote_info> rList = new ArrayList<>();

            remote_list remoteList = remote_list.getInstance();
            remoteList.clearList();

            for (int k = 0; k < count; k++) {

                hostcontent = mainSock.read(hostcontent);
                short connectcommand = (short) ByteUtils.readUInt16(hostcontent, 0);

                getServerName = ByteUtils.copyBytes(hostcontent, getServerName, 2);
                getServerIp = ByteUtils.copyBytes(hostcontent, getServerIp, 22);

                int server_number = ByteUtils.readInt32(hostcontent, 38);


                Log.w("KmsProto", "Login server_num " + server_number);

                getServerPriIp = ByteUtils.copyBytes(hostcontent, getServerPriIp, 42);
                getServerPubIp = ByteUtils.copyBytes(hostcontent, getServerPubIp, 58);

                reservedByte = ByteUtils.copyBytes(hostcontent, reservedByte, 74);

                rList.add(new remote_info(connectcommand, new String(getServerName, "KSC5601").trim(), new String(getServerIp).trim(),
                        server_number, new String(getServerPriIp).trim(), new String(getServerPubIp).trim(), new String(reservedByte).trim()));
                remoteList.addList(rList.get(k));
                if (Jallanor_Protocol.NMS_C_LOGIN_HOST_CONTENT != connectcommand) {

                    KmsLog.error("KmsProto", "[ERRO] NMS_C_LOGIN_HOST_CONTENT getServer_ip = " + rList.get(k).getServer_ip()
                            + ", getCommand \t\t= " + rList.get(k).getCommand()
                            + ", getServer_ip \t\t= " + rList.get(k).getServer_name()
                            + ", getServer_priip \t= " + rList.get(k).getServer_priip()
                            + ", getServer_pubip \t= " + rList.get(k).getServer_pubip()
                            + ", getServer_num \t\t= " + rList.get(k).getServer_num());
                    return false;
                }
                Arrays.fill(getServerName, (byte) 0x00);
                Arrays.fill(getServerIp, (byte) 0x00);
                Arrays.fill(getServerPriIp, (byte) 0x00);
                Arrays.fill(getServerPubIp, (byte) 0x00);
                Arrays.fill(hostcontent, (byte) 0x00);
                Arrays.fill(reservedByte, (byte) 0x00);

            }
            // One more command short follows the records and ends the refresh reply.
            int last_command = mainSock.readUnsignedShort();

            if (Jallanor_Protocol.NMS_C_MOBILE_LIST_REFRESH_OK != last_command) {
                KmsLog.error("KmsProto", "[ERRO] rev NMS_C_MOBILE_LIST_REFRESH_OK [command = " + last_command + "]");
            }
            KmsLog.info("KmsProto", "########## REFRESH - getList() END ##########");
        } catch (Exception e) {
            KmsLog.info("KmsProto", e.toString());

            return false;
        }
        return true;
    }

    /**
     * Stops the timer before closing the sockets so no further keep-alive is written; remote_list
     * is left as it is.
     */
    public void remove() {
        stopKeepAlive();
        if (mainSock != null)
            mainSock.close();
        if (connectSock != null)
            connectSock.close();
        isClosed = true;
        sharedInstance = null;
    }

    /**
     * Closes connectSock but keeps the reference, so isClosed and the field are unchanged until
     * connectToHost replaces it.
     */
    public void removeConnectSock() {
        if (connectSock != null) {
            KmsLog.error("KmsProto", "removeConnectSock()");
            connectSock.close();


        }


    }

    /**
     * Sends nothing and always returns true; it only stores the key used by later getList requests
     * and keep-alives and restarts the timer.
     */
    public synchronized boolean secondLogin(String sessionKey) throws UnsupportedEncodingException {
        this.sessionKey = sessionKey;
        startKeepAlive();
        return true;
    }

    /**
     * Cancels any previous timer first, because a cancelled Timer cannot be rescheduled; the first
     * keep-alive goes out after 1000 ms and then every 10000 ms, and write errors are logged
     * without stopping the timer.
     */
    public synchronized void startKeepAlive() {
        stopKeepAlive();
        keepAliveTimer = new Timer();
        keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                byte[] cmd = new byte[68];
                // Same 68-byte layout as the getList request, with its own header bytes, loginId
                // at 32 and sessionKey at 48.
                cmd[0] = -91;
                cmd[1] = 1;
                // loginId and sessionKey are read on every run, so changes to them reach the next
                // keep-alive.
                ByteUtils.writeString(loginId, cmd, 32);
                ByteUtils.writeString(sessionKey, cmd, 48);

                try {
                    mainSock.write(cmd);
                } catch (IOException e) {
                    Log.i( "KmsProto", "startKeepAlive error : " + e.toString());
                }
            }
        }, 1000, 10000);
    }

    /**
     * The cancelled Timer stays in the field until startKeepAlive replaces it.
     */
    public synchronized void stopKeepAlive() {
        if (keepAliveTimer != null)
            keepAliveTimer.cancel();
    }

    /**
     * Returns null before the first creation and after remove.
     */
    public static KmsClient getInstance() {
        return sharedInstance;
    }

    public synchronized boolean IsKmsClosed() {
        return isClosed;
    }

}
