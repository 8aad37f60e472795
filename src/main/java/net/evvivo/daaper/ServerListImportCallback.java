/*
 * Receives the result of the unwrap request for a beamed server list and imports its servers into
 * the activity and the server store. onStart shows a wait dialog that both onSuccess and onError
 * dismiss, so onStart has to run first. onSuccess decrypts the activity's stored cipherText with
 * the unwrapped AES key and enforces a two-server limit for unlicensed users. It then merges each
 * received server with any matching existing one and encrypts its password with the given public
 * key. JSON or cipher failures go to onError, which shows a toast and refreshes the list.
 */
package net.evvivo.daaper;

import android.app.AlertDialog;
import android.util.Base64;
import android.widget.Toast;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.evvivo.daaper.auth.ResultCallback;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerListImportCallback extends ResultCallback {
    final NFCDaapServerListActivity activity;
    final DaaperApplication application;
    /**
     * Public key that initializes the RSA cipher used to encrypt each received password before it
     * is stored.
     */
    final PublicKey key;
    /**
     * Assigned only in onStart.
     */
    private AlertDialog progressDialog;

    ServerListImportCallback(NFCDaapServerListActivity activity, DaaperApplication application, PublicKey key) {
        this.activity = activity;
        this.application = application;
        this.key = key;
    }
            /**
             * The final refresh and the confirmation dialog are reached only when nothing was
             * caught; the early returns for zero servers or the server limit skip the dialog.
             */
            @Override
            public final void onSuccess(final JSONObject response) {
                try {
                    // decryptedSecret0 holds the Base64 AES key. decryptServerList throws
                    // IllegalStateException on any failure, and the catch below turns that into
                    // onError(0).
                    JSONObject jsonObject = decryptServerList(response.getString("decryptedSecret0"));
                    String tag = activity.simpleName;
                    new StringBuilder("received jsonObject").append(jsonObject.toString());
                    int serverCount = jsonObject.getInt("serverCount");
                    // The sender's absolute expiry; it is later stored as each server's size and
                    // passed to encryptSecret with each password.
                    long expiration = jsonObject.getLong("expiration");

                    // An empty list only closes the dialog and refreshes, without the confirmation
                    // dialog.
                    if (serverCount == 0) {
                        progressDialog.dismiss();
                        activity.refreshServerList(application);
                        return;
                    } else {
                        // Received servers that are already known do not count toward the limit.
                        // For example, with 2 servers held and 2 received, of which 1 already
                        // exists, 2+2-1=3 exceeds 2 and the import is refused; if both exist, the
                        // total is 2 and the import goes ahead.
                        if (!activity.licensed && (activity.servers.size() + serverCount - countExistingServers(jsonObject, serverCount)) > 2) {
                            if (!activity.analyticsOptOut) {
                                new DialogUtils.EventBuilder("server_limit")
                                        .putParam("server_list_size", activity.servers.size())
                                        .putParam("servers_received_count", serverCount)
                                        .putParam("licensed", activity.licensed).log();
                            }
                            Toast.makeText(activity, R.string.server_limit_reached, Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            activity.refreshServerList(application);
                            return;
                        } else {
                            // One RSA cipher in encrypt mode is reused for every password in the
                            // loop.
                            Cipher rsaCipher = null;            
                            try {
                                rsaCipher = NFCDaapServerListActivity.newRsaCipher();
                                rsaCipher.init(Cipher.ENCRYPT_MODE, key);
                            } catch (final NoSuchAlgorithmException e) {
                                e.printStackTrace();
                                // Setup failures become an IllegalStateException, which the outer
                                // catch sends to onError.
                                throw new IllegalStateException("error initiating cipher");
                            } catch (final NoSuchPaddingException e) {
                                e.printStackTrace();
                                throw new IllegalStateException("error initiating cipher");
                            } catch (final InvalidKeyException e) {
                                e.printStackTrace();
                                throw new IllegalStateException("error initiating cipher");
                            }

                            if (!activity.analyticsOptOut) {
                                new DialogUtils.EventBuilder("server_receive")
                                        .putParam("server_list_size", activity.servers.size())
                                        .putParam("servers_received_count", serverCount)
                                        .putParam("licensed", activity.licensed).log();
                            }
                            // Reads server0 through server(serverCount-1), the keys
                            // toServerListJson writes. A missing entry throws JSONException and
                            // stops the import, but servers already stored stay stored.
                            for (int n = 0; n < serverCount; n++) {
                                
                                JSONObject serverJson = jsonObject.getJSONObject(Strings.format("server%d", n));
                                String serverId = serverJson.getString("homeNetwork");
                                String password = serverJson.getString("password");
                                String address = serverJson.getString("hostName");
                                String path = serverJson.getString("externalHostName");
                                int dbVersion = serverJson.getInt("externalPort");
                                int port = serverJson.getInt("port");
                                
                                ServerInfo existing;
                                // Matching tries the external key first and falls back to the
                                // internal key, using the same key formats as loadServersFromDb;
                                // with no maps built, every server is treated as new.
                                if (activity.serversByExternalAddress == null)
                                    existing = null;
                                else 
                                    existing = activity.serversByExternalAddress.get(Strings.format("%s|%d", path, dbVersion));

                                if (existing == null && activity.serversByInternalAddress != null)
                                    existing = activity.serversByInternalAddress.get(Strings.format("%s|%s|%d", serverId, address, port));
                                
                                // Built from the match, if any, with the received fields mapped
                                // back the way toServerJson wrote them; the size field receives
                                // the expiration.
                                ServerInfo importedServer = ServerInfo.toBuilder(existing)
                                        .setHost(address)
                                        .setPort(port)
                                        .setPath(serverJson.getString("externalHostName"))
                                        .setDbVersion(dbVersion)
                                        .setServerId(serverId)
                                        .setLibraryName(activity.encryptSecret(rsaCipher, password, expiration))
                                        .setDisplayName(serverJson.getString("displayName"))
                                        .setPersistent(serverJson.getBoolean("online"))
                                        .setSize(expiration)
                                        .server;
                                
                                DaapServerStore serverStore = activity.getModel();
                                if (existing != null) {
                                    // An existing server is replaced only if its size is nonzero
                                    // and the store update succeeds; then the list entry is
                                    // swapped and the plain password is cached under lastSeen.
                                    if (existing.size != 0 && serverStore.updateServer(importedServer)) {
                                        activity.servers.remove(existing);
                                        activity.servers.add(importedServer);
                                        application.cacheTitle(importedServer.lastSeen, password);
                                    }
                                } else {
                                    // New servers go to the store first and are added to the list
                                    // and the title cache only if the store accepts them.
                                    if(serverStore.addServer(importedServer, 3)) {
                                        activity.servers.add(importedServer);
                                        application.cacheTitle(importedServer.lastSeen, password);
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException | IllegalStateException e) {
                    e.printStackTrace();
                    // Any JSON or cipher error stops the import and reports through onError;
                    // servers stored before the failure remain.
                    onError(0);
                    return;
                }
                // Reached only after every server was processed.
                progressDialog.dismiss();
                activity.refreshServerList(application);
                // Once the notice is confirmed, the list closes when it is restarted.
                DialogUtils.createDialogBuilder(activity).setMessage("Servers received").setPositiveButton(android.R.string.ok, ServerListOkListener.instance).show();
            }
            
            /**
             * Counts received servers that are already known, so the license check counts only new
             * ones. A server matches on the external key when externalHostName is non-empty;
             * otherwise, or on a miss, it matches on the internal key when hostName is non-empty.
             * Returns 0 when the maps were never built. Both maps are assigned together in
             * loadServersFromDb, so the internal map is present whenever the external one is. A
             * JSONException returns the count reached so far.
             */
            private int countExistingServers(JSONObject jsonObject, int serverCount) {
                int count = 0;
                if (activity.serversByExternalAddress != null) {
                    try {
                        for (int i = 0; i < serverCount; i++) {
                            
                            JSONObject serverJson = jsonObject.getJSONObject(Strings.format("server%d", i));
                            boolean existing;
                            String path = serverJson.getString("externalHostName");
                            if (path != null && path.length() != 0) {
                                int dbVersion = serverJson.getInt("externalPort");
                                existing = activity.serversByExternalAddress.containsKey(Strings.format("%s|%d", path, dbVersion));
                            } else {
                                existing = false;
                            }
                            if (!existing) {
                                String address = serverJson.getString("hostName");                        
                                if (address != null && address.length() != 0) {
                                    String serverId = serverJson.getString("homeNetwork");
                                    int port = serverJson.getInt("port");
                                    existing = activity.serversByInternalAddress.containsKey(Strings.format("%s|%s|%d", serverId, address, port));
                                } else {
                                    existing = false;
                                }
                                if (existing) {
                                    count++;
                                }
                            } else {
                                count++;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return count;
            }

            /**
             * The only place progressDialog is assigned.
             */
            @Override
            public final void onStart() {
                progressDialog = DialogUtils
                    .createWaitDialog(activity, activity.getString(R.string.requesting_authorization));
                progressDialog.show();
            }


            /**
             * Uses the decoded Base64 bytes directly as the AES key, with activity.iv and
             * activity.cipherText set in onResume from the beam, and parses the plaintext as JSON.
             * Every failure is printed and ends in a single IllegalStateException.
             */
            private JSONObject decryptServerList(String key) {
                SecretKeySpec unwrapKey = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
                Cipher cipher;
                try {
                    cipher = NFCDaapServerListActivity.newAesCipher();
                    cipher.init(Cipher.DECRYPT_MODE, unwrapKey, new IvParameterSpec(activity.iv));
                    return new JSONObject(new String(cipher.doFinal(activity.cipherText)));
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }

                throw new IllegalStateException("cipher error");
            }

            /**
             * onSuccess calls this with 0 when an import fails; errorCode is not inspected. It
             * dismisses the dialog, so onStart must have run before it.
             */
            @Override
            public final void onError(int errorCode) {
                progressDialog.dismiss();
                Toast.makeText(activity, "Error importing servers", Toast.LENGTH_LONG).show();
                activity.refreshServerList(application);  
            }
        }
