/*
 * IOException subclass whose getMessage always returns one fixed text, ignoring any stored
 * message.
 */
package com.velleza.ndde.gfd.api;

import java.io.IOException;

public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
