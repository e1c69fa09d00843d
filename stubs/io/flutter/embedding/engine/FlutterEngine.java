// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** One Dart isolate with its messenger and the plugins attached to it. No Dart code runs here. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final String[] dartVmArgs;

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.dartVmArgs = dartVmArgs == null ? new String[0] : dartVmArgs;
        this.pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** The shell arguments the engine was started with. */
    public String[] getDartVmArgs() {
        return dartVmArgs.clone();
    }

    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    public void destroy() {
        // Only the plugins are detached and dropped; Flutter's destroy also releases the engine's
        // native resources.
        pluginRegistry.destroy();
    }
}
