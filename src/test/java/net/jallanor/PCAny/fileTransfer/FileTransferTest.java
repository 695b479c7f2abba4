/*
 * Checks the file-transfer tabs under Robolectric against a RelayServer whose FileService serves a
 * temporary pc folder, while the phone side is Robolectric's external storage. setUp walks the
 * whole connection by hand, in this order: login, connect to host, RFB version handshake and auth,
 * then VncCanvasActivity and its file-transfer menu item, which is what connects the
 * FileTransferManager the tests watch. The tabs never transfer anything themselves: choosing send
 * starts an intent for the session screen, and deliver hands that intent to the live screen.
 * Transfers run on the manager's threads, so tests wait on toasts, dialogs and thread states.
 */
package net.jallanor.PCAny.fileTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.manager.FileTransferApplication;
import net.jallanor.PCAny.manager.VncCanvasActivity;
import net.jallanor.PCAny.manager.VncCanvasActivityTest;

import stubs.FileService;
import stubs.LoginServer;
import stubs.RelayServer;
import unnamed.FileTransferManager;
import unnamed.KmsClient;
import unnamed.RfbClient;

/**
 * The PC and phone tabs and the transfers that they hand to the session screen, against the
 * stand-in file service (FileService behind RelayServer, on a free loopback port) over a temporary
 * folder. LoginServer answers the KmsClient that holds the relay's address.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Holds the pc tree; a new one is made for every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Served by FileService as the PC's disk; the PC tab shows its root as C:/.
     */
    private File pc;
    /**
     * Robolectric's external storage directory, the root the phone tab lists.
     */
    private File phone;
    /**
     * Where received files land, from the application's download path.
     */
    private File downloads;
    private RelayServer relay;
    private LoginServer login;
    private FileTransferApplication app;
    private FileTransferManager manager;
    /**
     * Kept so deliver can pass intents to the live screen and tearDown can destroy it.
     */
    private ActivityController<VncCanvasActivity> screen;

    @Before
    public void setUp() throws Exception {
        pc = tmp.newFolder("pc");
        // Patterned bytes, so a shifted, cut short or wrongly chosen copy fails the byte
        // comparisons.
        write(new File(pc, "notes.txt"), bytes(1000, 1));
        // mkdirs creates Docs and Sub together, before files are written into them.
        new File(pc, "Docs/Sub").mkdirs();
        write(new File(pc, "Docs/a.txt"), "alpha".getBytes());
        write(new File(pc, "Docs/Sub/b.bin"), bytes(9000, 2));
        File accounts = new File("stubs/accounts.txt");
        relay = new RelayServer(LoginServer.accessCodes(accounts), new FileService(pc));
        // The login server takes the relay's port straight from start, so the relay must be up
        // first.
        login = new LoginServer(accounts, "127.0.0.1", relay.start());
        KmsClient.sharedInstance = null;
        RfbClient.instance = null;
        // Drops any manager kept from an earlier test, as the two assignments above do for the
        // client singletons.
        FileTransferManager.release();
        app = (FileTransferApplication) RuntimeEnvironment.getApplication();
        phone = Environment.getExternalStorageDirectory();
        downloads = new File(app.getDownloadPath());
        downloads.mkdirs();
        // Registers block count, free and available blocks of 1 << 20 (1048576) each for the phone
        // storage, so StatFs queries on it report room.
        ShadowStatFs.registerStats(phone, 1 << 20, 1 << 20, 1 << 20);

        // the login, the host list's connect step (Office-PC), the session screen, then its file-transfer item
        KmsClient kms = KmsClient.getInstance("127.0.0.1", login.start());
        assertEquals(313, kms.Login("demo", "demo1234"));
        assertTrue(kms.connectToHost(1001, 0));
        // The connect socket is dropped after the host connect, before RfbClient carries the
        // session.
        kms.removeConnectSock();
        app.setServerNum(1001);
        RfbClient rfb = RfbClient.existingInstance();
        // The version exchange and the auth reply are done on the test thread, in this order,
        // before the canvas starts.
        rfb.negotiateVersion();
        rfb.sendVersionHandshake();
        assertEquals(1, rfb.readAuthResult());
        screen = Robolectric.buildActivity(VncCanvasActivity.class).setup();
        VncCanvasActivity session = screen.get();
        // frameUpdater is set once the canvas has its session running.
        waitUntil(() -> session.vncCanvas.frameUpdater != null);
        // The menu item starts FileTransferActivity, which Robolectric records rather than
        // launches.
        shadowOf(session).clickMenuItem(R.id.menu_file_transfer);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(session).getNextStartedActivity()) != null);
        assertEquals(FileTransferActivity.class.getName(), started[0].getComponent().getClassName());
        // The manager the canvas holds; tests watch its flags and threads to know when a transfer
        // waits for an answer or has ended.
        manager = session.vncCanvas.fileTransfer;
        assertTrue(manager.connected);
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed and the sockets closed before waiting for the session to end, so
        // its reading thread can leave; only then are the client and servers shut.
        screen.destroy();
        RfbClient.existingInstance().closeSockets();
        VncCanvasActivityTest.awaitSessionEnd(screen.get().vncCanvas);
        KmsClient.getInstance().remove();
        relay.close();
        login.close();
    }

    @Test
    public void pcTabListsFoldersAndDrivesAndGoesInAndUp() {
        FileListActivityPC pcTab = Robolectric.buildActivity(FileListActivityPC.class).setup().get();
        // Folders come first, marked by a trailing slash, followed by files.
        assertEquals(List.of("Docs/", "notes.txt"), names(pcTab.listItems));
        assertEquals("Local Disk (C:)", ((Button) pcTab.findViewById(R.id.sp_root)).getText().toString());
        // At the root the back control is hidden.
        assertEquals(View.INVISIBLE, pcTab.findViewById(R.id.l_back).getVisibility());

        // Opening a folder updates the application's current PC directory and the location line.
        click(pcTab, "Docs/");
        assertEquals(List.of("Sub/", "a.txt"), names(pcTab.listItems));
        assertEquals("C:/Docs/", app.getCurrentDir());
        assertEquals("Location: C:/Docs/", text(pcTab, R.id.path));
        assertEquals(View.VISIBLE, pcTab.findViewById(R.id.l_back).getVisibility());
        click(pcTab, "Sub/");
        assertEquals(List.of("b.bin"), names(pcTab.listItems));

        // Two backs climb from Sub to the root.
        pcTab.findViewById(R.id.l_back).performClick();
        pcTab.findViewById(R.id.l_back).performClick();
        assertEquals(List.of("Docs/", "notes.txt"), names(pcTab.listItems));
        assertEquals("C:/", app.getCurrentDir());
    }

    @Test
    public void pcTabMakesRenamesAndDeletesInTheFolderShown() {
        FileListActivityPC pcTab = Robolectric.buildActivity(FileListActivityPC.class).setup().get();
        click(pcTab, "Docs/");
        // Checked before the list is rebuilt, to show the selection survives relisting.
        check(pcTab, pcTab.listItems, "a.txt");

        // Item 2 is new folder, created in the folder shown rather than inside the row's entry.
        menu(pcTab, pcTab.listItems, "a.txt", 2);
        answer("New");
        assertTrue(new File(pc, "Docs/New").isDirectory());
        assertEquals(List.of("New/", "Sub/", "a.txt"), names(pcTab.listItems));
        // listed again, a selected entry stays checked
        assertTrue(pcTab.listItems.get(2).isChecked());
        // Selected entries carry their full PC path.
        assertEquals("C:/Docs/a.txt", ((PCFileData) app.getSelectedFiles().get(0)).getPath());

        // a file keeps its extension, a folder takes the name as typed
        menu(pcTab, pcTab.listItems, "a.txt", 1);
        // Renaming a.txt to b gives b.txt, while a folder gets the name exactly as typed.
        answer("b");
        menu(pcTab, pcTab.listItems, "New/", 1);
        answer("Old");
        assertEquals(List.of("Old/", "Sub/", "b.txt"), names(pcTab.listItems));
        assertTrue(new File(pc, "Docs/b.txt").isFile() && new File(pc, "Docs/Old").isDirectory());

        // a folder goes with what it holds
        menu(pcTab, pcTab.listItems, "Sub/", 3);
        // Delete only asks for confirmation, so nothing is typed.
        answer(null);
        menu(pcTab, pcTab.listItems, "b.txt", 3);
        answer(null);
        assertEquals(List.of("Old/"), names(pcTab.listItems));
        // Only Old is left in Docs, and the root's notes.txt is untouched.
        assertEquals(List.of("Old"), Arrays.asList(new File(pc, "Docs").list()));
        assertTrue(new File(pc, "notes.txt").isFile());
    }

    @Test
    public void downloadsAFileAndAFolderIntoTheDownloadPath() throws Exception {
        FileListActivityPC pcTab = Robolectric.buildActivity(FileListActivityPC.class).setup().get();
        // The checked folder goes in the same batch as the file sent from the row menu.
        check(pcTab, pcTab.listItems, "Docs/");
        menu(pcTab, pcTab.listItems, "notes.txt", 0);
        deliver(pcTab);
        waitForToast(R.string.transfer_download_done);

        // Each file is compared byte for byte, including those inside the nested folders.
        assertArrayEquals(read(new File(pc, "notes.txt")), read(new File(downloads, "notes.txt")));
        assertArrayEquals(read(new File(pc, "Docs/a.txt")), read(new File(downloads, "Docs/a.txt")));
        assertArrayEquals(read(new File(pc, "Docs/Sub/b.bin")), read(new File(downloads, "Docs/Sub/b.bin")));
    }

    @Test
    public void downloadOfAnExistingFileResumesOverwritesOrSkips() throws Exception {
        FileListActivityPC pcTab = Robolectric.buildActivity(FileListActivityPC.class).setup().get();
        byte[] whole = read(new File(pc, "notes.txt"));
        File local = new File(downloads, "notes.txt");

        // A 300-byte prefix of the file; the positive answer resumes from it to the whole file.
        write(local, Arrays.copyOf(whole, 300));
        receiveAnswering(pcTab, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(whole, read(local));

        // A longer file with other bytes; the neutral answer overwrites it.
        write(local, bytes(1500, 9));
        receiveAnswering(pcTab, DialogInterface.BUTTON_NEUTRAL);
        assertArrayEquals(whole, read(local));

        // The negative answer skips, leaving the local file as it was.
        write(local, "keep".getBytes());
        receiveAnswering(pcTab, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("keep", new String(read(local)));

        // gone from the PC since it was listed: reported, and the batch goes on
        new File(pc, "notes.txt").delete();
        // notes.txt is still listed from before it was deleted.
        menu(pcTab, pcTab.listItems, "notes.txt", 0);
        deliver(pcTab);
        // The dialog is taken only once the receive thread waits for the user's answer.
        AlertDialog missing = waitForDialog(app.getString(R.string.transfer_unavailable, "notes.txt"),
                () -> manager.waitingForUser && manager.receiveThread.getState() == Thread.State.WAITING);
        // Confirming lets the receive thread go on, and the batch still ends with the done toast.
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.transfer_download_done);
    }

    @Test
    public void phoneTabListsMakesRenamesAndDeletes() throws Exception {
        new File(phone, "Music").mkdirs();
        write(new File(phone, "Music/song.mp3"), bytes(10, 3));
        write(new File(phone, "photo.jpg"), bytes(10, 4));
        write(new File(phone, ".hidden"), bytes(10, 5));
        FileListActivityMobile phoneTab = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
        // Hidden dot-files are left out and folders come first.
        assertEquals(List.of("Music/", "photo.jpg"), names(phoneTab.fileList));

        click(phoneTab, "Music/");
        assertEquals(List.of("song.mp3"), names(phoneTab.fileList));
        assertEquals(new File(phone, "Music").getPath(), app.getCurrentPath());
        phoneTab.findViewById(R.id.l_back).performClick();
        // Back returns the current path to the storage root.
        assertEquals(phone.getPath(), app.getCurrentPath());
        // refresh shows a file added since the list was read
        write(new File(phone, "new.txt"), bytes(10, 5));
        phoneTab.findViewById(R.id.button_reset).performClick();
        // Three entries: Music, photo.jpg and the new file.
        assertEquals(3, ((ListView) phoneTab.findViewById(R.id.fileListView)).getCount());
        // Removed and reread so the names checked below do not include it.
        new File(phone, "new.txt").delete();
        phoneTab.loadDirectory(phone.getPath());

        // New folder Trips, then photo.jpg renamed to pic; the extension is kept.
        menu(phoneTab, phoneTab.fileList, "photo.jpg", 2);
        answer("Trips");
        menu(phoneTab, phoneTab.fileList, "photo.jpg", 1);
        answer("pic");
        assertEquals(List.of("Music/", "Trips/", "pic.jpg"), names(phoneTab.fileList));
        assertTrue(new File(phone, "Trips").isDirectory() && new File(phone, "pic.jpg").isFile());

        // Music is deleted along with the file inside it.
        menu(phoneTab, phoneTab.fileList, "Music/", 3);
        answer(null);
        assertEquals(List.of("Trips/", "pic.jpg"), names(phoneTab.fileList));
        assertFalse(new File(phone, "Music").exists());
    }

    @Test
    public void uploadsFilesAndAFolderAndAnswersAnExistingOne() throws Exception {
        Robolectric.buildActivity(FileListActivityPC.class).setup();
        byte[] photo = bytes(6000, 6);
        write(new File(phone, "photo.jpg"), photo);
        write(new File(phone, "clip.mp4"), bytes(700, 7));
        FileListActivityMobile phoneTab = Robolectric.buildActivity(FileListActivityMobile.class).setup().get();
        File remote = new File(pc, "photo.jpg");

        // the transfer connection fails once: reported, and the next send connects again
        KmsClient kms = KmsClient.getInstance();
        // The real relay port, put back once the failure has been seen.
        int relayPort = kms.ap2pPort;
        // A port freed this way has no listener, so the transfer connection is refused.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        kms.ap2pPort = gone.getLocalPort();
        menu(phoneTab, phoneTab.fileList, "photo.jpg", 0);
        deliver(phoneTab);
        // The third entry of the transfer error messages is the one expected for this refused
        // connection.
        String failed = app.getResources().getStringArray(R.array.transfer_errors)[2];
        // Also waits for the connect thread to end, so the next send starts a new connection.
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !manager.dataConnectThread.isAlive());
        kms.ap2pPort = relayPort;

        // The file is not yet on the PC, so no question is asked.
        sendAnswering(phoneTab, 0, false, "photo.jpg");
        assertArrayEquals(photo, read(remote));

        // A 2500-byte prefix on the PC; the positive answer resumes it to the full 6000 bytes.
        write(remote, Arrays.copyOf(photo, 2500));
        sendAnswering(phoneTab, DialogInterface.BUTTON_POSITIVE, false, "photo.jpg");
        assertArrayEquals(photo, read(remote));

        // Same length, different bytes; the neutral answer overwrites.
        write(remote, bytes(6000, 8));
        sendAnswering(phoneTab, DialogInterface.BUTTON_NEUTRAL, false, "photo.jpg");
        assertArrayEquals(photo, read(remote));

        // skip, applied to all: the second existing file is not asked about
        write(remote, "old".getBytes());
        write(new File(pc, "clip.mp4"), "old clip".getBytes());
        sendAnswering(phoneTab, DialogInterface.BUTTON_NEGATIVE, true, "photo.jpg", "clip.mp4");
        assertEquals("old", new String(read(remote)));
        assertEquals("old clip", new String(read(new File(pc, "clip.mp4"))));

        // a folder goes whole, with the folder inside it
        new File(phone, "Camera/Edits").mkdirs();
        write(new File(phone, "Camera/IMG_0412.jpg"), bytes(3000, 10));
        write(new File(phone, "Camera/Edits/crop-01.jpg"), bytes(900, 11));
        // Camera was made after the root was listed, so navigation is reset and the root reread
        // before Camera can be chosen.
        app.prepareNavigation();
        phoneTab.loadDirectory(phone.getPath());
        sendAnswering(phoneTab, 0, false, "Camera/");
        // Both the folder's own file and the nested folder's file arrive intact.
        assertArrayEquals(bytes(3000, 10), read(new File(pc, "Camera/IMG_0412.jpg")));
        assertArrayEquals(bytes(900, 11), read(new File(pc, "Camera/Edits/crop-01.jpg")));
    }

    /** Receives notes.txt, which exists in the download path, with this answer. */
    private void receiveAnswering(FileListActivityPC pcTab, int button) throws Exception {
        menu(pcTab, pcTab.listItems, "notes.txt", 0);
        deliver(pcTab);
        AlertDialog exists = waitForDialog(app.getString(R.string.transfer_exist, "notes.txt"),
                () -> manager.waitingForUser && manager.receiveThread.getState() == Thread.State.WAITING);
        exists.getButton(button).performClick();
        waitForToast(R.string.transfer_download_done);
    }

    /** Sends these phone files to C:/, answering the first "already exists" with this button (0: none). */
    private void sendAnswering(FileListActivityMobile phoneTab, int button, boolean all, String... names)
            throws Exception {
        // Starts at 1: names[0] is sent from the row menu and the rest ride along as checked rows.
        for (int i = 1; i < names.length; i++)
            check(phoneTab, phoneTab.fileList, names[i]);
        menu(phoneTab, phoneTab.fileList, names[0], 0);
        deliver(phoneTab);
        // Button 0 means no existing file is expected, so no dialog is awaited.
        if (button != 0) {
            AlertDialog exists = waitForDialog(app.getString(R.string.transfer_exist, names[0]),
                    () -> manager.sendThread.getState() == Thread.State.WAITING);
            ((CheckBox) shadowOf(exists).getView()).setChecked(all);
            exists.getButton(button).performClick();
        }
        waitForToast(R.string.transfer_upload_done);
    }

    /** Hands the request that a list started to the session screen, as the system does. */
    private void deliver(Activity list) throws Exception {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(VncCanvasActivity.class.getName(), started[0].getComponent().getClassName());
        // Old toasts and dialogs are cleared so they cannot satisfy the waits that follow this
        // delivery.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        // newIntent hands the request to the running session screen, as the system does when it is
        // already open.
        screen.newIntent(started[0]);
    }

    /** The dialog with this message, once the transfer thread waits for its answer. */
    private static AlertDialog waitForDialog(String message, BooleanSupplier waiting) throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        // getMessage may be null, so String.valueOf turns it into text before comparing.
        waitUntil(() -> waiting.getAsBoolean() && (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && message.equals(String.valueOf(shadowOf(shown[0]).getMessage())));
        return shown[0];
    }

    private static void waitForToast(int message) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static List<String> names(List<?> entries) {
        List<String> names = new ArrayList<>();
        for (Object entry : entries)
            names.add(entry instanceof PCFileData ? ((PCFileData) entry).getName() : ((FileData) entry).getName());
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.fileListView);
        // The name's index in the activity's own list is also its row position in the ListView.
        int position = names(items(activity)).indexOf(name);
        list.performItemClick(null, position, position);
    }

    private static List<?> items(Activity activity) {
        return activity instanceof FileListActivityPC ? ((FileListActivityPC) activity).listItems
                : ((FileListActivityMobile) activity).fileList;
    }

    /** Checks the row's box, as a tap on it does. */
    private static void check(Activity activity, List<?> entries, String name) {
        ListView list = activity.findViewById(R.id.fileListView);
        // The row view is built from the adapter, and its check box is set as a tap would set it.
        View row = list.getAdapter().getView(names(entries).indexOf(name), null, list);
        ((CheckBox) row.findViewById(R.id.row_check_box)).setChecked(true);
    }

    /** Chooses a context-menu item (0 send, 1 rename, 2 new folder, 3 delete) on the named row. */
    private static void menu(Activity activity, List<?> entries, String name, int item) {
        int position = names(entries).indexOf(name);
        ListView list = activity.findViewById(R.id.fileListView);
        // The row view is built before the item is chosen, as it would be for a visible row.
        list.getAdapter().getView(position, null, list);
        // The overridden getMenuInfo supplies the row position that the activity reads to know
        // which entry the menu was opened on.
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        // Runs the posted work so any dialog the item opens is showing when answer looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text (if any) into the dialog shown and presses OK. */
    private static void answer(String text) {
        // Acts on the most recent dialog, so the menu step must have just shown it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // idleFor also moves the looper clock ahead 20 ms, so tasks posted with a delay run
            // too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private static void write(File file, byte[] data) throws Exception {
        // Files.write creates the file or truncates an existing one, so a shorter write replaces a
        // longer file completely.
        Files.write(file.toPath(), data);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
