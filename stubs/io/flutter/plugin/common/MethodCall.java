// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, as Dart sent it. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof org.json.JSONObject) {
            return (T) ((org.json.JSONObject) arguments).opt(key);
        }
        throw new ClassCastException();
    }

    public boolean hasArgument(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        } else if (arguments instanceof org.json.JSONObject) {
            return ((org.json.JSONObject) arguments).has(key);
        }
        // Non-null arguments that are neither a Map nor a JSONObject give false here; Flutter's
        // hasArgument throws ClassCastException for them.
        return false;
    }
}
