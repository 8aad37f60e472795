/*
 * Checks four runtime permissions, asks the user for the ones not yet granted and reports whether
 * all were already held. A request is sent with code 100, so its answer arrives later in the
 * Activity's permission-result callback. When anything is missing, the context must be an Activity
 * because it is cast to one.
 */
package net.evvivo.daaper.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionChecker {
    private String[] permissions = new String[]{"android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public final boolean requestPermissions() {
        List<String> permissionsList = new ArrayList<>();
        String[] permissions = this.permissions;
        int length = permissions.length;

        int i = 0;
        while (i < length) {
            String permission = permissions[i];
            // Only denied permissions are collected, so the system dialog asks only for those.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
            i++;
        }

        if (!permissionsList.isEmpty()) {
            ((Activity) context).requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 100);
            // false means a request is now pending, not that permission was refused.
            return false;
        }
        return true;
    }
}
