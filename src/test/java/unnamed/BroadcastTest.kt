/*
 * Robolectric tests of TypedHolder's broadcast dispatch: a module-install update reaches
 * BarcodeScannerPlugin's listeners as a state and a percentage, and location results reach the
 * local receivers registered for BackgroundGeolocationService.W. Delivery of locations has to wait
 * until the main looper runs and must happen on the main thread.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Looper
import barcodescanner.BarcodeScannerPlugin
import com.equimaps.capacitor_background_geolocation.BackgroundGeolocationService
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {
    @Test
    fun installProgressReachesThePluginListenersAsPercentage() {
        val plugin = BarcodeScannerPlugin()
        val heard = ArrayList<Pair<Int, Int?>>()
        plugin.listeners.add { state, progress -> heard.add(state to progress) }
        // 50 of 200 bytes gives the expected progress 25, that is 50 * 100 / 200.
        val update = ModuleInstallUpdate(ModuleInstallUpdate.ProgressInfo(50, 200), 2)
        TypedHolder(update, 24).dispatchBroadcast(ModuleInstallListener(plugin))
        // Without progress info, listeners hear the state with null progress.
        TypedHolder(ModuleInstallUpdate(null, 4), 24).dispatchBroadcast(ModuleInstallListener(plugin))
        assertEquals(listOf(2 to 25, 4 to null), heard)
    }

    /**
     * Fails the test if a broadcast arrives off the main looper.
     */
    private class Recorder : BroadcastReceiver() {
        val intents = ArrayList<Intent>()

        override fun onReceive(context: Context, intent: Intent) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            intents.add(intent)
        }
    }

    @Test
    fun newestLocationReachesTheLocalReceiversOfTheAction() {
        val service = Robolectric.setupService(BackgroundGeolocationService::class.java)
        val broadcasts = LocalBroadcasts.getInstance(service.applicationContext)
        val first = Recorder()
        val second = Recorder()
        val other = Recorder()
        broadcasts.registerReceiver(first, IntentFilter(BackgroundGeolocationService.W))
        broadcasts.registerReceiver(second, IntentFilter(BackgroundGeolocationService.W))
        broadcasts.registerReceiver(other, IntentFilter("other"))
        val older = Location("gps")
        val newest = Location("gps")
        val callback = WatcherCallback("watcher-1", WatcherCallback.Owner(service))

        // Of the two locations, only the newest is expected in the intent, together with the
        // watcher's id.
        TypedHolder(LocationResult(listOf(older, newest)), 0).dispatchBroadcast(callback)
        // An empty result still broadcasts, just without a location extra.
        TypedHolder(LocationResult(emptyList()), 0).dispatchBroadcast(callback)
        // Nothing arrives before the looper runs, since the broadcasts are only queued so far.
        assertEquals(0, first.intents.size)
        shadowOf(Looper.getMainLooper()).idle()

        for (receiver in listOf(first, second)) {
            assertEquals(2, receiver.intents.size)
            assertSame(newest, receiver.intents[0].getParcelableExtra("location", Location::class.java))
            assertEquals("watcher-1", receiver.intents[0].getStringExtra("id"))
            assertNull(receiver.intents[1].getParcelableExtra("location", Location::class.java))
        }
        // Registered for another action, so none of these broadcasts reach it.
        assertEquals(0, other.intents.size)
    }
}
