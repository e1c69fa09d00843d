// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/**
 * The connection callback under the SDK's short names: b() connecting, d() detecting the language,
 * a(info) connected, a(bytes) received, c() disconnected, a() failed. Ports call it as a
 * {@link ConnectionCallback}.
 */
public interface b extends ConnectionCallback {
    void b();

    void c();

    void d();

    void a(app.device.info.ConnectionInfo info);

    void a(byte[] data);

    void a();

    default void onConnecting() { b(); }

    default void onSuccess(printer.config.ConnectionInfo info) { a(info); }

    default void onFailure() { a(); }

    default void onDetectingLanguage() { d(); }

    default void onReceive(byte[] data) { a(data); }

    default void onDisconnect() { c(); }
}
