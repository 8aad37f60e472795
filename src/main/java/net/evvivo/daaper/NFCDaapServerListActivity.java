/*
 * Extends the server list activity so that secure servers can be beamed over NFC and a received
 * beam can be imported. On send, createNdefMessage serializes the secure servers to JSON with an
 * expiration. It encrypts the JSON with a fresh AES key, wraps that key with the newest public key
 * in serverKeys, and packs five records. On receive, onResume builds pendingAction, which
 * createRefreshTask hands out. That action stores the ciphertext and IV in fields and asks a
 * SecretDecryptTask to unwrap the key, and ServerListImportCallback then decrypts and imports. The
 * ndefTriggerd flag and launchedFromNdef decide how finish and onRestart route the user.
 */
package net.evvivo.daaper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.Menu;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.evvivo.daaper.auth.SecretDecryptTask;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.crypto.PRNGFixes;
import net.evvivo.lib.util.DialogUtils;

import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NFC callbacks are registered only when the device has an adapter; without one this activity
 * behaves like the plain list activity.
 */
@SuppressLint("NewApi")
public class NFCDaapServerListActivity extends DaapServerListActivity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

    // hook for beaming
    private NfcAdapter nfcAdapter;

    /**
     * True only while the current intent is an NDEF_DISCOVERED launch; recomputed on each onResume
     * that happens while not loading.
     */
    private boolean ndefDiscovered;
    /**
     * Sticky: it is set from ndefDiscovered and never reset here, so finish keeps routing as an
     * NFC launch for this activity's lifetime.
     */
    private boolean launchedFromNdef;
    /**
     * Built in onResume and returned by createRefreshTask; the NDEF branch sets it to null after
     * one import attempt.
     */
    private Runnable pendingAction;
    /**
     * Eight-byte key identifier read from record 3 of a received beam; it is prefixed to the
     * wrapped key when asking for the unwrap.
     */
    private long keyTimestamp;
    /**
     * Ciphertext from record 0 of the last received beam; ServerListImportCallback decrypts it,
     * which is why this field and iv are package-visible.
     */
    byte[] cipherText;
    /**
     * IV from record 1; CBC decryption of cipherText needs the same IV that the sender's cipher
     * generated.
     */
    byte[] iv;
    /**
     * Record 2 of a received beam: the sender's AES key wrapped with RSA.
     */
    private byte[] wrappedKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the NFC callbacks are registered, so it comes before any key or IV
        // generation in createNdefMessage.
        PRNGFixes.apply();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // getDefaultAdapter returns null on devices without NFC; then no push callbacks are
        // registered and the platform never calls createNdefMessage.
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }

        updateShareDurationLabel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Only NFC launches get special routing; every other finish goes straight to super.finish.
        if (launchedFromNdef) {
            DaaperApplication app = getDaaperApplication();
            // If media is not ready, MainActivity is started as a launcher start in a new task
            // with the activities above it cleared.
            if (!app.mediaReady) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            } else {
                AppServices services = getStateStore();
                // Clears the flag that onRestart checks, so a later restart does not finish this
                // activity again.
                services.remove("ndefTriggerd");
                // A nonzero daaperState sends the playback notification's content intent; if that
                // PendingIntent was canceled, the error is only printed and finishing continues.
                if (services.getInteger("daaperState", 0) != 0) {
                    PendingIntent pi = app.playbackNotifier.getContentIntent();
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning to this activity while the ndefTriggerd flag is set closes it immediately.
        if (getStateStore().getBoolean("ndefTriggerd", false)) {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Implementation for the CreateNdefMessageCallback interface. Here the message that should be sent
     * is constructed: the shared servers are encrypted for the receiver's public key and packed
     * into an NDEF message. Returns null when there is no server to share.
     */
    @SuppressWarnings("deprecation")
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        // Stays null unless a secure server exists; returning null means no message is pushed.
        NdefMessage message = null;
        // Exactly five slots, in the order onResume reads them on the receiving side: ciphertext,
        // IV, wrapped key, key id, application record.
        NdefRecord[] records = new NdefRecord[5];
        long duration = getShareDurationMillis();

        // Only secure servers are included, and the expiration is now plus the chosen share
        // duration.
        JSONObject json = toServerListJson(servers, duration);

        try {
            // With zero shareable servers every record stays null and the method returns null.
            if (json.getInt("serverCount") != 0) {
                // The highest id in serverKeys selects the public key; that id travels in record 3
                // so the receiver can name the key that wrapped the AES key.
                long serverId = serverKeys.lastKey();
                PublicKey pubKey = serverKeys.get(serverId);
                try {
                    // A fresh 256-bit AES key is generated for every push, so each beam's list is
                    // encrypted under a different key.
                    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                    keyGen.init(256);
                    SecretKey key = keyGen.generateKey();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    // No IV is passed, so the CBC cipher picks a random one on init; it is read
                    // back below and sent in record 1 because decryption needs it.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    // getBytes uses the default charset, and the receiver decodes with new String,
                    // so both sides rely on the same default.
                    byte[] encryptedBytes = cipher.doFinal(json.toString().getBytes());

                    // A local variable that shadows the field iv; the field holds received data
                    // and is not touched when sending.
                    byte[] iv = cipher.getIV();
                    // send server list encrypted with the shared key, iv, shared key wrapped by recipient's public key, public key timestamp

                    records[0] = NdefRecord.createMime("application/net.evvivo.daaper.server", encryptedBytes);
                    records[1] = NdefRecord.createMime("application/net.evvivo.daaper.server", iv);
                    // The variable is reused for an RSA cipher in wrap mode; only the AES key goes
                    // through RSA, not the list.
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.WRAP_MODE, pubKey);
                    records[2] = NdefRecord.createMime("application/net.evvivo.daaper.server", cipher.wrap(key));
                    // The key id is written as an 8-byte big-endian long, which ByteBuffer.getLong
                    // reads back on the receiving side.
                    records[3] = NdefRecord.createMime("application/net.evvivo.daaper.server", ByteBuffer.allocate(8).putLong(serverId).array());
                    // Android application record at index 4, where the receiver expects it; it
                    // makes the platform open this package on the receiving device.
                    records[4] = NdefRecord.createApplicationRecord("net.evvivo.daaper");
                } catch (NoSuchAlgorithmException e) {
                    // Any cipher setup or encryption failure becomes an IllegalStateException that
                    // propagates out of the callback, so no partial message is sent.
                    e.printStackTrace();
                    throw new IllegalStateException("cipher error");
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("cipher error");
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("cipher error");
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("cipher error");
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                    throw new IllegalStateException("cipher error");
                }
            }
        } catch (JSONException e) {
            // A missing serverCount is only printed; the records stay empty and null is returned.
            e.printStackTrace();
        }

        // records[0] is non-null here only when all five records were filled, so it confirms that
        // encryption finished.
        if (records[0] != null) {
            message = new NdefMessage(records);
            Strings.format("createNdefMessage length: %d", message.getByteArrayLength());
        }
        return message;
    }


    @SuppressWarnings("deprecation")
    private static JSONObject toServerListJson(Collection<ServerInfo> servers, long duration) {
        // n counts only secure servers and is also the key suffix, so entries are numbered without
        // gaps. For example, servers [secure, insecure, secure] give server0, server1 and
        // serverCount 2.
        int n = 0;
        JSONObject json = new JSONObject();

        try {
            // Absolute expiry in epoch milliseconds; for example, a duration of 3600000 gives now
            // plus one hour.
            json.put("expiration", System.currentTimeMillis() + duration);
            for (ServerInfo server : servers) {
                if (server.secure) {
                    json.put(Strings.format("server%d", n), toServerJson(server));
                    ++n;
                }
            }
            // Written after the loop so receivers can read server0 through serverCount minus one.
            // If a JSONException skips this put, createNdefMessage fails to read serverCount and
            // returns null.
            json.put("serverCount", n);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @SuppressWarnings("deprecation")
    private static JSONObject toServerJson(ServerInfo server) {
        JSONObject json = new JSONObject();
        try {
            // The JSON keys do not match the ServerInfo fields one to one: path goes out as
            // externalHostName, dbVersion as externalPort, serverId as homeNetwork, libraryName as
            // password and persistent as online. ServerListImportCallback reads them back with the
            // same pairing.
            json
                    .put("hostName", server.host).put("port", server.port)
                    .put("externalHostName", server.path).put("externalPort", server.dbVersion)
                    .put("homeNetwork", server.serverId)
                    .put("password", server.libraryName)
                    .put("displayName", server.displayName)
                    .put("online", server.persistent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Shared with ServerListImportCallback so that decryption uses the same transformation as the
     * encryption in createNdefMessage.
     */
    static Cipher newAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/CBC/PKCS5PADDING");
    }

    /**
     * Reports how many servers were shared once the push has completed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // Counts secure servers the same way toServerListJson does, so the logged share size
        // matches the serverCount that was sent.
        int n = 0;
        for (ServerInfo server: servers) {
            if (server.secure) ++n;
        }
        // Analytics are logged only when the user has not opted out.
        if (!analyticsOptOut) {
            new DialogUtils.EventBuilder("server_send")
                    .putParam("server_share_size", n)
                    .putParam("licensed", licensed).log();
        }
    }

    @Override
    public void onResume() {
        final Intent intent = getIntent();
        // While loading, no new pending action is built and any earlier one is kept.
        if (!loading) {
            String action = intent.getAction();
            // ndefDiscovered reflects the current intent, while launchedFromNdef only ever
            // switches from false to true.
            ndefDiscovered = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
            if (!launchedFromNdef)
                launchedFromNdef = ndefDiscovered;

            // Captured before pendingAction is replaced, because this class's createRefreshTask
            // returns pendingAction; the super call yields the base-class task, which the new
            // action runs first.
            final Runnable runnable = super.createRefreshTask();
            pendingAction = new Runnable() {
                public void run() {
                    // With no user account the refresh and the import are skipped and
                    // onServerResult receives null.
                    if (getDaaperApplication().getUserAccount().length() == 0) {
                        onServerResult(null);
                    } else {
                        if (runnable != null)
                            runnable.run();
                        if (ndefDiscovered) {
                            // Requests a catalog refresh. The intent action is then cleared so
                            // that a later resume with the same intent does not import the beam
                            // again.
                            getStateStore().putBoolean("catalogRefresh", true);
                            intent.setAction("");
                            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                            // Only the first NDEF message in the intent is used.
                            NdefMessage msg = (NdefMessage) rawMsgs[0];

                            // records: 0 cipher text, 1 iv, 2 wrapped key, 3 public key timestamp, 4 application record
                            if (rawMsgs.length != 0 && msg != null) {
                                NdefRecord[] records = msg.getRecords();
                                Strings.format("AAR: %s", new String(records[4].getPayload()));
                                NdefRecord encryptedRecord = records[0];
                                NdefRecord keyRecord = records[2];
                                iv = records[1].getPayload();
                                cipherText = encryptedRecord.getPayload();
                                // Record 3 is read as a big-endian long, the 8 bytes the sender
                                // wrote with putLong.
                                keyTimestamp = ByteBuffer.wrap(records[3].getPayload()).getLong();
                                // The import goes ahead only if the wrapped-key record carries
                                // this app's MIME type; otherwise the beam is ignored.
                                if ("application/net.evvivo.daaper.server".equals(keyRecord.toMimeType())) {
                                    wrappedKey = keyRecord.getPayload();
                                    final DaaperApplication app = getDaaperApplication();
                                    String account = app.getUserAccount();
                                    if (account == null || account.length() == 0) {
                                        Toast.makeText(NFCDaapServerListActivity.this, "Account not set", Toast.LENGTH_LONG).show();
                                    } else {
                                        HttpContext httpContext = app.httpContext;
                                        boolean appReady = app.appReady;

                                        // The unwrap request carries the key id followed by the
                                        // wrapped key, Base64-encoded; for example, a 256-byte
                                        // wrapped key gives a 264-byte buffer before encoding.
                                        String secret = Base64.encodeToString(ByteBuffer
                                                .allocate(8 + wrappedKey.length).putLong(keyTimestamp)
                                                .put(wrappedKey).array(), Base64.DEFAULT);
                                        // The unwrapped AES key comes back to
                                        // ServerListImportCallback. The callback also receives the
                                        // public key under the highest id in serverKeys, which it
                                        // uses to encrypt the imported passwords.
                                        new SecretDecryptTask(app, httpContext, "unwrap", AppUtils.arrayOf(secret), new ServerListImportCallback(NFCDaapServerListActivity.this, app, serverKeys.get(serverKeys.lastKey()))).execute(new Void[]{null});
                                    }
                                }
                            }
                            // Cleared after one NDEF pass, so createRefreshTask returns null until
                            // the next onResume and the beam is not handled twice.
                            pendingAction = null;
                        }
                    }
                }
            };
        }
        // super.onResume runs after pendingAction is set, so any use of createRefreshTask from it
        // sees the new action.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // onResume gets called after this to handle the intent
        setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final boolean loadServersFromDb(DaapServerStore serverStore) {
        // The base class loads the servers first; this override then rebuilds the password map and
        // both address lookups from that list.
        super.loadServersFromDb(serverStore);

        // Recreated on every load so that entries from a previous load do not linger.
        serverPasswords = new LinkedHashMap<ServerInfo,String> ();
        DaaperApplication app = getDaaperApplication();
        boolean serverRefresh;
        // An empty list always asks for a refresh and keeps the previous address maps, which are
        // null if never built; ServerListImportCallback checks for null.
        if (servers.size() == 0) {
            serverRefresh = true;
        } else {
            serversByInternalAddress = new HashMap<String, ServerInfo>();
            serversByExternalAddress = new HashMap<String, ServerInfo>();
            for (ServerInfo server: servers) {
                // Servers with a positive size whose lastSeen has no cached title are queued with
                // their stored libraryName value.
                if (server.size > 0 && !app.hasCachedTitle(server.lastSeen)) {
                    serverPasswords.put(server, server.libraryName);
                }
                String external = server.path;
                if (external != null && external.length() != 0) {
                    // The external key joins path and dbVersion with '|'; for example, path media
                    // with dbVersion 7 gives media|7. The import callback builds the same key to
                    // find a match.
                    serversByExternalAddress.put(Strings.format("%s|%d", external, server.dbVersion), server);
                }
                String internal = server.host;
                if (internal != null && internal.length() != 0) {
                    // The internal key joins serverId, host and port; for example, id abc, host h1
                    // and port 3689 give abc|h1|3689.
                    serversByInternalAddress.put(Strings.format("%s|%s|%d", server.serverId, internal, server.port), server);
                }
            }
            // Password refresh is skipped for an NFC launch, which leaves that flow to the beam
            // import.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                serverRefresh = false;
            } else {
                serverRefresh = refreshPasswords(app, serverStore);
            }
        }

        return serverRefresh;
    }

    @Override
    protected final Runnable createRefreshTask() {
        // Returns the action built in onResume, which wraps the base-class refresh task; it is
        // null before onResume builds one and after the NDEF pass clears it.
        return pendingAction;
    }
}
