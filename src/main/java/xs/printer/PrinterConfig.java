/*
 * Two int constants, baudrate and gap, fixed at compile time.
 */
package xs.printer;

public final class PrinterConfig {
  public static final int baudrate = 2130903040;
  public static final int gap = 2130903041;
}
