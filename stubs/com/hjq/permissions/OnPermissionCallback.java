package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library (not served here): the answer to
 * XXPermissions.request, delivered on the main thread.
 */
public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean all);

    /** never: the user asked not to be asked again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
