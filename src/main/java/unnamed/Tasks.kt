// Task running with tracing, group framing of messages and the play-services availability check.
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

// Runs each task on the caller's thread; terminated once shut down with no task running.
class InlineExecutor : AbstractExecutorService() {
    private val lock = Object()
    private var shutdown = false
    /**
     * Tasks now inside execute; this can exceed one when several threads call execute at once.
     */
    private var running = 0

    /**
     * The shutdown check and the increment share the lock, so every admitted task is counted;
     * finally decrements even when the task throws and wakes threads in awaitTermination.
     */
    override fun execute(command: Runnable) {
        synchronized(lock) {
            if (shutdown) {
                throw RejectedExecutionException("Executor is shut down")
            }
            running++
        }
        try {
            command.run()
        } finally {
            synchronized(lock) {
                running--
                lock.notifyAll()
            }
        }
    }

    override fun shutdown() {
        synchronized(lock) { shutdown = true }
    }

    /**
     * The list is always empty because nothing is ever queued, and tasks already running are not
     * interrupted.
     */
    override fun shutdownNow(): MutableList<Runnable> {
        shutdown()
        return ArrayList()
    }

    override fun isShutdown() = synchronized(lock) { shutdown }

    override fun isTerminated() = synchronized(lock) { shutdown && running == 0 }

    /**
     * The deadline is fixed once, so spurious wakeups do not lengthen the wait; a zero or negative
     * timeout returns false at once unless the executor has already terminated.
     */
    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(lock) {
            while (!(shutdown && running == 0)) {
                val left = deadline - System.nanoTime()
                if (left <= 0) {
                    return false
                }
                // timedWait releases the lock while waiting, so finishing tasks can take it,
                // decrement running and notify.
                TimeUnit.NANOSECONDS.timedWait(lock, left)
            }
            return true
        }
    }

    companion object {
        @JvmField
        val INSTANCE = InlineExecutor()
    }
}

class ThreadTrack(@JvmField val threadId: Long, tid: Int, name: String)

class ThreadTracks {
    @JvmField
    var lastTrack: ThreadTrack? = null

    @JvmField
    var previousTrack: ThreadTrack? = null

    fun createTrack(id: Long, tid: Int, name: String) = ThreadTrack(id, tid, name)
}

class Tracing {
    // The errors reported.
    @JvmField
    val sink: MutableList<Throwable> = CopyOnWriteArrayList()

    @JvmField
    val threads = ThreadTracks()

    companion object {
        @JvmField
        val INSTANCE = Tracing()
    }
}

class TracedComponent(@JvmField val flags: Int)

object TraceErrors {
    @JvmStatic
    fun report(tracing: Tracing, error: Throwable) {
        // CopyOnWriteArrayList lets errors be added from any thread.
        tracing.sink.add(error)
    }
}

object Errors {
    @JvmStatic
    fun fail(): Nothing = throw IllegalStateException()
}

// Writes tags as varints to the stream; writer is the holder that schemas write through.
class ProtoOutput(private val out: OutputStream) {
    @JvmField
    var writer: TypedHolder? = null

    /**
     * The tag is the field number shifted left 3 with the wire type in the low bits, written as a
     * base-128 varint, low 7 bits first with 0x80 on every byte but the last: field 1, type 2
     * gives 10, one byte 0x0A; field 16, type 0 gives 128, bytes 0x80 then 0x01.
     */
    fun writeTag(field: Int, wireType: Int) {
        var value = (field shl 3) or wireType
        while (value and 0x7F.inv() != 0) {
            out.write((value and 0x7F) or 0x80)
            // The unsigned shift lets a negative tag finish after five bytes instead of looping
            // forever.
            value = value ushr 7
        }
        out.write(value)
    }
}

interface ProtoMessage

// Handed in by the library's caller: writes a message's fields through the writer.
interface MessageSchema {
    fun writeTo(message: ProtoMessage?, writer: TypedHolder?)
}

object ProtoInternal {
    @JvmField
    val charset: Charset = Charsets.UTF_8
}

object Guards {
    @JvmStatic
    fun checkNotNull(reference: Any?) {
        if (reference == null) {
            throw NullPointerException()
        }
    }
}

// Whether play services are installed at a version: 0 yes, 1 not installed, 2 version too old.
class ApiAvailability {
    /**
     * A null context throws from !!; longVersionCode needs API level 28, and with minVersion 6 an
     * installed version 5 gives 2 while version 6 gives 0.
     */
    fun isAvailable(context: Context?, minVersion: Int): Int {
        val info = try {
            context!!.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return 1
        }
        return if (info.longVersionCode < minVersion) 2 else 0
    }

    companion object {
        @JvmField
        val instance = ApiAvailability()

        @JvmField
        val lightInstance = ApiAvailability()
    }
}
