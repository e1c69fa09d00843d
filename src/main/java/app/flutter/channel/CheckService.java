/*
 * A one-method contract: whatever check returns becomes the reply to the channel call.
 */
package app.flutter.channel;

/** What CheckMethodHandler answers the "check" method with. */
interface CheckService {
    Object check();
}
