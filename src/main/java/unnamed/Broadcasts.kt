// Install-progress and location forwarding of TypedHolder, and the app-local broadcast manager.
package unnamed

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import barcodescanner.BarcodeScannerPlugin

/**
 * The tests call this on TypedHolder, passing a ModuleInstallListener or a WatcherCallback as the
 * callback, and the callback's type decides what is forwarded.
 */
interface ListenerNotifier {
    fun dispatchBroadcast(callback: Any?)
}

class ModuleInstallListener(@JvmField val plugin: BarcodeScannerPlugin)

class ModuleInstallUpdate(@JvmField val progressInfo: ProgressInfo?, @JvmField val installState: Int) {
    class ProgressInfo(@JvmField val bytesDownloaded: Long, @JvmField val totalBytes: Long)
}

class WatcherCallback(@JvmField val id: String?, @JvmField val owner: Owner) {
    class Owner(@JvmField val service: Service)
}

/**
 * One registration of a receiver; the same record object is listed once under its receiver and
 * once under each action of its filter.
 */
class FilterRecord(@JvmField val filter: IntentFilter, @JvmField val receiver: BroadcastReceiver) {
    @JvmField
    var broadcasting = false
}

/**
 * In pendingBroadcasts, MainHandler reads first as the Intent and second as the list of
 * FilterRecords to deliver it to.
 */
class PairHolder(@JvmField val first: Any?, @JvmField val second: Any?, kind: Byte)

/**
 * Broadcasts within this process: receivers register for actions, and queued intents reach them
 * on the main thread through [handler].
 */
class LocalBroadcasts private constructor(@JvmField val appContext: Context) {
    /**
     * Records by receiver; this map is also the lock that MainHandler and registerReceiver take,
     * so it guards actions and pendingBroadcasts as well.
     */
    @JvmField
    val receivers = HashMap<BroadcastReceiver, ArrayList<FilterRecord>>()

    /**
     * Records by action; a filter with n actions adds its record to n lists, and a filter with no
     * actions adds it to none.
     */
    @JvmField
    val actions = HashMap<String, ArrayList<FilterRecord>>()

    @JvmField
    val pendingBroadcasts = ArrayList<PairHolder>()

    @JvmField
    val handler = MainHandler(this)

    /**
     * Registering the same receiver again appends a second record rather than replacing the first.
     */
    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        synchronized(receivers) {
            val record = FilterRecord(filter, receiver)
            receivers.getOrPut(receiver) { ArrayList(1) }.add(record)
            for (i in 0 until filter.countActions()) {
                actions.getOrPut(filter.getAction(i)) { ArrayList(1) }.add(record)
            }
        }
    }

    companion object {
        private var instance: LocalBroadcasts? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalBroadcasts =
            instance ?: LocalBroadcasts(context.applicationContext).also { instance = it }
    }
}

// Message 1 delivers the pending broadcasts of its manager.
class MainHandler(private val manager: LocalBroadcasts) : Handler(Looper.getMainLooper()) {
    /**
     * Each pass copies and clears the queue under the lock, then calls receivers with the lock
     * released; broadcasts queued meanwhile are taken by the next pass, and the loop ends only
     * when a pass finds the queue empty.
     */
    override fun handleMessage(msg: Message) {
        if (msg.what != 1) {
            super.handleMessage(msg)
            return
        }
        while (true) {
            val pending = synchronized(manager.receivers) {
                if (manager.pendingBroadcasts.isEmpty()) {
                    return
                }
                ArrayList(manager.pendingBroadcasts).also { manager.pendingBroadcasts.clear() }
            }
            for (broadcast in pending) {
                // Every record in a broadcast's list gets onReceive with the application context,
                // in list order.
                for (record in broadcast.second as List<*>) {
                    (record as FilterRecord).receiver.onReceive(manager.appContext, broadcast.first as Intent)
                }
            }
        }
    }
}
