/*
 * Tests of TypedHolder with kind 2, where each interface method acts on the object it wraps: a
 * CombinedListFuture, CountDownLatch, CallbackWrapper, ComponentHolder, SuspendRunner,
 * CallbackRegistry or WorkQueueOwner. runNow runs the suspending call without any dispatcher.
 */
package unnamed

import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs a suspending block that never suspends for long and gives its outcome.
fun <T> runNow(block: suspend () -> T): Result<T> {
    var outcome: Result<T>? = null
    // startCoroutine resumes the continuation on this thread when the block never suspends, so
    // outcome is set before the return; a block that stays suspended leaves it null, and !!
    // throws.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
    return outcome!!
}

@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    @Test
    fun setResultStoresTheCompleterOnlyOnce() {
        val future = CombinedListFuture()
        val holder = TypedHolder(future, 2)
        val first = Completer()
        // The first completer is accepted, and the returned text names the holder.
        assertEquals("ListFuture[$holder]", holder.setResult(first))
        // A second completer is refused, and the first one stays stored.
        val failure = assertThrows(IllegalStateException::class.java) { holder.setResult(Completer()) }
        assertEquals("The result can only set once!", failure.message)
        assertSame(first, future.completer)
    }

    @Test
    fun countDownLowersTheLatchByOneEachCall() {
        val latch = CountDownLatch(3)
        val holder = TypedHolder(latch, 2)
        holder.countDown(ResultEvent())
        // A null event counts down too, so two calls take the latch from 3 to 1.
        holder.countDown(null)
        assertEquals(1L, latch.count)
    }

    @Test
    fun onVoidResultRefreshesTheTargetsSession() {
        var refreshes = 0
        val host = object : SessionHost {
            override val session = object : Session {
                override fun refresh() {
                    refreshes++
                }
            }
        }
        // The result value itself is not used; only the session refresh is checked.
        TypedHolder(CallbackWrapper(host), 2).onVoidResult("ignored")
        assertEquals(1, refreshes)
    }

    @Test
    fun getReadsTheNameOptionOrNull() {
        val settings = Settings()
        val holder = TypedHolder(ComponentHolder(ComponentHolder.Owner(settings)), 2)
        // With no name option set, the default null is wrapped.
        assertEquals(NamedValue(null), holder.get())
        settings.options[Settings.NAME_OPTION] = "camera"
        assertEquals(NamedValue("camera"), holder.get())
    }

    @Test
    fun runSuspendingPassesEveryEmittedValueToTheCollector() {
        val runner = object : SuspendRunner {
            override suspend fun runSuspending(collector: ValueCollector?) {
                collector!!.emit("a")
                collector.emit("b")
            }
        }
        val collected = ArrayList<Any?>()
        runNow { TypedHolder(runner, 2).runSuspending { collected.add(it) } }.getOrThrow()
        assertEquals(listOf("a", "b"), collected)
    }

    @Test
    fun removeCallbackRemovesOnlyUnfinishedCallbacks() {
        val registry = CallbackRegistry()
        val unfinished = PendingCallback(false)
        val finished = PendingCallback(true)
        registry.callbacks.addAll(listOf(unfinished, finished))
        val holder = TypedHolder(registry, 2)
        // Only the unfinished callback is removed; the finished one stays in the list.
        holder.removeCallback(unfinished)
        holder.removeCallback(finished)
        assertEquals(listOf(finished), registry.callbacks)
    }

    @Test
    fun flushQueueRunsQueuedTasksInOrderOnce() {
        val owner = WorkQueueOwner()
        val ran = ArrayList<Int>()
        owner.queue.add { ran.add(1) }
        owner.queue.add { ran.add(2) }
        val holder = TypedHolder(owner, 2)
        holder.flushQueue()
        // The second flush finds the queue empty, so each task runs exactly once.
        holder.flushQueue()
        assertEquals(listOf(1, 2), ran)
    }
}
