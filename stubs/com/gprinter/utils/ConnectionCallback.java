// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import printer.config.ConnectionInfo;

/** What a port reports about its connection. */
public interface ConnectionCallback {
    void onConnecting();

    void onSuccess(ConnectionInfo info);

    void onFailure();

    void onDetectingLanguage();

    void onReceive(byte[] data);

    void onDisconnect();
}
