/*
 * Ties an activity to the app-wide AppServices store and handles Google account selection and
 * barcode results. Both cache hooks return the same singleton, so every helper reads and writes
 * one shared store. start and stop set its "daaperState" entry and notify listeners. pickAccount
 * either launches the Play services account chooser or reads the first Google account directly;
 * the chooser's answer comes back through handleActivityResult under request code 1000. The chosen
 * name is saved to private preferences and passed once to the pending callback.
 */
package net.evvivo.daaper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;

import net.evvivo.android.activity.CacheProvider;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.task.EventTracker;

public final class AccountHelper extends CacheProvider
{
    /**
     * Interned once in the static block so every put and lookup of "daaperStateContext" uses the
     * identical token instance.
     */
    private static final TypeToken<Context> contextKey;
    final Context context;
    private final String account;
    private AccountCallback accountCallback;
    /**
     * Package-visible and cleared after one delivery in handleActivityResult, so it has to be set
     * again before each scan result with code 1001.
     */
    BarcodeCallback barcodeCallback;

    static
    {
        contextKey = TypeInterner.intern(new TypeToken<Context>() {});
    }

    /**
     * Both cache hooks return the process-wide AppServices singleton rather than building a new
     * store, so helpers keep no store of their own.
     */
    @Override
    public final EventTracker createCache()
    {
        return AppServices.getInstance();
    }

    @Override
    public final EventTracker getCache()
    {
        return AppServices.getInstance();
    }

    /**
     * Each new helper resets the shared "daaperState" to 0 without notifying listeners; only start
     * and stop notify.
     */
    public AccountHelper(Context context, String account)
    {
        super();
        this.context = context;
        AppServices.getInstance().putInteger("daaperState", Integer.valueOf(0));
        this.account = account;
    }

    protected static AppServices getModelStore()
    {
        return AppServices.getInstance();
    }

    public static AppServices getModel()
    {
        return getModelStore();
    }

    public final DaaperApplication getDaaperApplication()
    {
        return (DaaperApplication) context.getApplicationContext();
    }

    /**
     * Called from SessionActivity.onResume. It marks state 1 and stores the context under the
     * interned key before notifying, so listeners see both values already set.
     */
    public static void start(Context context)
    {
        AppServices store = getModel();
        store.putInteger("daaperState", Integer.valueOf(1));
        store.put("daaperStateContext", contextKey, context);
        store.notifyListeners("daaperState", false);
    }

    /**
     * Counterpart of start, called from onPause. The stored context entry is left in place.
     */
    public static void stop()
    {
        AppServices store = getModel();
        store.putInteger("daaperState", Integer.valueOf(0));
        store.notifyListeners("daaperState", false);
    }

    public static TypeToken<Context> getContextKey()
    {
        return contextKey;
    }

    /**
     * Does nothing unless the context is an Activity. The callback is kept for the chooser path
     * and called directly on the fallback path.
     */
    final void pickAccount(AccountCallback callback)
    {
        if (context instanceof Activity)
        {
            accountCallback = callback;
            // With Play services the account chooser is started, and its result arrives later in
            // handleActivityResult under request code 1000.
            if (((DaaperApplication) context.getApplicationContext()).playServicesAvailable)
            {
                String[] accountTypes = AppUtils.arrayOf(new String[]{"com.google"});
                Intent intent = new Intent();
                Preconditions.checkArgument(true, "We only support hostedDomain filter for account chip styled account picker");
                // Only "com.google" accounts are offered and the chooser's prompt text is
                // overridden; the other extras are left empty or off.
                intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
                intent.setPackage("com.google.android.gms");
                intent.putExtra("allowableAccounts", (Serializable) null);
                intent.putExtra("allowableAccountTypes", accountTypes);
                intent.putExtra("addAccountOptions", (Bundle) null);
                intent.putExtra("selectedAccount", (Parcelable) null);
                intent.putExtra("alwaysPromptForAccount", false);
                intent.putExtra("descriptionTextOverride", "Choose account to be verified");
                intent.putExtra("authTokenType", (String) null);
                intent.putExtra("addAccountRequiredFeatures", (String[]) null);
                intent.putExtra("setGmsCoreAccount", false);
                intent.putExtra("overrideTheme", 0);
                intent.putExtra("overrideCustomTheme", 0);
                intent.putExtra("hostedDomainFilter", (String) null);
                ((Activity) context).startActivityForResult(intent, 1000);
            } else
            {
                // Without Play services the first "com.google" account is taken; a result of 0
                // from checkSelfPermission means granted. If the permission is missing nothing
                // happens and the callback is never called.
                AccountManager manager = AccountManager.get(context);
                if (context.checkSelfPermission("android.permission.GET_ACCOUNTS") == 0)
                {
                    Account[] accountsByType = manager.getAccountsByType("com.google");
                    String name;
                    if (accountsByType.length > 0)
                    {
                        name = accountsByType[0].name;
                        storeAccount(name);
                    } else
                    {
                        // When no account exists the callback still runs, with null, and nothing
                        // is stored.
                        name = null;
                    }
                    if (callback != null)
                    {
                        callback.onAccount(name);
                    }
                }
            }
        }
    }

    /**
     * Returns true for request codes 1000 and 1001 even when nothing was delivered, and false for
     * any other code so the caller can route it elsewhere.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Strings.format("onActivityResult %d", requestCode);
        switch (requestCode)
        {
            case 1000:
                // -1 is Activity.RESULT_OK, and the callback then fires once and is cleared. On
                // cancel (0) only a toast appears and the callback stays set for another pick.
                if (resultCode == -1)
                {
                    String str = intent.getStringExtra("authAccount");
                    storeAccount(str);
                    if (accountCallback != null)
                    {
                        accountCallback.onAccount(str);
                        accountCallback = null;
                    }
                } else if (resultCode == 0)
                {
                    Toast.makeText(context, "Must pick an account", 0).show();
                }
                break;
            case 1001:
                // For code 1001 the scan is read only when the result code is 0 and data is
                // present; the barcode's displayValue goes to the one-shot callback.
                if (resultCode == 0 && intent != null)
                {
                    Barcode barcode = (Barcode) intent.getParcelableExtra("Barcode");
                    if (barcode != null && barcodeCallback != null)
                    {
                        barcodeCallback.onBarcode(barcode.displayValue);
                        barcodeCallback = null;
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Writes to private preferences with apply, which saves in the background; a null account
     * removes the "userAccount" key.
     */
    private void storeAccount(String account)
    {
        Strings.format("storing account %s", account);
        SharedPreferences.Editor edit = context.getSharedPreferences("userAccountPreference", 0).edit();
        edit.putString("userAccount", account);
        edit.apply();
    }

    /**
     * One-shot receiver of a scanned barcode's display text.
     */
    interface BarcodeCallback
    {
        void onBarcode(String barcode);
    }

    /**
     * Receives the picked account name, or null when the fallback finds no Google account.
     */
    interface AccountCallback
    {
        void onAccount(String account);
    }
}
