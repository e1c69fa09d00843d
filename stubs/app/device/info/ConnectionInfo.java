// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package app.device.info;

/**
 * The SDK's connection settings as its connection callback names them; the settings themselves are
 * in {@link printer.config.ConnectionInfo}, which every builder makes.
 */
public abstract class ConnectionInfo {
}
