/*
 * Flutter plugin entry point that connects two singleton plugins, TscFlutterPlugin and
 * BluetoothPrinterPlugin, to the engine and the activity. Attaching to the engine gives both the
 * binary messenger for their channels. Attaching to an activity binds both plugins, registers this
 * object for activity and permission results, and creates the PermissionManager. Activity results
 * are offered to the TSC plugin first, while permission results go only to the PermissionManager.
 */
package xs.printer;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.ixmeto.xs_gprinter_tsc.core.PermissionManager;

import plugin.printer.bluetooth.BluetoothPrinterPlugin;
import tsc.plugin.TscFlutterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

public class GprinterPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set in onAttachedToActivity and read in onRequestPermissionsResult, so a permission result
     * is expected only after an activity attach.
     */
    private PermissionManager printer;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The || short-circuits: when the TSC plugin returns true, the Bluetooth plugin never sees
        // the result. A true return tells Flutter the result was handled.
        return TscFlutterPlugin.getInstance().onActivityResult(requestCode, resultCode, data) ||
                BluetoothPrinterPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        TscFlutterPlugin.getInstance().bindActivity(binding);
        BluetoothPrinterPlugin.getInstance().bindActivity(binding);
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
        // Built only here with the first activity; the reattach path keeps this instance.
        printer = new PermissionManager(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        TscFlutterPlugin.getInstance().setupChannel(flutterPluginBinding.getBinaryMessenger());
        BluetoothPrinterPlugin.getInstance().attachToEngine(flutterPluginBinding.getBinaryMessenger());

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        TscFlutterPlugin.getInstance().onDetachedFromEngine(binding);
        BluetoothPrinterPlugin.getInstance().detachFromEngine(binding);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The manager's return value tells Flutter whether it claimed this request code.
        return printer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // The recreated activity's binding gets the plugins and listeners again; the permission
        // manager stays, so the Bluetooth permissions are not asked for again.
        TscFlutterPlugin.getInstance().bindActivity(binding);
        BluetoothPrinterPlugin.getInstance().bindActivity(binding);
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

}
