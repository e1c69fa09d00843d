// Stand-in for the RxJava Observable that RxPermissions.request returns (RxJava is not on the classpath):
// a single-value stream; subscribe hands each consumer the one result.
package com.tbruyelle.rxpermissions2;

import java.util.ArrayList;
import java.util.List;

public class PermissionObservable<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Consumer<T>> consumers = new ArrayList<>();
    private T value;
    private boolean done;

    /**
     * Unlike an RxJava Observable, a late subscriber gets the stored result, and there is no error
     * or completion signal.
     */
    public void subscribe(Consumer<T> consumer) {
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
