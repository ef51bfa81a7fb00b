// Future, callback, supplier and queue roles of TypedHolder and the types they work on.
package unnamed

import java.util.ArrayDeque

interface ResultSink {
    fun setResult(completer: Completer?): Any?
}

interface CountDownListener {
    fun countDown(event: ResultEvent?)
}

interface StateCallback {
    fun onVoidResult(result: Any?)
}

interface ValueSupplier {
    fun get(): Any?
}

interface SuspendRunner {
    suspend fun runSuspending(collector: ValueCollector?)
}

fun interface ValueCollector {
    suspend fun emit(value: Any?)
}

// Completes a future; stored once in a CombinedListFuture.
class Completer

class ResultEvent

class CombinedListFuture {
    @JvmField
    var completer: Completer? = null
}

object Checks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

// Handed in by the library's caller.
interface Session {
    fun refresh()
}

interface SessionHost {
    val session: Session
}

class CallbackWrapper(@JvmField val target: Any?)

class ComponentHolder(@JvmField val owner: Owner) {
    class Owner(@JvmField val config: Any?)
}

class Settings {
    @JvmField
    val options = Options()

    class Options : HashMap<String, Any?>() {
        // The value stored under key, or the default when none is.
        fun retrieve(key: String, default: Any?): Any? = if (containsKey(key)) get(key) else default
    }

    companion object {
        const val NAME_OPTION = "name"
    }
}

data class NamedValue(val name: String?)

// Forwards every emitted value to the wrapped collector.
class CollectorAdapter(private val collector: ValueCollector?, kind: Byte) : ValueCollector {
    override suspend fun emit(value: Any?) {
        collector!!.emit(value)
    }
}

class PendingCallback(@JvmField var finished: Boolean)

class CallbackRegistry {
    @JvmField
    val callbacks: MutableList<PendingCallback> = ArrayList()
}

class WorkQueueOwner {
    @JvmField
    val queue = WorkQueue()
}

class WorkQueue {
    private val tasks = ArrayDeque<Runnable>()

    fun add(task: Runnable) {
        synchronized(tasks) { tasks.addLast(task) }
    }

    // Runs every queued task in order, tasks added meanwhile included, and leaves the queue empty.
    fun drain() {
        while (true) {
            val task = synchronized(tasks) { tasks.pollFirst() } ?: return
            task.run()
        }
    }
}
