/*
 * Drives the app's screens one by one under Robolectric against servers started fresh for each
 * test on loopback ports. setUp must start the relay first, because the login server is built with
 * the relay's port, and then the server-info service, which needs the login port and is published
 * through Jallanor_Protocol.SERVER_URL. The shared ServerInfo, KmsClient and RfbClient instances
 * are cleared before each test and closed after it, so no session carries over. Each test acts on
 * one activity's views, waits for background work to show up as a started intent, toast, dialog or
 * changed list, then builds the next activity from that intent itself.
 */
package net.jallanor.PCAny.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.manager.VncCanvasActivity;

import stubs.FileService;
import stubs.LoginServer;
import stubs.RelayServer;
import stubs.ServerInfoServer;
import unnamed.AuthKeyDialog;
import unnamed.KmsClient;
import unnamed.RfbClient;
import unnamed.ServerInfo;
import unnamed.UpdateDialog;

/**
 * From the launcher to a connected PC, through the activities, against the stand-ins
 * (ServerInfoServer, LoginServer, RelayServer) started here on free loopback ports with the
 * accounts of stubs/accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Gives the relay's FileService an empty folder of its own, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every server started by setUp or serveInfo, closed by tearDown in the order added; a second
     * serveInfo call in a test adds its service here too.
     */
    private final List<AutoCloseable> servers = new ArrayList<>();
    /**
     * Must be set before serveInfo runs, since the info service hands this port to the app.
     */
    private int loginPort;
    /**
     * Kept so a test can close the relay in the middle of a session.
     */
    private RelayServer relay;
    private int relayPort;

    @Before
    public void setUp() throws Exception {
        File accounts = new File("stubs/accounts.txt");
        // The relay checks access codes read from the same accounts file the login server uses, so
        // codes typed on the access-code screens are judged against that file.
        relay = new RelayServer(LoginServer.accessCodes(accounts), new FileService(tmp.newFolder()));
        relayPort = relay.start();
        // RelayServer is wrapped as a method reference to its close so it fits the AutoCloseable
        // list.
        servers.add(relay::close);
        // The login server is handed the relay's loopback host and port to pass on to clients,
        // which is why the relay has to be started first.
        LoginServer login = new LoginServer(accounts, "127.0.0.1", relayPort);
        loginPort = login.start();
        servers.add(login);
        // An offset of 0 advertises exactly the installed version, so the launcher goes on to
        // login without an update prompt.
        serveInfo(0);
        // Clears instances left by an earlier test so none of them still holds that test's
        // connections or ports.
        ServerInfo.sharedInstance = null;
        KmsClient.sharedInstance = null;
        RfbClient.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // Only instances a test actually created are closed; both lookups can return null when
        // none was made.
        if (KmsClient.getInstance() != null)
            KmsClient.getInstance().remove();
        if (RfbClient.existingInstance() != null)
            RfbClient.existingInstance().closeSockets();
        // Closed in start order: relay, login, then each info service.
        for (AutoCloseable s : servers)
            s.close();
    }

    /** The server-info service, telling a version this much newer than the installed one. */
    private void serveInfo(int newer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed versionCode is the base for the offset; for example, with versionCode 5
        // and newer = 1 the service advertises 6.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Points the app at the login port; loginPort must already be assigned here.
        ServerInfoServer info = new ServerInfoServer("127.0.0.1", loginPort, "127.0.0.1", installed + newer, true);
        // start returns the bound port, which goes into the URL the app reads; each call
        // overwrites the URL, so the latest service is the one the app asks.
        Jallanor_Protocol.SERVER_URL = "http://127.0.0.1:" + info.start() + "/serverinfo";
        servers.add(info);
    }

    /**
     * Polls the condition, running queued main-looper work between checks so results posted from
     * background threads reach the UI, and fails the test after 20 seconds.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs everything already posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads real time to make progress before the next check.
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric records startActivity calls instead of launching anything; this waits until the
     * activity has recorded one and returns it.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the recorded intent, so each call yields the next one;
        // the one-element array lets the lambda hand the value out.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static void click(Activity activity, int id) {
        // The idle after the click runs whatever the click handler posted.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text; nothing is run on the looper until the next click.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private LoginActivity loginScreen(String id, String password) {
        // setup takes the activity through create, start and resume, so the views exist before
        // typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edittext_id, id);
        type(login, R.id.edittext_password, password);
        // The login outcome arrives later, so callers wait for it with waitUntil or nextStarted.
        click(login, R.id.button_login);
        return login;
    }

    /** Logs in as demo and opens the host list that the login screen starts. */
    private RemoteListActivity hostList() throws Exception {
        // The credentials of the demo account in the accounts file.
        Intent list = nextStarted(loginScreen("demo", "demo1234"));
        assertEquals(RemoteListActivity.class.getName(), className(list));
        // Built from the login's intent so it receives whatever extras the login screen put there.
        return Robolectric.buildActivity(RemoteListActivity.class, list).setup().get();
    }

    private static List<View> rows(RemoteListActivity list) {
        ListView view = list.getListView();
        ListAdapter adapter = view.getAdapter();
        List<View> rows = new ArrayList<>();
        // Each row is built from the adapter with a null convertView, so every entry gets a fresh
        // view, whether or not it would be on screen.
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, view));
        return rows;
    }

    private static List<String> names(RemoteListActivity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list))
            names.add(((TextView) row.findViewById(R.id.textview_name)).getText().toString());
        return names;
    }

    private static void clickHost(RemoteListActivity list, String name) {
        // Position and id are both the index, as the list passes them to its item-click listener.
        int position = names(list).indexOf(name);
        list.getListView().performItemClick(null, position, position);
    }

    @Test
    public void launchOpensLoginOrAsksToUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the media permissions IntroActivity itself lists, so the launch is not held up
        // asking for them.
        shadowOf(app).grantPermissions(IntroActivity.mediaPermissions);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // With the installed version served, the launcher starts login and finishes itself.
        assertEquals(LoginActivity.class.getName(), className(nextStarted(intro)));
        assertTrue(intro.isFinishing());

        // A second info service advertising one version newer takes over the URL for the next
        // launch.
        serveInfo(1);
        IntroActivity outdated = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The version check answers asynchronously, so the test waits for the dialog instead of
        // asserting at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The update is forced and nothing else is started, so the prompt cannot be passed by.
        assertTrue(outdated.forceUpdate);
        assertNull(shadowOf(outdated).getNextStartedActivity());
    }

    @Test
    public void loginListsTheHostsAndRejectsAWrongPassword() throws Exception {
        // Binding port 0 and closing it yields a port with nothing listening, so the client's
        // connect is refused and surfaces as IOException.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        assertThrows(IOException.class, () -> new KmsClient("127.0.0.1", gone.getLocalPort()));

        LoginActivity wrong = loginScreen("demo", "nope");
        TextView message = wrong.findViewById(R.id.text_login_message);
        // The error appears asynchronously, once the server has turned the password down.
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        String error = wrong.getString(R.string.error_fail_id);
        assertEquals(error, message.getText().toString());
        // The same error text is also shown as a toast.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        RemoteListActivity list = hostList();
        // The hosts appear in the order the server sends them.
        assertEquals(List.of("Office-PC", "My-Lab-PC", "Home-Server"), names(list));
        // The third row is a host that is off: its info line shows its address and its icon uses
        // the off drawable, unlike the first row.
        View off = rows(list).get(2);
        assertEquals("127.0.0.13", ((TextView) off.findViewById(R.id.textview_info)).getText().toString());
        // getCreatedFromResId reports which drawable resource the background came from.
        assertEquals(R.drawable.list_icon_off,
                shadowOf(((ImageView) off.findViewById(R.id.list_bg_icon)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_icon,
                shadowOf(((ImageView) rows(list).get(0).findViewById(R.id.list_bg_icon)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void searchNarrowsTheListAndReloadBringsItBack() throws Exception {
        RemoteListActivity list = hostList();

        // Lower case in the host name still matches the upper-case search text.
        type(list, R.id.searchView, "LAB");
        click(list, R.id.searchButton);
        assertEquals(List.of("My-Lab-PC"), names(list));

        // An empty search keeps the filtered list as it stands; only the reload button brings the
        // full list back.
        type(list, R.id.searchView, "");
        click(list, R.id.searchButton);
        assertEquals(List.of("My-Lab-PC"), names(list));

        click(list, R.id.button);
        // The reload is answered asynchronously, so the test waits for all three hosts.
        waitUntil(() -> names(list).size() == 3);
        assertEquals(List.of("Office-PC", "My-Lab-PC", "Home-Server"), names(list));
        // With hosts listed, the list's message view is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.remote_list_message).getVisibility());
    }

    @Test
    public void connectingOpensTheRemoteScreenUnlessTheHostIsOff() throws Exception {
        RemoteListActivity list = hostList();

        // Home-Server is off, so clicking it neither connects nor shows a dialog.
        clickHost(list, "Home-Server");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        clickHost(list, "Office-PC");
        assertEquals(VncCanvasActivity.class.getName(), className(nextStarted(list)));
        // a relay port above 32767 is kept whole; with the relay gone, connecting fails
        assertEquals(relayPort, KmsClient.getInstance().ap2pPort);
        // With the relay closed, the next connect attempt is refused and connectToHost reports
        // false rather than throwing.
        relay.close();
        assertFalse(KmsClient.getInstance().connectToHost(1001, 0));
    }

    @Test
    public void aHostWithAnAccessCodeAsksForItAndChecksIt() throws Exception {
        RemoteListActivity list = hostList();
        // My-Lab-PC has an access code, so clicking it opens the access-code screen instead of the
        // session.
        clickHost(list, "My-Lab-PC");
        Intent auth = nextStarted(list);
        assertEquals(AuthenticationActivity.class.getName(), className(auth));

        AuthenticationActivity code = Robolectric.buildActivity(AuthenticationActivity.class, auth).setup().get();
        // Pressing connect with no code typed shows AuthKeyDialog and keeps the screen open.
        click(code, R.id.button_connect);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthKeyDialog);
        assertTrue(dialog.isShowing());
        assertFalse(code.isFinishing());

        type(code, R.id.edittext_accesscode, "1111");
        // A wrong code gives the failure toast and closes the screen without starting the session.
        click(code, R.id.button_connect);
        String wrong = code.getString(R.string.error_fail_password);
        waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(code.isFinishing());
        assertNull(shadowOf(code).getNextStartedActivity());

        // A second click opens a new access-code screen; 4321 is the code the accounts file holds
        // for this host.
        clickHost(list, "My-Lab-PC");
        AuthenticationActivity again = Robolectric.buildActivity(AuthenticationActivity.class, nextStarted(list)).setup().get();
        type(again, R.id.edittext_accesscode, "4321");
        click(again, R.id.button_connect);
        assertEquals(VncCanvasActivity.class.getName(), className(nextStarted(again)));
    }

    @Test
    public void theAccountStateRulesTheHostList() throws Exception {
        // The late account's list is loaded by the reload button and holds one host; clicking it
        // shows the payment dialog instead of connecting.
        Intent late = nextStarted(loginScreen("late", "late1234"));
        RemoteListActivity expired = Robolectric.buildActivity(RemoteListActivity.class, late).setup().get();
        click(expired, R.id.button);
        waitUntil(() -> names(expired).size() == 1);
        clickHost(expired, "Old-PC");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expired.getString(R.string.dialog_payment),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Half a second of real time and another idle give a late connection attempt the chance to
        // start an activity, so the null check below shows none was made.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(expired).getNextStartedActivity());

        // KmsClient keeps one shared instance, so the first account's session is removed before
        // logging in as another.
        KmsClient.getInstance().remove();
        // The corp account passes through SecondLoginActivity, and the code typed there becomes
        // the session key.
        Intent second = nextStarted(loginScreen("corp", "corp1234"));
        assertEquals(SecondLoginActivity.class.getName(), className(second));
        SecondLoginActivity code = Robolectric.buildActivity(SecondLoginActivity.class, second).setup().get();
        type(code, R.id.edittext_accesscode, "2468");
        click(code, R.id.button_connect);
        Intent corp = nextStarted(code);
        assertEquals(RemoteListActivity.class.getName(), className(corp));
        assertEquals("2468", KmsClient.getInstance().sessionKey);
        RemoteListActivity business = Robolectric.buildActivity(RemoteListActivity.class, corp).setup().get();
        // The pay button shows for the expired account and is hidden for the corp account, along
        // with showtable.
        assertEquals(View.VISIBLE, expired.findViewById(R.id.pay).getVisibility());
        assertEquals(View.INVISIBLE, business.findViewById(R.id.pay).getVisibility());
        assertEquals(View.INVISIBLE, business.findViewById(R.id.showtable).getVisibility());
    }
}
