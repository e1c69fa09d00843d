// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/**
 * The connection callback as the SDK's builders take it: onConnecting, onCheckCommand (detecting
 * the language), onSuccess(info), onReceive(bytes), onDisconnect, onFailure. Ports call it as a
 * {@link ConnectionCallback}.
 */
public interface CallbackListener extends ConnectionCallback {
    void onConnecting();

    void onDisconnect();

    void onCheckCommand();

    void onSuccess(app.device.info.ConnectionInfo info);

    void onReceive(byte[] data);

    void onFailure();

    default void onSuccess(printer.config.ConnectionInfo info) { onSuccess((app.device.info.ConnectionInfo) info); }

    default void onDetectingLanguage() { onCheckCommand(); }
}
