// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

import java.util.HashMap;
import java.util.Map;

/** The view types that plugins register, by name. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * What the engine does on Dart's "create" of a platform view: the creation params travel
     * encoded with the factory's codec, and the factory of the type makes the view.
     */
    public PlatformView createView(Context context, String viewTypeId, int id, Object params) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        // An unregistered type leaves factory null and fails here with NullPointerException;
        // Flutter's engine throws IllegalStateException for an unregistered view type.
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        return factory.create(context, id, params == null ? null : codec.decodeMessage(codec.encodeMessage(params)));
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
