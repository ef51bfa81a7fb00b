/*
 * Covers three TypedHolder paths under Robolectric: runAndShutdown on a TracedComponent holder,
 * writeField into a ProtoOutput holder, and getPlayServicesStatus on kind-25 holders. The
 * ProtoOutput test checks the exact bytes written. The status test installs and removes the
 * play-services package through the shadow package manager to show which answers a holder keeps.
 */
package unnamed

import android.content.pm.PackageInfo
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.gms.common.internal.a as ApiClient

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test
    fun runAndShutdownRunsTheTaskReportsFailuresAndShutsDown() {
        val holder = TypedHolder(TracedComponent(0), 12)
        var ran = false
        // The task runs inline, and InlineExecutor.INSTANCE is terminated once the call returns.
        holder.runAndShutdown({ ran = true }, "task")
        assertTrue(ran)
        assertTrue(InlineExecutor.INSTANCE.isTerminated)

        val error = IllegalArgumentException("boom")
        // The caller sees a NullPointerException, while the task's own exception is the last entry
        // in Tracing.INSTANCE.sink.
        assertThrows(NullPointerException::class.java) { holder.runAndShutdown({ throw error }, "task") }
        assertSame(error, Tracing.INSTANCE.sink.last())
    }

    @Test
    fun writeFieldFramesTheBodyInGroupTags() {
        val bytes = ByteArrayOutputStream()
        val holder = TypedHolder(ProtoOutput(bytes))
        val empty = object : MessageSchema {
            override fun writeTo(message: ProtoMessage?, writer: TypedHolder?) {
                assertSame(holder, writer)
            }
        }
        holder.writeField(1, null, empty)
        // Field 1 with an empty body gives a start-group tag (1 shl 3 or 3 = 0x0B) and an
        // end-group tag (1 shl 3 or 4 = 0x0C), protobuf wire types 3 and 4.
        assertArrayEquals(byteArrayOf(0x0B, 0x0C), bytes.toByteArray())

        bytes.reset()
        val oneField = object : MessageSchema {
            override fun writeTo(message: ProtoMessage?, writer: TypedHolder?) {
                (writer!!.value as ProtoOutput).writeTag(1, 0)
            }
        }
        holder.writeField(16, object : ProtoMessage {}, oneField)
        // Field 16 gives 16 shl 3 or 3 = 131, a varint 0x83 0x01, then the body's field-1 varint
        // tag 0x08, then 132, a varint 0x84 0x01.
        assertArrayEquals(byteArrayOf(0x83.toByte(), 0x01, 0x08, 0x84.toByte(), 0x01), bytes.toByteArray())
    }

    @Test
    fun playServicesStatusIsAskedOnceAndCached() {
        val context = RuntimeEnvironment.getApplication()
        val packages = shadowOf(context.packageManager)
        val missing = TypedHolder(25)
        // With no package installed the answer is 1, and installing the package later leaves this
        // holder's answer at 1.
        assertEquals(1, missing.getPlayServicesStatus(context, ApiClient(200)))
        packages.installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = 150
        })
        assertEquals(1, missing.getPlayServicesStatus(context, ApiClient(200)))

        val holder = TypedHolder(25)
        // Installed version 150 below the client's 200 gives 2, and a later call with a 150 client
        // gets 0, so a 2 is not kept.
        assertEquals(2, holder.getPlayServicesStatus(context, ApiClient(200)))
        assertEquals(0, holder.getPlayServicesStatus(context, ApiClient(150)))
        packages.deletePackage("com.google.android.gms")
        // After removal this holder still answers 0 while a fresh holder answers 1, so the 0 is
        // kept.
        assertEquals(0, holder.getPlayServicesStatus(context, ApiClient(100)))
        assertEquals(1, TypedHolder(25).getPlayServicesStatus(context, ApiClient(100)))
        // A null context still throws even though this holder already has an answer.
        assertThrows(NullPointerException::class.java) { holder.getPlayServicesStatus(null, ApiClient(100)) }
    }
}
