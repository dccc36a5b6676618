/*
 * Callback pair that answers one permission check: granted or denied.
 */
package com.velleza.ndde.gfd;

public interface PermissionHandler {
    void onGranted();

    void onDenied();
}
