/*
 * Forwards the Flutter application and the engine shell arguments to HotFixStarter's init and
 * start calls.
 */
package hotfix

import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterShellArgs

/**
 * Flutter 侧初始化器。
 */
object HotfixInitializer {

    fun initApp(app: FlutterApplication) {
        HotFixStarter.init(app)
    }

    fun initShellArgs(shellArgs: FlutterShellArgs) {
        HotFixStarter.start(shellArgs)
    }
}
