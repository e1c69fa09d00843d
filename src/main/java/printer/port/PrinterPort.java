package printer.port;

import com.gprinter.io.PortManager;

/**
 * A printer port as the plugins call it (getCommand() its language, writeDataImmediately(data) sends);
 * AbstractPort is it.
 */
public interface PrinterPort extends PortManager {
}
