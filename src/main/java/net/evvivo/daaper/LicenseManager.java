/*
 * Decides whether the current account owns the product license and publishes the answer as
 * "productOwned" in the shared store. checkAccess first reads a cached signed authorization file,
 * or fetches one with a "query" request. The purchase type read from it either settles the answer
 * or starts an IabHelper setup that InventoryChecker handles. verifyPurchase asks the server to
 * confirm a purchase and rewrites the cached file. The running flag and the iabHelper field allow
 * one billing session at a time, and dispose releases the helper and clears the flag.
 */
package net.evvivo.daaper;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.auth.AuthorizationTask;
import net.evvivo.daaper.auth.ToastErrorListener;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.FileCache;
import net.evvivo.lib.android.crypto.Base64KeyHolder;
import net.evvivo.lib.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LicenseManager {

    private final AppServices store;
    final Activity activity;
    private Set<String> testerAccounts;
    /**
     * Set when an IabHelper session starts and cleared only by dispose; starting again while it is
     * set throws IllegalStateException.
     */
    boolean running;
    boolean debugMode;
    static final String TAG = LicenseManager.class.getSimpleName();
    IabHelper iabHelper;
    /**
     * Last ownership result from an inventory query or a purchase verification; VerifiedLogger
     * reads it once verification ends.
     */
    boolean owned;

    /**
     * testerAccounts holds values compared against Strings.md5Name of the account in checkAccess.
     */
    LicenseManager(Activity activity, AppServices store) {
        super();
        this.activity = activity;
        this.store = store;
        this.testerAccounts = new HashSet<String>();
        if (debugMode) {
            testerAccounts.add("6F4989CB50BEB8376E66DF1D3F852B10");
            testerAccounts.add("4542B0C4E094DC8E96A768FB4C96E05B");
        }
    }

    /**
     * Sends a "purchase" request for the given account key. On success the signed response is
     * cached as the authorization file, and the product counts as owned when its type is 3.
     * dispose runs after onDone, and also when the write fails, in which case onDone is skipped.
     */
    final void verifyPurchase(String account, DaaperApplication application, Runnable onDone) {
        new AuthorizationTask(application, application.httpContext,
                new ToastErrorListener(activity) {
                    @Override
                    public final void onStart() {
                    }

                    @Override
                    public final void onSuccess(JSONObject response) {
                        try {
                            File dir = getAuthDir(activity);
                            File file = new File(dir, "authorization");
                            FileCache.writeJson(file, response);
                            int purchaseType = parsePurchaseType(response);
                            owned = (purchaseType == 3);
                            setProductOwned(owned);
                            if (onDone != null) {
                                onDone.run();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        dispose();
                    }

                    @Override
                    public final void onError(int errorCode) {
                        super.onError(errorCode);
                        dispose();
                        setProductOwned(false);
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                }, account, application.getBestAlgorithm(), "purchase")
                .execute((Void) null);
    }

    /**
     * Unbinds the billing service only when it is still bound and the helper is not yet disposed,
     * then clears the helper's references. With no helper it only clears running.
     */
    final void dispose() {
        if (iabHelper != null) {
            IabHelper helper = iabHelper;
            helper.setupDone = false;
            if (helper.serviceConnection != null && helper.context != null && !helper.disposed && helper.service != null) {
                helper.context.unbindService(helper.serviceConnection);
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
        }
        iabHelper = null;
        running = false;
    }

    static String getPublicKey() {
        return base64Key;
    }


    private static final String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Checks the signature with the newest key, the entry with the largest Long key in
     * "keys/authorizationKeys", then reads the type from two characters of the authorization
     * string. Example: characters 34 and 35 being "03" parse to 3. A failed signature or a missing
     * JSON field yields 2. Other exceptions are not caught: an empty key map makes lastKey throw,
     * and a short string or non-digits throw too.
     */
    int parsePurchaseType(JSONObject response) {
        int purchaseType;
        try {
            String authorization = response.getString("authorization");
            String algorithm = response.getString("algorithm");
            String signature = response.getString("signature");
            SortedMap<Long, PublicKey> keys = DialogUtils.loadPublicKeys(activity, "keys/authorizationKeys");
            PublicKey key = keys.get(keys.lastKey());
            Base64KeyHolder keyHolder = new Base64KeyHolder(key, algorithm, authorization, signature);
            keyHolder.verify();
            if (!keyHolder.verified) {
                return 2;
            }

            String id = authorization.substring(34, 36);
            purchaseType = Integer.valueOf(id);
            Strings.format("purchaseTypeString %s purchaseType %d", id, purchaseType);
        } catch (JSONException e) {
            e.printStackTrace();
            purchaseType = 2;
        }
        return purchaseType;
    }

    /**
     * Deleting the cached file makes the next checkAccess query the server again.
     */
    public static void clearAuthorization(Context context) {
        File file = getAuthFile(context);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static File getAuthFile(Context context) {
        File file;
        try {
            File dir = getAuthDir(context);
            file = new File(dir, "authorization");
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Private app directory named "auth"; mode 0 is MODE_PRIVATE.
     */
    static File getAuthDir(Context activity) throws IOException {
        return activity.getDir("auth", 0);
    }

    /**
     * nonce marks a retry after a failed fetch, so the query runs at most once per chain of calls.
     * Example: with no file and nonce false, a "query" request starts. On success the file is
     * written and checkAccess recurses and now reads it. On error or a failed write it recurses
     * with nonce true and settles on type 2, not owned.
     */
    final void checkAccess(final Runnable onDone, final String account, boolean nonce) {
        if (account == null || account.length() == 0) {
            throw new IllegalArgumentException("userAccount cannot be empty");
        }

        final String accountKey = Strings.md5Name(account, null);
        int purchaseType;

        File file = getAuthFile(activity);
        if (file != null && file.exists()) {
            JSONObject response = FileCache.readJson(file);
            purchaseType = parsePurchaseType(response);
        } else if (nonce) {
            purchaseType = 2;
        } else {
            final DaaperApplication application = (DaaperApplication) activity.getApplication();
            new AuthorizationTask(application, application.httpContext,
                    new ToastErrorListener(activity) {
                        @Override
                        public final void onStart() {
                        }

                        @Override
                        public final void onSuccess(JSONObject response) {
                            try {
                                File dir = getAuthDir(activity);
                                File file = new File(dir, "authorization");
                                FileCache.writeJson(file, response);
                                checkAccess(onDone, account, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                                checkAccess(onDone, account, true);
                            }
                        }

                        @Override
                        public final void onError(int errorCode) {
                            super.onError(errorCode);
                            checkAccess(onDone, account, true);
                        }
                    }, accountKey, application.getBestAlgorithm(), "query")
                    .execute((Void) null);
            return;
        }

        // The tester flag is republished on every resolved check, whatever the purchase type.
        if (testerAccounts.contains(accountKey)) {
            Strings.format("%s is a product tester account", account);
            store.putBoolean("productTester", Boolean.TRUE);
        } else {
            store.putBoolean("productTester", Boolean.FALSE);
        }
        store.notifyKeep("productTester");

        // Type 4 is accepted without billing and announced with a toast, and type 2 ends not
        // owned. Any other type, 3 included, goes through an IabHelper setup, and InventoryChecker
        // receives the type as its request code.
        if (purchaseType == 4) {
            Strings.format("%s is a complementary account", account);
            setProductOwned(true);
            Toast.makeText(activity, "Congratulations! You have a complementary licence!", Toast.LENGTH_LONG).show();
            if (onDone != null) {
                onDone.run();
            }
        } else if (purchaseType == 2) {
            setProductOwned(false);
            if (onDone != null) {
                onDone.run();
            }
        } else {
            // Same guard as the purchase flow in StateChangeListener: one IabHelper session at a
            // time until dispose clears running.
            if (running) throw new IllegalStateException("already running");
            running = true;
            iabHelper = new IabHelper(activity, getPublicKey());
            iabHelper.enableDebugLogging();
            final InventoryChecker listener = new InventoryChecker(this, onDone, account, purchaseType);
            iabHelper.startSetup(listener);
        }
    }


    /**
     * Notifies "productOwned" listeners on every call, even when the value is unchanged.
     */
    final void setProductOwned(boolean value) {
        store.putBoolean("productOwned", Boolean.valueOf(value));
        store.notifyListeners("productOwned", false);
    }
}
