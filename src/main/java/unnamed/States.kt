// Tracking and lifecycle states, the observable state source, device quirks and view helpers.
package unnamed

import android.os.Build
import android.view.View
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

fun interface StateObserver {
    fun onChanged(value: Any?)
}

// A value changed atomically; each change reaches the observers on their executors.
class MutableStateSource(initial: Any?) {
    /**
     * Atomic, so setValue and compareAndSet from any thread act on one current value.
     */
    private val current = AtomicReference(initial)
    /**
     * Copy-on-write: a notification loops over a snapshot, so adding or removing observers during
     * it does not disturb the loop.
     */
    private val observers = CopyOnWriteArrayList<Pair<Executor, StateObserver>>()

    fun getValue(): Any? = current.get()

    /**
     * Notifies even when the value is unchanged; setting CLOSED twice notifies twice.
     */
    fun setValue(value: Any?) {
        current.set(value)
        notifyObservers(value)
    }

    /**
     * Compares by reference, as AtomicReference does, and notifies only when the swap succeeds.
     */
    fun compareAndSet(expected: Any?, new: Any?): Boolean {
        val changed = current.compareAndSet(expected, new)
        if (changed) {
            notifyObservers(new)
        }
        return changed
    }

    /**
     * Adding the same observer twice makes it hear each change twice; removeObserver drops all its
     * entries by identity.
     */
    fun addObserver(executor: Executor, observer: StateObserver) {
        observers.add(executor to observer)
    }

    fun removeObserver(observer: StateObserver) {
        observers.removeAll { it.second === observer }
    }

    /**
     * Each change posts one task per observer, carrying the value passed in rather than a later
     * read, so observers on different executors may run in any order.
     */
    private fun notifyObservers(value: Any?) {
        for ((executor, observer) in observers) {
            executor.execute { observer.onChanged(value) }
        }
    }
}

object StateFlows {
    @JvmStatic
    fun mutableOf(value: Any?) = MutableStateSource(value)
}

/**
 * IdleState and INITIAL carry 0 and FinalState Int.MAX_VALUE.
 */
open class TrackingState(@JvmField val priority: Int)

class IdleState : TrackingState(0)

class ActiveState(priority: Int) : TrackingState(priority)

// Outranks every active state.
class FinalState : TrackingState(Int.MAX_VALUE)

object TrackingStates {
    @JvmField
    val INITIAL = TrackingState(0)
}

object WhenErrors {
    @JvmStatic
    fun noBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
}

enum class LifecycleState { PENDING, CREATING, CREATED }

class AtomicState(initial: LifecycleState) : AtomicReference<LifecycleState>(initial)

object AtomicStates {
    @JvmStatic
    fun create(state: LifecycleState) = AtomicState(state)
}

class StateOwner

class ValueStore

// The quirks that apply to this device, by its model.
class DeviceQuirks private constructor(private val quirks: List<Any>) {
    /**
     * The first quirk that is an instance of the class, cast to it, or null when none applies.
     */
    fun <T> find(quirkClass: Class<T>): T? = quirks.firstOrNull { quirkClass.isInstance(it) }?.let { quirkClass.cast(it) }

    companion object {
        @JvmStatic
        val all: List<Any>
            get() = listOfNotNull(
                if (Build.MODEL.uppercase() in SmallDisplaySizeQuirk.MODELS) SmallDisplaySizeQuirk() else null,
                if (Build.MODEL.uppercase() in ExtraCroppingQuirk.MODELS) ExtraCroppingQuirk() else null
            )

        /**
         * Each call makes a new DeviceQuirks from a fresh read of all.
         */
        @JvmStatic
        fun instance() = DeviceQuirks(all)
    }
}

class ModernViewHelper(@JvmField var view: View?, kind: Byte)

class LegacyViewHelper(@JvmField val view: View?, kind: Byte)
