/*
 * Serves Flutter method-channel calls: a call named "check" is answered with
 * CheckService.check()'s result, and any other method name is reported back as not implemented.
 */
package app.flutter.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class CheckMethodHandler implements MethodChannel.MethodCallHandler {
    private final CheckService service;

    CheckMethodHandler(CheckService service) {
        this.service = service;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("check".equals(call.method)) {
            result.success(service.check());
        } else {
            result.notImplemented();
        }
    }
}
