/*
 * Exercises TypedHolder under Robolectric in three areas: how updateState merges tracking states,
 * how the lifecycle checks move a shared AtomicState, and which value each constructor builds for
 * a kind number or a view. Each test makes fresh holders and reads results only through
 * getCurrentState, value and kind.
 */
package unnamed

import android.util.SparseIntArray
import android.view.View
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun updateStateMergesByKindAndPriority() {
        val holder = TypedHolder(9)
        assertSame(TrackingStates.INITIAL, holder.getCurrentState())
        val active2 = ActiveState(2)
        holder.updateState(active2)
        // An ActiveState of equal priority does not replace the one already held, so the holder
        // keeps the active2 instance; a higher priority such as 3 does replace it.
        holder.updateState(ActiveState(2))
        assertSame(active2, holder.getCurrentState())
        val active3 = ActiveState(3)
        holder.updateState(active3)
        assertSame(active3, holder.getCurrentState())
        val final = FinalState()
        holder.updateState(final)
        // Once a FinalState is held, even ActiveState(9) is ignored, so the final state stays.
        holder.updateState(ActiveState(9))
        assertSame(final, holder.getCurrentState())
    }

    @Test
    fun idleTakesAnyUpdateAndAnUnknownStateFails() {
        val holder = TypedHolder(9)
        holder.updateState(IdleState())
        val active = ActiveState(1)
        holder.updateState(active)
        assertSame(active, holder.getCurrentState())

        val unknown = TypedHolder(9)
        // TrackingState(5) is a state the merge has no branch for, so the next update fails with
        // NoWhenBranchMatchedException instead of replacing it.
        unknown.updateState(TrackingState(5))
        assertThrows(NoWhenBranchMatchedException::class.java) { unknown.updateState(ActiveState(1)) }
    }

    @Test
    fun lifecycleChecksSetTheStatesAndThrowAsDocumented() {
        val holder = TypedHolder(StateOwner())
        val state = holder.value as AtomicState
        // The failure is captured through runNow's result instead of assertThrows, and the state
        // must still read PENDING afterwards.
        assertTrue(runNow { holder.waitForCreating() }.exceptionOrNull() is NullPointerException)
        assertEquals(LifecycleState.PENDING, state.get())
        holder.checkNotCreating()
        assertEquals(LifecycleState.CREATED, state.get())
        // Forcing CREATING makes checkNotCreating throw, and the state still reads CREATED after
        // the throw.
        state.set(LifecycleState.CREATING)
        assertThrows(NullPointerException::class.java) { holder.checkNotCreating() }
        assertEquals(LifecycleState.CREATED, state.get())
    }

    @Test
    fun kindConstructorFillsTheValueByKind() {
        assertNull(TypedHolder(10).value)
        assertNull(TypedHolder(19).value)
        // ShadowBuild.setModel sets the device model, so kinds 10 and 19 give null until the model
        // is in the matching quirk's MODELS list, and then they build that quirk.
        ShadowBuild.setModel("SM-A127F")
        assertTrue(TypedHolder(10).value is SmallDisplaySizeQuirk)
        ShadowBuild.setModel("SM-T580")
        assertTrue(TypedHolder(19).value is ExtraCroppingQuirk)
        // The other kinds give fixed objects: 25 an empty SparseIntArray, 27 a ValueStore, 23 null
        // and 3 an AtomicInteger holding zero.
        assertEquals(0, (TypedHolder(25).value as SparseIntArray).size())
        assertTrue(TypedHolder(27).value is ValueStore)
        assertNull(TypedHolder(23).value)
        assertEquals(0, (TypedHolder(3).value as AtomicInteger).get())

        val view = View(RuntimeEnvironment.getApplication())
        // The View constructor sets kind 21 and wraps the same view instance in a
        // ModernViewHelper.
        val holder = TypedHolder(view)
        assertEquals(21.toByte(), holder.kind)
        assertSame(view, (holder.value as ModernViewHelper).view)
    }
}
