/*
 * Single-method interface that delivers one boolean result to its caller.
 */
package xs.printer.callback;

public interface BooleanCallback{
  void onResult(boolean value);
}
