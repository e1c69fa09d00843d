// Stand-in for RxPermissions (obfuscated g.n.a.*): the single-value stream its request returns (subscribe = b).
package g.n.a;

import java.util.ArrayList;
import java.util.List;

public class c<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Consumer<T>> consumers = new ArrayList<>();
    private T value;
    private boolean done;

    /** subscribe */
    public void b(Consumer<T> consumer) {
        if (done) {
            consumer.accept(value);
        } else {
            consumers.add(consumer);
        }
    }

    void emit(T v) {
        value = v;
        done = true;
        for (Consumer<T> consumer : new ArrayList<>(consumers)) {
            consumer.accept(v);
        }
        consumers.clear();
    }
}
