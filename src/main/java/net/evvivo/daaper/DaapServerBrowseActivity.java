/*
 * Lists DAAP servers found on the local Wi-Fi network by multicast DNS and opens a server entry
 * dialog for the one picked. Each resume takes a multicast lock and runs a BackgroundTask whose
 * result, a JmdnsHolder, goes to ServerBrowserInitCallback; createBrowser builds such a holder
 * from an address. BonjourListener callbacks hand work to resolver threads. Their results reach
 * ResultHandler on the main thread, which adds and removes entries in the servers list behind the
 * adapter. Pausing or pressing back stops discovery on a background task.
 */
package net.evvivo.daaper;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import net.evvivo.daaper.model.LabeledAdapter;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.BackgroundTask;
import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.DialogController;

public class DaapServerBrowseActivity extends DaaperActivity {

    private static final String TAG = DaapServerBrowseActivity.class.getSimpleName();

    /**
     * Device Wi-Fi address, looked up on each resume; if the lookup fails it keeps its previous
     * value, which is null on the first resume.
     */
    private InetAddress localAddress;

    /**
     * Reference counted, acquired once per resume, and set to null when releaseDiscovery takes it.
     */
    private WifiManager.MulticastLock multicastLock;

    private ListView listView;

    /**
     * Volatile because resolver threads and the release task read it off the main thread.
     */
    volatile JmDNS jmdns;

    /**
     * The adapter is built over this same list, so edits show once notifyDataSetChanged runs.
     */
    private List<ServerInfo> servers;

    BonjourListener listener;

    /**
     * Created in onCreate on the main thread, so messages from resolver and listener threads are
     * handled there.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_list_bonjour_layout);

        final TypeToken<ServerInfo> intern = TypeInterner.intern(new TypeToken<ServerInfo>() {});

        StringBuilder sb = new StringBuilder();
        sb.append("DaapServer TypeToken ").append(intern.toString());

        listView = (ListView) findViewById(android.R.id.list);

        servers = new ArrayList<ServerInfo>();
        final LabeledAdapter adapter = new LabeledAdapter<>(this, servers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new BrowseItemClickListener(this, adapter));

        // The list shows this while it is empty, that is until the first server resolves; it is
        // added to the content root because an empty view must be in the layout to appear.
        final ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        // 17 is the layout weight.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17.0F));
        listView.setEmptyView(progressBar);

        final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        root.addView(progressBar);

        // The network's BSSID is read once here and stamped as serverId on every server this
        // screen finds.
        String bssid = getDaaperApplication()
                .getConnectivityStatus(DaaperApplication.getAppState()).bssid;
        handler = new ResultHandler(bssid);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry sessions are opened and closed only in non-release builds.
        if (!getDaaperApplication().releaseBuild) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!getDaaperApplication().releaseBuild) {
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Made on the first resume only and reused after that.
     */
    DialogController<AlertDialog> dialog;

    @Override
    public void onResume() {
        super.onResume();
        WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int intaddr = wifi.getConnectionInfo().getIpAddress();
        String ipAddress = Formatter.formatIpAddress(intaddr);
        try {
            localAddress = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        multicastLock = wifi.createMulticastLock("daaper");
        // A new lock is created on every resume; onPause releases it through releaseDiscovery.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        String.format("multicast lock isHeld: %b", multicastLock.isHeld());

        Logger.getLogger(JmDNSImpl.class.getName()).setLevel(Level.FINEST);

        BackgroundTask zeroConf = new BackgroundTask<>("initZeroConf", this, getStateStore());
        if (dialog == null) {
            dialog = DialogUtils.lazyProgressDialog(this, "Server Browser Initialization");
        }
        zeroConf.cancelCallback = new ServerBrowserToggleCallback(this);
        zeroConf.worker = new InetAddressesCallback(this);
        // The result is typed by an interned JmdnsHolder token, and the task is given a
        // one-element array holding localAddress.
        zeroConf.setResultCallback(new ServerBrowserInitCallback(this),
                TypeInterner.intern(new TypeToken<JmdnsHolder>() {}))
                .execute(new InetAddress[] {localAddress});
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts discovery again with a new lock and instance.
        releaseDiscovery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Discovery is stopped here and again, with nothing left to stop, in onPause.
        releaseDiscovery();
        super.onBackPressed();
    }

    final void releaseDiscovery() {
        // The instance and lock are taken now, so a resume that starts new ones before this task
        // runs keeps them; a second call finds no lock and closes a closed instance again.
        final JmDNS jmdns = this.jmdns;
        final WifiManager.MulticastLock multicastLock = this.multicastLock;
        this.multicastLock = null;
        // Listener removal, close and lock release run on an AsyncTask instead of on the calling
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                // jmdns is null until the init callback sets it, as when the screen pauses first.
                if (jmdns != null) {
                    // _daap._tcp.local. is the DNS-SD service type for DAAP; an IOException from
                    // close is dropped.
                    jmdns.removeServiceListener("_daap._tcp.local.", listener);
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                    }
                }
                if (multicastLock != null) {
                    // Each resume acquires its lock once, so one release frees it.
                    multicastLock.release();
                }
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Stores a ServerState for the picked row in the state store, keyed by the string form of the
     * dialog's server key, with the key itself as the type. It then shows the entry dialog, whose
     * success action is a BrowseActivityFinisher.
     */
    final void onServerSelected(LabeledAdapter adapter, int position) {
        final ServerInfo serverInfo = (ServerInfo) adapter.getItem(position);
        final TypeToken serverKey = ServerEntryDialogFragment.getServerKey();
        ServerEntryDialogFragment.ServerState state =
                new ServerEntryDialogFragment.ServerState(serverInfo, -1, false);
        getStateStore().put(serverKey.toString(), serverKey, state);

        final ServerEntryDialogFragment frag = new ServerEntryDialogFragment();
        frag.successAction = new BrowseActivityFinisher(this);
        frag.show(getSupportFragmentManager(), "addDaapServerDialogFragment");
    }

    /**
     * Polls JmDNS for a service's details up to 5 times. As soon as the service has an address
     * that is not in brackets, which is how JmDNS writes IPv6 addresses, it posts the ServiceInfo
     * to the handler.
     */
    private final class ResolveTask implements Runnable {

        ServiceEvent event;

        private ResolveTask(ServiceEvent event) {
            this.event = event;
        }

        @Override
        public final void run() {
            int count = 0;
            while (true) {
                String type = event.getType();
                String name = event.getName();
                final String msg = "attempting to resolve mdns record %s %s %d";
                String.format(msg, type, name, count);
                // Reads the current jmdns field on each try; there is no wait between tries other
                // than any inside getServiceInfo.
                final ServiceInfo resolveService = jmdns.getServiceInfo(type, name);
                if (resolveService != null) {
                    final String[] addresses = resolveService.getHostAddresses();
                    for (String addr : addresses) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("found address ");
                        sb.append(addr);
                        sb.append(" for ");
                        sb.append(resolveService.getName());
                        if (!addr.startsWith("[")) {
                            handler.sendMessage(handler.obtainMessage(SERVICE_RESOLVED, resolveService));
                            return;
                        }
                    }
                }
                count += 1;
                // Stops after the fifth failed lookup; nothing is posted then, so the service
                // never reaches the list.
                if (count == 5) {
                    break;
                }
            }
            return;
        }

    }

    /**
     * Message codes for ResultHandler: a resolved ServiceInfo, or the name of a removed service.
     */
    private static final int SERVICE_RESOLVED = 80;
    private static final int SERVICE_REMOVED = 81;

    /**
     * JmDNS calls these on its own threads, so each one hands off its work instead of touching
     * views or the list.
     */
    final class BonjourListener implements ServiceListener {

        @Override
        public void serviceAdded(ServiceEvent event) {
            System.out.println("Service added   : " + event.getName() + "." + event.getType());
            // Resolution runs on a thread of its own, so the lookups do not hold up the listener's
            // thread.
            new Thread(new ResolveTask(event)).start();
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            System.out.println("Service removed : " + event.getName() + "." + event.getType());
            // Only the name is sent, and the handler removes the first listed server with that
            // display name.
            handler.sendMessage(handler.obtainMessage(SERVICE_REMOVED, event.getName()));
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            System.out.println("Service resolved: " + event.getInfo());
        }
    }

    /**
     * Runs on the main thread, applies resolve and remove messages to servers, then refreshes the
     * adapter.
     */
    private final class ResultHandler extends Handler {

        private String bssid;

        private ResultHandler(String bssid) {
            this.bssid = bssid;
        }

        /**
         * Names are added on first sight and never removed. A later resolve for the same name,
         * even after a removal, is dropped, which also absorbs repeat posts when a service is
         * added more than once.
         */
        private Set<String> resolvedNames = new HashSet<String>();

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
            case SERVICE_RESOLVED: {
                final ServiceInfo serviceInfo = (ServiceInfo) message.obj;
                final String serviceName = serviceInfo.getName();
                if (resolvedNames.contains(serviceName)) {
                    return;
                } else {
                    resolvedNames.add(serviceName);
                }
                final String[] hostAddresses = serviceInfo.getHostAddresses();
                // Takes the first address not in brackets; if there is none, hostAddress stays
                // empty and the message is dropped without a refresh.
                String hostAddress = "";
                for (String address : hostAddresses) {
                    String.format("hostAddress %s %b", address, address.startsWith("["));
                    if (address.startsWith("[")) {
                        continue;
                    } else {
                        hostAddress = address;
                        break;
                    }
                }
                String.format("serviceName: %s host: %s port %d", serviceInfo.getName(),
                        hostAddress, serviceInfo.getPort());
                if (hostAddress.length() != 0) {
                    ServerInfo si = ServerInfo.builder()
                                              .setLastSeen(-1L)
                                              .setHost(hostAddress)
                                              .setPort(serviceInfo.getPort())
                                              .setDisplayName(serviceInfo.getName())
                                              .setPersistent(true)
                                              .setServerId(bssid)
                                              .server;

                    // The TXT property Password, compared without regard to case, sets local:
                    // "TRUE" gives true, while a missing property becomes "" and gives false.
                    final String password = serviceInfo.getPropertyString("Password");
                    final String lowerCase =
                            ((password == null) ? "" : password).toLowerCase(Locale.getDefault());
                    boolean isLocal = lowerCase.equals("true");
                    si.local = isLocal;
                    servers.add(si);
                } else {
                    return;
                }
            }
            break;
            case SERVICE_REMOVED:
                final String serviceName = (String) message.obj;
                System.out.printf("removed %s", serviceName);
                int index = 0;
                // Breaks right after remove, since continuing the for-each over a list that has
                // just changed would throw ConcurrentModificationException.
                for (ServerInfo serverInfo : servers) {
                    if (serverInfo.displayName.equals(serviceName)) {
                        servers.remove(index);
                        break;
                    }
                    index++;
                }
            }

            // Reached after an accepted resolve, a remove or an unknown code; the early returns
            // above skip it.
            final LabeledAdapter<?> adapter = (LabeledAdapter<?>) listView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * A JmDNS instance and its listener, returned together by createBrowser; this is the type the
     * init task's result is declared with.
     */
    static final class JmdnsHolder {
        JmDNS jmdns;
        BonjourListener listener;
    }

    /**
     * Binds a JmDNS instance to addresses[0], so the array needs at least one element, and returns
     * null if creation fails. The listener is only created here, not registered.
     */
    final JmdnsHolder createBrowser(InetAddress[] addresses) {
        final JmdnsHolder holder = new JmdnsHolder();

        try {
            holder.jmdns = JmDNS.create(addresses[0]);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
        holder.listener = new BonjourListener();
        return holder;
    }
}
