/*
 * Lists the remote hosts of the current session and connects to the one the user taps. The list is
 * rebuilt from the shared remote_list by refreshList, either at start or after LoadListTask asks
 * the session for a new list in the background. A tap on a host that is not off runs ConnectTask,
 * whose result code the handler turns into opening the viewer, opening authentication, or a
 * failure toast. The session, the servers list and the adapter are shared by these paths, and the
 * adapter shows whatever servers holds when notified.
 */
package net.jallanor.PCAny.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import net.jallanor.PCAny.R;
import net.jallanor.PCAny.jallanor.remote_info;
import net.jallanor.PCAny.jallanor.remote_list;
import net.jallanor.PCAny.manager.FileTransferApplication;
import net.jallanor.PCAny.manager.VncCanvasActivity;

import unnamed.LoadingDialog;
import unnamed.NetworkChecker;
import unnamed.RfbClient;
import unnamed.NoticeDialog;
import unnamed.KmsClient;

public class RemoteListActivity extends ListActivity implements View.OnClickListener {

	/**
	 * One row of the host list. num is the host number sent to the session on connect, and state
	 * "0" marks a host that is off.
	 */
	private class ServerItem {
		private String name;
		private String ip;
		private String state;
		private int num;

		public String getName() {
			return name;
		}

		public int getNum() {
			return num;
		}

		public String getIp() {
			return ip;
		}

		public String getState() {
			return state;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public void setState(String state) {
			this.state = state;
		}
	}

	/**
	 * Binds each ServerItem to a row view. It reads from the same list object as the activity's
	 * servers field, so changes to servers show after notifyDataSetChanged.
	 */
	private class ServerListAdapter extends ArrayAdapter<ServerItem> {
		private ArrayList<ServerItem> items;

		public ServerListAdapter(ArrayList<ServerItem> items) {
			super(RemoteListActivity.this, 0, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			// Rows are inflated only when no recycled view is given, and a recycled view keeps its
			// old icon until the state check below sets a new one.
			if (convertview == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				int layoutResource = R.layout.list_row_remotelist_component;

				convertview = inflater.inflate(layoutResource, null);
			}

			TextView name = (TextView) convertview
					.findViewById(R.id.textview_name);
			TextView ip = (TextView) convertview
					.findViewById(R.id.textview_info);

			ImageView icon = (ImageView) convertview
					.findViewById(R.id.list_bg_icon);
			name.setText(items.get(position).getName());

			ip.setText(items.get(position).getIp());
			String state = items.get(position).getState();
			// State "0" gets the off icon, and any other value gets the normal icon.
			if (state.equals("0")) {
				Log.i(LOG_TAG, "state " + state);
				icon.setBackgroundResource(R.drawable.list_icon_off);
			} else {
				Log.i(LOG_TAG, "state " + state);
				icon.setBackgroundResource(R.drawable.list_icon);
			}
			return convertview;
		}
	}

	private static final String LOG_TAG = "RemoteListActivity";
	private ArrayList<ServerItem> servers;
	private ArrayList<ServerItem> filteredServers;
	private ServerListAdapter adapter;
	private LoadingDialog loginDialog;
	private LoadingDialog refreshDialog;
	private KmsClient session;
	/**
	 * Kept only so the reload button can tell whether a reload is still running.
	 */
	private LoadListTask loadTask = null;
	private String userId, password;
	private boolean isBusiness;

	private FileTransferApplication app;

	private Button showTableButton, payButton;
	private TextView messageView;

	/**
	 * Message codes for the handler below; ConnectTask picks one of them from its result.
	 */
	private static final int msgConnectFail = 2;
	private static final int msgLessConnect = 3;
	private static final int msgStartVnc = 4;
	private static final int msgAuthRequired = 5;
	private static final int msgReload = 7;

	private NoticeDialog exitDialog;

	/**
	 * The handler is built on the main thread, so handleMessage runs on the UI thread. Both
	 * failure cases close the loading dialog, show a toast and then finish this activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgConnectFail:
				Toast.makeText(
						RemoteListActivity.this,
						getResources().getString(R.string.message_fail_connect),
						Toast.LENGTH_LONG).show();
				if (loginDialog != null) {
					loginDialog.dismiss();
				}
				finish();
				break;
			case msgLessConnect:
				Toast.makeText(
						RemoteListActivity.this,
						getResources().getString(R.string.message_less_connect),
						Toast.LENGTH_LONG).show();
				if (loginDialog != null) {
					loginDialog.dismiss();
				}
				finish();
				break;
			// Closes the progress dialog and opens the authentication screen, without finishing
			// this activity.
			case msgAuthRequired:
				if (loginDialog != null) {
					loginDialog.dismiss();
				}

				Intent auth = new Intent(RemoteListActivity.this,
						AuthenticationActivity.class);
				startActivity(auth);
				break;
			// Starts a reload without the guard that the reload button uses.
			case msgReload:
				new LoadListTask().execute();
				break;
			case msgStartVnc:
				if (loginDialog != null) {
					loginDialog.dismiss();
				}

				Intent myIntent = new Intent(RemoteListActivity.this,
						VncCanvasActivity.class);

				startActivity(myIntent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Connects to the chosen host off the main thread and then reads the auth result from the
	 * relay. It returns -1 on any failure, or the value of readAuthResult when the host connection
	 * succeeds.
	 */
	public class ConnectTask extends AsyncTask<Void, Void, Integer> {
		private ServerItem server;

		public ConnectTask(ServerItem server) {
			this.server = server;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int returnEnd = -1;

			try {
				session = KmsClient.getInstance();
				// The connect socket is removed after either outcome, and on success the host
				// number is stored in the application before the version handshake.
				if (!session.connectToHost(server.getNum(), 0)) {
					session.removeConnectSock();
					Log.v(LOG_TAG, "[Viewer->Host] connect to Host failed");
					return returnEnd;
				} else {
					session.removeConnectSock();
					app.setServerNum(server.getNum());
					RfbClient relaySession = RfbClient
							.existingInstance();
					relaySession.negotiateVersion();
					relaySession.sendVersionHandshake();
					return relaySession.readAuthResult();
				}
			} catch (Exception e) {
				Log.v(LOG_TAG, String
						.format("[Viewer->Host] connect to Host failed [error : %s]",
								e.toString()));
			}

			return returnEnd;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Only 1 opens the viewer and only 2 asks for authentication; 0, 3, -1 and any other
			// value end in the failure message, which finishes this activity.
			switch (result) {
			case 0:
				handler.sendEmptyMessage(msgConnectFail);
				break;
			case 1:
				handler.sendEmptyMessage(msgStartVnc);
				break;
			case 2:
				handler.sendEmptyMessage(msgAuthRequired);
				break;
			case 3:
				handler.sendEmptyMessage(msgConnectFail);
				break;
			default:
				handler.sendEmptyMessage(msgConnectFail);
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			NetworkChecker.check(RemoteListActivity.this);
			super.onPreExecute();
		}

	}

	/**
	 * Shows the refresh dialog, waits one second, asks the session for a fresh list, then rebuilds
	 * the rows on the main thread.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... params) {
			boolean success = false;

			try {
				if (session != null) {
					Thread.sleep(1000);
					session.getList();
					success = true;
				} else {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		/**
		 * The list is rebuilt even when the fetch failed, so the rows then come from whatever
		 * remote_list already holds.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			refreshDialog.dismiss();
			refreshList();
		}

		@Override
		protected void onPreExecute() {
			refreshDialog.show();
		}

	}

	/**
	 * Replaces all rows with the hosts now in remote_list. For example, three entries there give
	 * three rows, and none makes the empty message visible. The empty message is only shown here,
	 * never hidden.
	 */
	private synchronized void refreshList() {

		Iterator<remote_info> serverInfo = remote_list.getInstance()
				.getLists();
		servers.clear();
		setListAdapter(adapter);
		while (serverInfo.hasNext()) {
			remote_info remote_info = serverInfo.next();

			ServerItem item = new ServerItem();
			item.setName(remote_info.getServer_name());
			item.setIp(remote_info.getServer_priip());
			item.setState(remote_info.getServer_state());

			item.setNum(remote_info.getServer_num());
			servers.add(item);
		}

		if (servers.size() == 0)
			messageView.setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();

	}

	private void showExitDialog() {
		exitDialog = new NoticeDialog(this,
				getString(R.string.dialog_exit));

		exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (exitDialog.isConfirmed()) {
					Intent intent = new Intent(RemoteListActivity.this,
							LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});

		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	private void showPaymentDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.dialog_payment)
				.setPositiveButton(R.string.dialog_payment_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								openPaymentPage(userId, password, false);

							}
						})
				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * Keeps only the rows whose name contains the keyword, ignoring case. Matches replace the
	 * contents of servers, so a later search only looks within the rows left by the last one until
	 * a reload rebuilds the full list. Example: with rows "Office" and "Home", the keyword "OFF"
	 * leaves only "Office".
	 */
	private synchronized void filterList(String keyword) {

		keyword = keyword.toLowerCase();

		filteredServers = new ArrayList<ServerItem>();

		for (int i = 0; i < servers.size(); i++) {
			if (servers.get(i).getName().toLowerCase().contains(keyword)) {
				filteredServers.add(servers.get(i));
				Log.i("tester", servers.get(i).getName());
			}
		}

		// No match leaves the list empty and shows the empty message.
		if (filteredServers.size() == 0) {

			messageView.setVisibility(View.VISIBLE);
		}

		servers.clear();

		for (int i = 0; i < filteredServers.size(); i++) {

			servers.add(filteredServers.get(i));
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button: {

			// A new reload starts only when none has run yet or the last one has finished, so taps
			// during a reload are ignored. The empty message is hidden because refreshList shows
			// it again if the new list is empty.
			if (loadTask == null
					|| loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadListTask();
				loadTask.execute();
				messageView.setVisibility(View.GONE);

			}
		}
			break;
		case R.id.searchButton: {

			EditText editText = (EditText) findViewById(R.id.searchView);

			// An empty search box does nothing, so the current rows stay as they are.
			if (editText.getText() != null
					&& !editText.getText().toString().equals("")) {

				filterList(editText.getText().toString());

			}
		}

			break;

		case R.id.showtable:

			openPaymentPage(userId, password, true);

			break;

		case R.id.pay:

			openPaymentPage(userId, password, false);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remotelist);

		// The "id", "pw" and "isBiz" extras are read from the starting intent.
		Intent intent = getIntent();
		userId = intent.getExtras().getString("id");
		password = intent.getExtras().getString("pw");
		isBusiness = intent.getExtras().getBoolean("isBiz");

		messageView = (TextView) findViewById(R.id.remote_list_message);

		ImageButton reloadBtn = (ImageButton) findViewById(R.id.button);

		Button searchButton = (Button) findViewById(R.id.searchButton);

		showTableButton = (Button) findViewById(R.id.showtable);
		payButton = (Button) findViewById(R.id.pay);

		showTableButton.setOnClickListener(this);
		payButton.setOnClickListener(this);

		reloadBtn.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		app = (FileTransferApplication) getApplication();
		servers = new ArrayList<ServerItem>();
		adapter = new ServerListAdapter(servers);

		// The same two loading dialogs are reused for every connect and reload.
		loginDialog = new LoadingDialog(this, getResources().getString(
				R.string.message_login_host), 8);
		refreshDialog = new LoadingDialog(this, getResources().getString(
				R.string.message_refresh), 8);

		session = KmsClient.getInstance();

		// An expired session brings up the payment dialog at once. A business session, or the
		// isBiz extra, hides the pricing and payment buttons.
		if (session != null) {
			if (session.isExpired()) {
				showPaymentDialog();
			}

			if (session.isBusiness() || isBusiness) {
				showTableButton.setVisibility(View.INVISIBLE);
				payButton.setVisibility(View.INVISIBLE);
			}

			refreshList();

		}

	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			KmsClient.getInstance();
		}

		super.onDestroy();
	}

	/**
	 * The row is looked up in servers, which after a search holds only the filtered rows, so
	 * positions match what is shown.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ServerItem item = servers.get(position);

		// While the session is expired every tap leads to the payment dialog. Taps on hosts in
		// state "0" are ignored.
		if (session.isExpired()) {
			showPaymentDialog();

		} else {
			if (!item.getState().equals("0")) {
				loginDialog.show();
				new ConnectTask(item).execute();
			}
		}

	}

	/**
	 * Coming back to this screen, for example from the viewer, closes any sockets the relay
	 * session still holds.
	 */
	@Override
	protected void onRestart() {

		RfbClient relaySession = RfbClient.existingInstance();
		if (relaySession != null) {
			relaySession.closeSockets();
		}

		super.onRestart();
	}

	/**
	 * Opens the pricing page or the payment page in a browser; a failure to start the viewer is
	 * only logged.
	 */
	private void openPaymentPage(String id, String passwd, boolean isPricingPage) {
		String url = null;

		if (isPricingPage) {
			url = "https://vendor.example/pricing/pricing.html";
		} else {
			url = "https://vendor.example/backoffice/payment.html";
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			Log.v(LOG_TAG, String.format("[Main] url is invalid <url : %s>", url));
		}
	}

	/**
	 * Back does not leave at once; it asks through the exit dialog first.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}
}
