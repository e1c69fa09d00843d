// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The command-line arguments that the engine's shell starts with. */
public class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
