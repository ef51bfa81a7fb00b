/*
 * Robolectric tests of TypedHolder as the surface listener of a CameraPreviewView; the camera
 * state and the requests' release and transformation hooks are driven by hand. idle() runs the
 * main looper so that tasks posted to main executors land before each assertion.
 */
package unnamed

import android.graphics.Rect
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val view = CameraPreviewView(RuntimeEnvironment.getApplication())
    private val holder = TypedHolder(view, 11)
    private val camera = PreviewCamera(CameraInfo(Rect(0, 0, 4000, 3000)))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun moveCamera(state: CameraState) {
        camera.getStateSource().setValue(state)
        idle()
    }

    @Test
    fun surfaceRequestSetsUpTheViewAndReleaseDetachesTheObserver() {
        val initial = view.implementation
        val keptRequest = PreviewSurfaceRequest(camera, false)
        // No texture needed in PERFORMANCE mode, so the initial implementation stays.
        holder.onSurfaceRequested(keptRequest)
        assertSame(initial, view.implementation)
        // Released so that its observer is detached before the next request attaches one.
        keptRequest.release()

        val textureRequest = PreviewSurfaceRequest(camera, true)
        holder.onSurfaceRequested(textureRequest)
        assertSame(camera.getInfo(), view.cameraInfo)
        assertEquals(Rect(0, 0, 4000, 3000), view.meteringFactory.sensorRect)
        assertTrue(view.implementation is TexturePreviewImpl)
        assertEquals(1, view.childCount)

        moveCamera(CameraState.OPEN)
        assertEquals(StreamState.STREAMING, view.streamState.getValue())
        moveCamera(CameraState.CLOSED)
        assertEquals(StreamState.IDLE, view.streamState.getValue())

        val info = TransformationInfo(90)
        textureRequest.updateTransformationInfo(info)
        idle()
        assertSame(info, view.viewTransform.transformationInfo)

        textureRequest.release()
        assertNull(view.activeObserver.get())
        // After release, camera changes no longer reach the stream state.
        moveCamera(CameraState.OPEN)
        assertEquals(StreamState.IDLE, view.streamState.getValue())

        // A fresh SurfacePreviewImpl replaces the texture one, not the initial instance.
        holder.onSurfaceRequested(PreviewSurfaceRequest(camera, false))
        assertTrue(view.implementation is SurfacePreviewImpl)
        assertNotSame(initial, view.implementation)
        view.implementationMode = ImplementationMode.COMPATIBLE
        holder.onSurfaceRequested(PreviewSurfaceRequest(camera, false))
        assertTrue(view.implementation is TexturePreviewImpl)
        // Switching implementations leaves one child, not an extra one.
        assertEquals(1, view.childCount)
    }

    @Test
    fun requestFromAnotherThreadRunsOnTheMainLooper() {
        // Made off the main thread, so the view stays untouched until the main looper idles.
        val worker = Thread { holder.onSurfaceRequested(PreviewSurfaceRequest(camera, false)) }
        worker.start()
        worker.join()
        assertNull(view.cameraInfo)
        idle()
        assertSame(camera.getInfo(), view.cameraInfo)
    }
}
