/*
 * Dialog that checks and changes a port mapping through a local utility reached with UpnpRequest,
 * then tests with PortCheckRequest whether the external port can be reached. onCreate reads ports
 * and hosts from the arguments. createDialog inflates the layout, wires the add and remove buttons
 * and starts a query. runOperation starts an AsyncTask that sends a ping, then the requested
 * operation, then an access check, but only when a mapping exists and the operation is not unmap.
 * Each step's JSON is published to onProgressUpdate, which ticks the three check boxes and shows
 * or hides buttons and progress views.
 */
package net.evvivo.daaper.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.evvivo.daaper.R;
import net.evvivo.daaper.auth.PortCheckRequest;
import net.evvivo.daaper.auth.UpnpRequest;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortMapperDialogFragment extends TrackedFragment {

    /**
     * External port and host are used for the reachability check. Internal port and host go into
     * each UpnpRequest and are used to match entries in results.
     */
    private int extPort;
    private int intPort;
    private String extHost;
    private String intHost;
    /**
     * Inflated in createDialog. Every view lookup goes through it, so resetViews and runOperation
     * must not be called before createDialog.
     */
    private View dialogView;
    /**
     * The shown dialog; onProgressUpdate checks isShowing so that updates after a dismissal leave
     * the views alone.
     */
    private Dialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set: a missing int reads as 0 and a missing string as null.
        Bundle b = getArguments();
        extPort = b.getInt("extPort");
        intPort = b.getInt("intPort");
        extHost = b.getString("extHost");
        intHost = b.getString("intHost");
    }

    @Override
    protected final Dialog createDialog() {
        ContextWrapper context = getActivity();
        // Below Honeycomb, the layout and dialog use a ContextThemeWrapper with the dark platform
        // theme.
        if (!AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            context = new ContextThemeWrapper(context, android.R.style.Theme_Black);
        }
        dialogView = View.inflate(context, R.layout.portmapper_layout, null);
        ((Button) dialogView.findViewById(R.id.addButton)).setOnClickListener(new AddPortMappingClickListener(this));
        ((Button) dialogView.findViewById(R.id.removeButton)).setOnClickListener(new RemovePortMappingClickListener(this));
        // Only a Close button is added, and it has no listener; adding and removing go through the
        // layout's own buttons.
        AlertDialog.Builder b = DialogUtils
                .createDialogBuilder(context)
                .setTitle("Internet Access")
                .setNegativeButton(R.string.close, null);
        b.setView(dialogView);
        // The query starts before dialog is assigned. Progress updates are posted to the main
        // thread, so they only run after createDialog has returned and dialog is set.
        runOperation(queryOp);
        dialog = b.show();
        return dialog;
    }

    /**
     * The add and remove listeners call this before runOperation. It shows progress, hides both
     * action buttons and clears all three checks, so no results from the previous run remain.
     */
    final void resetViews() {
        showView(R.id.progressLayout);
        showView(R.id.progressBar);
        hideView(R.id.addButton);
        hideView(R.id.removeButton);
        resetCheckBox(R.id.checkBox0);
        resetCheckBox(R.id.checkBox1);
        resetCheckBox(R.id.checkBox2);
    }

    /**
     * Restores the unchecked colour bluegreen_3; a check that passes is switched to bluegreen_4 in
     * onProgressUpdate.
     */
    private void resetCheckBox(int id) {
        CheckBox checkBox = (CheckBox) dialogView.findViewById(id);
        checkBox.setChecked(false);
        checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.bluegreen_3));
    }

    /**
     * operation is the request sent after a successful ping (query, map or unmap);
     * onProgressUpdate also uses it to pick the progress message. Each call starts a new task.
     */
    final void runOperation(final String operation) {
        new AsyncTask<Void, JSONObject, JSONObject>() {
            // Runs on the main thread inside execute, before any background work, so the first
            // message appears at once.
            @Override
            protected final void onPreExecute() {
                ((TextView) dialogView.findViewById(R.id.progressTextView)).setText("Checking for Internet Access Utility...");
            }

            @Override
            protected final JSONObject doInBackground(final Void[] params) {
                // Runs off the main thread; this is where all the network requests happen.
                return runChecks();
            }

            @Override
            protected final void onPostExecute(JSONObject response) {
                if (response != null) {
                    if (response.has("errorMessage")) {
                        response.optString("errorMessage");
                    } else if (response.has("results")) {
                        try {
                            final JSONArray mappings = response.getJSONArray("results");
                            for (int i = 0; i < mappings.length(); ++i) {
                                final JSONObject mapping = mappings.getJSONObject(i);
                                if (mapping.getJSONObject("public").getInt("port") == extPort
                                        && mapping.getJSONObject("private").getInt("port") == intPort
                                        && mapping.getJSONObject("private").getString("host").equals(intHost)) {
                                    // mapping of this device
                                } else {
                                    // some other mapping
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            response.toString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected final void onProgressUpdate(final JSONObject[] jsonObjects) {
                // Updates arrive on the main thread; if the dialog has been dismissed in the
                // meantime, they are dropped.
                if (dialog.isShowing()) {
                    String message = null;
                    JSONObject response = jsonObjects[0];
                    // op names the step that produced the response. status reads as 0 when absent,
                    // so only an explicit 200 counts as success.
                    String op = response.optString("op", "");
                    int status = response.optInt("status");
                    TextView progressTextView = (TextView) dialogView.findViewById(R.id.progressTextView);
                    switch (op) {
                        case "ping":
                            // A successful ping ticks the first check and shows a message chosen
                            // by operation; unmap, for example, shows "Disabling Internet
                            // Access...". An unknown operation sets null text.
                            if (status == 200) {
                                CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox0);
                                checkBox.setChecked(true);
                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.bluegreen_4));
                                switch (operation) {
                                    case "map":
                                        message = "Enabling Internet Access...";
                                        break;
                                    case "unmap":
                                        message = "Disabling Internet Access...";
                                        break;
                                    case "query":
                                        message = "Querying Internet Access...";
                                        break;
                                    default:
                                        break;
                                }
                                progressTextView.setText(message);
                            } else {
                                // A failed ping ends the run, because runChecks sends nothing
                                // more, so only the spinner is hidden here.
                                progressTextView.setText("Internet Access Utility is not found");
                                hideView(R.id.progressBar);
                            }
                            break;
                        case "query":
                        case "map":
                            if (status == 200) {
                                // portMappingExists is added by runChecks, not by the utility. An
                                // existing mapping ticks the second check, offers Remove and
                                // announces the access check that runChecks starts next.
                                if (response.optBoolean("portMappingExists")) {
                                    CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox1);
                                    checkBox.setChecked(true);
                                    checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.bluegreen_4));
                                    showView(R.id.removeButton);
                                    progressTextView.setText("Checking for Internet Access...");
                                } else {
                                    // With no mapping, Add is offered and the progress area is
                                    // hidden, since no access check follows.
                                    showView(R.id.addButton);
                                    hideView(R.id.progressLayout);
                                }
                            } else {
                                progressTextView.setText("Operation failed. code " + status);
                                // A failed map brings Add back so it can be retried; a failed
                                // query shows no button.
                                if (mapOp.equals(op)) {
                                    showView(R.id.addButton);
                                }
                                hideView(R.id.progressBar);
                            }
                            break;
                        case "unmap":
                            // A successful unmap leaves no mapping, so Add is offered; a failed
                            // unmap brings Remove back.
                            if (status == 200) {
                                showView(R.id.addButton);
                                hideView(R.id.progressLayout);
                            } else {
                                progressTextView.setText("Operation failed. code " + status);
                                showView(R.id.removeButton);
                                hideView(R.id.progressBar);
                            }
                            break;
                        case "access":
                            // Reachability needs both status 200 and visible set to true; the 500
                            // reply from an unanswered check shows the same not-accessible text.
                            if (status == 200 && response.optBoolean("visible")) {
                                CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox2);
                                checkBox.setChecked(true);
                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.bluegreen_4));
                                hideView(R.id.progressLayout);
                            } else {
                                progressTextView.setText("Not Accessible from Internet.");
                                hideView(R.id.progressBar);
                            }
                            break;
                    }
                    try {
                        jsonObjects[0].toString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // True when some entry in results has public port extPort, private port intPort and
            // private host intHost. For example, with 8080 and 3689, an entry whose ports match
            // but whose host differs does not count. A missing array or a malformed entry is
            // caught and gives false.
            private boolean containsMapping(final JSONObject response) {
                boolean contains = false;
                try {
                    final JSONArray mappings = response.getJSONArray("results");
                    for (int i = 0; i < mappings.length(); ++i) {
                        final JSONObject mapping = mappings.getJSONObject(i);
                        if (mapping.getJSONObject("public").getInt("port") == extPort
                                && mapping.getJSONObject("private").getInt("port") == intPort
                                && mapping.getJSONObject("private").getString("host").equals(intHost)) {
                            contains = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return contains;
            }

            // Ping is always sent and published. Only on status 200 does it send operation, add
            // portMappingExists to a 200 reply and publish it. Then, if a mapping exists, the
            // operation is not unmap and the status is 200, it publishes an access check. It
            // returns the last response.
            private JSONObject runChecks() {
                boolean containsMapping = false;
                JSONObject response = sendRequest(pingOp);
                publishProgress(response);
                if (response != null && response.optInt("status", 0) == 200) {
                    response = sendRequest(operation);
                    try {
                        if (response.optInt("status", 0) == 200) {
                            containsMapping = containsMapping(response);
                            response.put("portMappingExists", containsMapping);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    publishProgress(response);
                    // For example, map answered with 200 and a matching entry leads to a third
                    // published response whose op is access.
                    if (containsMapping && !unmapOp.equals(operation) && response.optInt("status", 0) == 200) {
                        response = checkAccess();
                        publishProgress(response);
                    }
                }
                return response;
            }

            private JSONObject checkAccess() {
                JSONObject response = null;
                // execute yields a Boolean or null; null is turned into a status 500 response that
                // still carries op access, so onProgressUpdate routes it correctly.
                Boolean visible = (Boolean) new PortCheckRequest(extPort, extHost).execute();
                try {
                    response = visible != null
                            ? new JSONObject().put("status", 200).put("visible", visible).put("op", accessOp)
                            : new JSONObject().put("status", 500).put("op", accessOp).put("errorMessage", "server not responding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return response;
            }

            private JSONObject sendRequest(final String op) {
                // A null result becomes a status 500 object with the same op, so onProgressUpdate
                // can still route it to the right case.
                JSONObject response = (JSONObject) new UpnpRequest(op, extPort, intHost, intPort).execute();
                if (response == null) {
                    try {
                        response = new JSONObject().put("status", 500).put("op", op)
                                .put("errorMessage", "server not responding");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }
        }.execute((Void)null);
    }

    /**
     * GONE also removes the view from layout, so hidden buttons take up no space.
     */
    private void hideView(int id) {
        dialogView.findViewById(id).setVisibility(View.GONE);
    }

    private void showView(int id) {
        dialogView.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Operation names sent to the utility and compared with each response's op field. They must
     * match the string cases in onProgressUpdate and the literals passed by the add and remove
     * listeners.
     */
    private final String pingOp = "ping";
    private final String queryOp = "query";
    private final String mapOp = "map";
    private final String unmapOp = "unmap";
    private final String accessOp = "access";
}
