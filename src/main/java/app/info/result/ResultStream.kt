/*
 * Holds one value and the consumers waiting for it. emit stores the value and drains the waiting
 * list; subscribe either queues the consumer or calls it at once.
 */
package app.info.result

/**
 * A single result that arrives later. Consumers added before or after it arrives each get it once.
 */
class ResultStream<T> {
    private val consumers = mutableListOf<(T) -> Unit>()
    private var result: T? = null
    /**
     * Kept apart from result so that a null T still counts as delivered.
     */
    private var arrived = false

    fun subscribe(consumer: (T) -> Unit): ResultStream<T> {
        if (arrived) {
            @Suppress("UNCHECKED_CAST")
            consumer(result as T)
        } else {
            consumers.add(consumer)
        }
        return this
    }

    /** The launch has already happened; nothing waits for the result. */
    fun subscribe(): ResultStream<T> = this

    fun emit(value: T) {
        result = value
        arrived = true
        // Copying and clearing before the calls means a consumer that subscribes again during
        // delivery runs at once instead of joining the drained list.
        val pending = consumers.toList()
        consumers.clear()
        pending.forEach { it(value) }
    }
}
