/*
 * Dialog fragment for adding or editing a DAAP server entry, either in a public form (external
 * host, port and password) or a private form that also takes an internal host and port. Its
 * ServerState is the shared working copy: onCreate restores it from AppServices or the saved
 * bundle, or builds a new entry; createDialog fills the widgets from it and attaches Field
 * validators. validateServer runs FormValidator on a BackgroundTask. Its result callback then
 * updates or adds the entry and publishes the state under serverKey. The static setters are how
 * the binders write into the entry.
 */
package net.evvivo.daaper.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;

import net.evvivo.daaper.R;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.BackgroundTask;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.validation.BasicField;
import net.evvivo.lib.android.validation.Field;
import net.evvivo.lib.android.validation.FieldHighlighter;
import net.evvivo.lib.android.validation.Fields;
import net.evvivo.lib.android.validation.LocalAddressRule;
import net.evvivo.lib.android.validation.StringParser;
import net.evvivo.lib.config.Setting;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.lib.util.DialogUtils.EventBuilder;
import net.evvivo.network.client.http.IpAddressRequest;
import net.evvivo.task.DialogController;
import net.evvivo.task.EventTracker;

public final class ServerEntryDialogFragment extends TrackedFragment {

    /**
     * Interned token whose toString is both the AppServices key for the state and the saved-bundle
     * key; the listeners and onCreate all look the state up by this string.
     */
    @NonNull
    static final TypeToken<ServerState> serverKey = TypeInterner.intern(new TypeToken<ServerState>() {
    });

    /**
     * Run after a successful save while the state is still stored in AppServices; when null, the
     * state is stored and released at once.
     */
    @Nullable
    public Runnable successAction;

    /**
     * Run by CancelButtonListener on cancel; when null, that listener releases the stored state
     * instead.
     */
    @Nullable
    Runnable cancelAction;

    /**
     * Built in createDialog; FormValidator reads its views and decorators, so validation must not
     * start before the dialog exists.
     */
    @Nullable
    FieldHighlighter<ServerState> formBinder;
    /**
     * Working state: filled by the binders during validation and replaced by the task result;
     * serialized in onSaveInstanceState.
     */
    @Nullable
    ServerState server;
    @Nullable
    @SuppressWarnings("rawtypes")
    DialogController<AlertDialog> progressDialog;
    /**
     * Last address returned by the lookup, kept so that an unchanged fetched address is not saved
     * as the user's own.
     */
    private String lastExtAddress;

    /**
     * Chosen in onCreate; picks the layout, which fields exist and which of them are required.
     */
    private boolean isPublic;
    private boolean isExisting;

    public static TypeToken<ServerState> getServerKey() {
        return serverKey;
    }

// +=============================+
// |         Life Cycle          |
// |-----------------------------|

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppServices services = AppServices.getInstance();

        // A state stored in AppServices takes priority over the copy in the saved bundle.
        if (services.hasKey(serverKey.toString())) {
            this.server = services.get(serverKey.toString(), serverKey);

        } else if (savedInstanceState != null) {
            final ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are skipped, so extra keys in a saved copy do not fail the
            // read; on an IOException server stays null and a fresh entry is built below.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            try {
                this.server = mapper.readValue(savedInstanceState.getString(serverKey.toString()), ServerState.class);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (this.server != null) {
            // An empty or null host means a public server, e.g. an entry with host "" opens the
            // public layout.
            isPublic = this.server.entry.host == null || this.server.entry.host.length() == 0;

        } else {
            if (services.hasKey("publicServer")) {
                // With no state, the stored "publicServer" flag picks the form; if that key is
                // absent, isPublic stays false.
                isPublic = services.get("publicServer", services.booleanType).booleanValue();
            }
            // lastSeen of -1 marks the entry as new, so a successful validation adds it rather
            // than updating it. Its home network is the current one.
            final ServerInfo entry = ServerInfo.builder()
                    .setHost("")
                    .setLastSeen(-1L)
                    .setServerId(getApp().getConnectivityStatus(services).bssid)
                    .setPath(isPublic ? "" : getSavedAddress())
                    .server;
            // This constructor leaves serverIndex 0 and isNew false, so createDialog skips its
            // prefill branch and only sets focus.
            this.server = new ServerState((byte) 0);
            this.server.entry = entry;
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Written as JSON under the token key for onCreate to read back; on a serialization
            // failure the key is left out.
            outState.putString(serverKey.toString(), mapper.writeValueAsString(server));

        } catch (final JsonProcessingException e) {
            e.printStackTrace();
        }
    }

   @Override
   public final void onDestroy() {
       super.onDestroy();
   }

// +=============================+
// |        Server Actions       |
// |-----------------------------|

    final void validateServer(@NonNull final AlertDialog dialog, final boolean executed) {
        // The progress dialog is made once and reused, and it must exist before
        // ValidationPredicate calls it.
        if (progressDialog == null) {
            progressDialog = DialogUtils.lazyProgressDialog(getActivity(), "Server Validation");
        }

        // The task name also names the lock that DialogShowListener checks when the dialog is
        // shown again.
        final BackgroundTask<Void, Void, ServerState> validateServer =
        new BackgroundTask<>("validateDaapServer", this, AppServices.getInstance());
        validateServer.retainOnDestroy = true;
        validateServer.cancelCallback = new ValidationPredicate(this);
        validateServer.worker = new FormValidator(this);
        validateServer.setResultCallback(new EventTracker.ConsumableListener<ServerState>() {
                    @Override
                    public final boolean consume(final ServerState server) {
                        ServerEntryDialogFragment.this.server = server;
                        boolean success = false;

                        // enabled true means FormValidator stopped on an error, so its message is
                        // shown and the dialog stays open for correction.
                        if (ServerEntryDialogFragment.this.server.enabled) {
                            Toast.makeText(getActivity(), ServerEntryDialogFragment.this.server.value, Toast.LENGTH_LONG).show();

                        } else {
                            final ServerInfo entry = ServerEntryDialogFragment.this.server.entry;
                            final String savedAddress = getSavedAddress();
                            final String extHostValue = entry.path;
                            // A private entry's external address is remembered in preferences only
                            // if it differs from both the saved one and the one just fetched;
                            // keeping a fetched address writes nothing.
                            if (!isPublic && extHostValue != null && extHostValue.length() != 0) {
                                if (!extHostValue.equals(savedAddress) && !extHostValue.equals(lastExtAddress)) {
                                    final SharedPreferences prefs = getActivity().getSharedPreferences("extAddress", Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("extAddress", extHostValue);
                                    edit.commit();
                                }
                            }

                            final String displayName = entry.displayName;
                            // An entry without a name is labelled with its host and port joined by
                            // a colon.
                            if (displayName == null || displayName.length() == 0) {
                                entry.setDisplayName(Strings.format("%s:%d", entry.host, entry.port));
                            }

                            // A lastSeen of 0 or more marks an existing entry, which is updated;
                            // -1, set for new entries in onCreate, makes it an add.
                            if (entry.lastSeen >= 0) {
                                getApp().dataModel.updateServer(entry);
                                success = true;

                            } else {
                                // Type 2 is passed for a public server and 3 for a private one;
                                // when addServer returns false, an existing-server message is
                                // shown and the dialog is still dismissed, with nothing published.
                                final int type = isPublic ? 2 : 3;
                                if (getApp().dataModel.addServer(entry, type)) {
                                    success = true;
                                } else {
                                    Toast.makeText(getActivity(), "server already exists", Toast.LENGTH_SHORT).show();
                                }
                            }

                            if (success) {
                                if (!isExisting) {
                                    new EventBuilder("server_add").log();
                                }

                                final String key = serverKey.toString();
                                final AppServices services = AppServices.getInstance();
                                // With a successAction the state stays in AppServices for that
                                // action to read; otherwise it is stored and handed to its
                                // listeners right away.
                                if (ServerEntryDialogFragment.this.successAction != null) {
                                    storeServer(services, key);
                                    ServerEntryDialogFragment.this.successAction.run();

                                } else {
                                    storeServer(services, key);
                                    ServerEntryDialogFragment.removeServer(services, key);
                                }
                            }
                            dialog.dismiss();
                        }
                        return true;
                    }
                }, serverKey);

        // True when DialogShowListener resumes a held lock, false when the OK button is clicked.
        validateServer.executed = executed;
        validateServer.execute((Void) null);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final Dialog createDialog() {
        final FragmentActivity activity = getActivity();
        // Before Honeycomb the dialog context is wrapped in the black theme; newer API levels use
        // the activity as it is.
        final Context dialogContext = !AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB) ? new ContextThemeWrapper(activity, android.R.style.Theme_Black) : activity;
        final int layout = isPublic ?
                R.layout.daapserver_entry_public_layout
                : R.layout.daapserver_entry_layout;
        final View daapEntryLayout = View.inflate(dialogContext, layout, null);
        final ServerInfo entry = server.entry;
        final String host = entry.host;

        final TextView extHostLabel = (TextView) daapEntryLayout.findViewById(R.id.extHostLabel);
        final EditText extHost = (EditText) daapEntryLayout.findViewById(R.id.extHost);
        final ImageButton extHostRefresh = (ImageButton) daapEntryLayout.findViewById(R.id.extHostRefreshImageButton);

        final TextView extPortLabel = (TextView) daapEntryLayout.findViewById(R.id.extPortLabel);
        final EditText extPort = (EditText) daapEntryLayout.findViewById(R.id.extPort);

        final TextView passwordLabel = (TextView) daapEntryLayout.findViewById(R.id.passwordLabel);
        final EditText passwordInput = (EditText) daapEntryLayout.findViewById(R.id.password);

        final ProgressBar extHostProgressBar = (ProgressBar) daapEntryLayout.findViewById(R.id.extHostProgressBar);

        // The internal host and port widgets exist only in the private layout; in the public one
        // they stay null, and every later use is guarded by isPublic.
        final TextView intHostLabel;
        final EditText intHost;
        final TextView intPortLabel;
        final EditText intPort;
        if (!isPublic) {
            intHostLabel = (TextView) daapEntryLayout.findViewById(R.id.intHostLabel);
            intHost = (EditText) daapEntryLayout.findViewById(R.id.intHost);
            intPortLabel = (TextView) daapEntryLayout.findViewById(R.id.intPortLabel);
            intPort = (EditText) daapEntryLayout.findViewById(R.id.intPort);

        } else {
            intHostLabel = null;
            intHost = null;
            intPortLabel = null;
            intPort = null;
        }

        // Widgets are filled from the entry only when isNew is true or serverIndex is negative;
        // otherwise the first host field of the form gets focus.
        if (server.isNew || server.serverIndex < 0) {
            if (!isPublic) {
                intHost.setText(host);
                if (!isExisting) {
                    intHost.setFocusable(false);
                }
                intPort.setText(String.valueOf(entry.port));
                if (!isExisting) {
                    intPort.setFocusable(false);
                }
            }
            // The external host, port and password come from entry.path, dbVersion and
            // libraryName, the same fields the setters write.
            extHost.setText(entry.path);
            extPort.setText(String.valueOf(entry.dbVersion));
            passwordInput.setText(entry.libraryName);

        } else if (!isPublic) {
            intHost.requestFocus();

        } else {
            extHost.requestFocus();
        }

        //
        // fill in the saved external address, or look it up
        //
        if (!isPublic && (entry.path == null || entry.path.length() == 0)) {
            // Runs only for a private entry with an empty external host; an empty saved value
            // starts the background lookup.
            final String savedAddress = getSavedAddress();
            if (savedAddress.length() != 0) {
                extHost.setText(savedAddress);

            } else {
                loadExternalAddress(extHost, extHostProgressBar);
            }
        }

        if (!isPublic) {
            extHostRefresh.setOnClickListener(new ClearAddressClickListener(this, extHost, extHostProgressBar));
        }

        final Field intHostField;
        final Field intPortField;
        final Field extHostField;
        final Field extPortField;
        if (!isPublic) {
            // In the private form the internal address and port are required, the address must
            // also pass LocalAddressRule, and the external pair is optional.
            intHostField = Fields.inetAddressField()
                    .required(true)
                    .fieldName(intHostLabel.getText().toString())
                    .addRule(new LocalAddressRule())
                    .bind(InternalHostSetter.INSTANCE)
                    .build();
            intPortField = Fields.longField()
                    .required(true)
                    .fieldName(intPortLabel.getText().toString())
                    .bind(InternalPortSetter.INSTANCE)
                    .build();

            extHostField = Fields.inetAddressField()
                    .fieldName(extHostLabel.getText().toString())
                    .bind(ExtHostSetter.INSTANCE)
                    .build();

            extPortField = Fields.longField()
                    .fieldName(extPortLabel.getText().toString())
                    .bind(ExtPortSetter.INSTANCE)
                    .build();

        } else {
            intHostField = null;
            intPortField = null;

            // The public form has no internal pair, so its external host and port are required
            // instead.
            extHostField = Fields.inetAddressField()
                    .required(true)
                    .fieldName(extHostLabel.getText().toString())
                    .bind(PublicExtHostSetter.INSTANCE)
                    .build();

            extPortField = Fields.longField()
                    .required(true)
                    .fieldName(extPortLabel.getText().toString())
                    .bind(PublicExtPortSetter.INSTANCE)
                    .build();
        }

        // The password is optional plain text, parsed as a string.
        final Field passwordField = new BasicField.Builder<>()
                .parser(new StringParser())
                .fieldName(passwordLabel.getText().toString())
                .bind(PasswordSetter.INSTANCE)
                .build();

        // Each add pairs a label, an input and its Field; FormValidator gets the field for each
        // input from the label decorator registered here.
        if (isPublic) {
            formBinder = new FieldHighlighter<ServerState>()
            .add(extHostLabel, extHost, extHostField)
            .add(extPortLabel, extPort, extPortField)
            .add(passwordLabel, passwordInput, passwordField);

        } else {
            formBinder = new FieldHighlighter<ServerState>()
            .add(intHostLabel, intHost, intHostField)
            .add(intPortLabel, intPort, intPortField)
            .add(extHostLabel, extHost, extHostField)
            .add(extPortLabel, extPort, extPortField)
            .add(passwordLabel, passwordInput, passwordField);
        }

        // OK gets a null listener here, and DialogShowListener replaces its click handling once
        // the button exists.
        final AlertDialog.Builder builder = DialogUtils.createDialogBuilder(dialogContext)
                .setTitle(server.isNew ? "Modify Server" : "Add Server")
                .setPositiveButton(android.R.string.ok, null) //
                .setNegativeButton(R.string.cancel, new CancelButtonListener(this));

        builder.setView(daapEntryLayout);
        final AlertDialog dialog = builder.create();

        // The OK button can be fetched only after the dialog is shown, so its listener is attached
        // in the show listener.
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        return dialog;
    }

    final void loadExternalAddress(@NonNull final EditText addressInput, @NonNull final ProgressBar progressBar) {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        // The lookup runs off the UI thread; onPostExecute runs back on it, so the widget updates
        // are made there.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected final String doInBackground(final Void[] params) {
                final IpAddressRequest req = new IpAddressRequest();
                return (String) req.execute();
            }

            @Override
            protected final void onPostExecute(final String address) {
                // The result is recorded even when empty, but the field is overwritten only by a
                // non-empty address, and the bar is hidden in every case.
                lastExtAddress = address;
                if (!(address == null || address.length() == 0)) {
                    addressInput.setText(address);
                }
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            };
        }.execute((Void) null);
    }

// +=============================+
// |           Helpers           |
// |-----------------------------|

    private void storeServer(@NonNull final AppServices services, @NonNull final String key) {
        // Puts the current state under key so that listeners or successAction can read it.
        services.put(key, serverKey, this.server);
    }

    static void removeServer(@NonNull final AppServices services, @NonNull final String key) {
        // Hands the ServerState stored under key to its listeners, which remove it from
        // AppServices.
        services.notifyKeep(key);
    }

    @NonNull
    private String getSavedAddress() {
        // Returns "" when no address has been saved, which callers test for.
        final SharedPreferences prefs = getActivity().getSharedPreferences("extAddress", Context.MODE_PRIVATE);
        return prefs.getString("extAddress", "");
    }

    static final void setInternalHost(@NonNull final ServerState v, @NonNull final InetAddress addr) {
        // Stores the address in its numeric text form.
        v.entry.host = addr.getHostAddress();
    }

    static final void setInternalPort(final @NonNull ServerState v, final @NonNull Long port) {
        // intValue keeps the low 32 bits, so a port of 4294967297 would become 1.
        v.entry.port = port.intValue();
    }

    /**
     * Writes the host into entry.path, the same field setPublicHost writes.
     */
    static final void setExtHost(@NonNull final ServerState v, @NonNull final String host) {
        v.entry.path = host;
    }

    static final void setExtPort(@NonNull final ServerState v, @NonNull final Long port) {
        // The external port lands in dbVersion, which createDialog reads back into the port field.
        v.entry.dbVersion = port.intValue();
    }

    static final void setPublicHost(@NonNull final ServerState v, @NonNull final String host) {
        // Same target as setExtHost, so the public and private forms share entry.path for the
        // external host.
        v.entry.path = host;
    }

    static final void setPublicPort(@NonNull final ServerState v, @NonNull final Long port) {
        v.entry.dbVersion = port.intValue();
    }

    static final void setPassword(@NonNull final ServerState v, @NonNull final String password) {
        // The password lands in libraryName, which is read back into the password field on
        // prefill.
        v.entry.libraryName = password;
    }

    /**
     * Mutable working state passed between the dialog, the validation task and AppServices; its
     * public no-argument constructor and public fields let Jackson rebuild it from the saved JSON.
     */
    public static class ServerState extends Setting {
        public int serverIndex;
        public boolean isNew;
        @Nullable
        public ServerInfo entry;

        public ServerState() {
        }

        /**
         * The byte argument only sets this constructor apart; the state starts with no entry,
         * index 0 and isNew false.
         */
        ServerState(final byte ignore) {
            this(null, 0, false);
        }

        public ServerState(@Nullable final ServerInfo entry, final int serverIndex, final boolean isNew) {
            this.serverIndex = serverIndex;
            this.isNew = isNew;
            // entry is taken from entry.copy(); a null argument or a CloneNotSupportedException
            // leaves it null.
            if (entry != null) {
                try {
                    this.entry = entry.copy();
                } catch (final CloneNotSupportedException impossible) {
                    impossible.printStackTrace();
                }
            }
        }
    }
}
