/*
 * Camera preview types of TypedHolder. The camera device is not here: the camera, its info and its
 * state are plain classes that the caller fills and drives.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * TaskRunnable calls this on a TypedHolder, and CameraTest shows that a call from a worker thread
 * takes effect only once the main looper runs.
 */
interface SurfaceListener {
    fun onSurfaceRequested(request: PreviewSurfaceRequest?)
}

enum class CameraState { OPEN, CLOSED }

enum class StreamState { IDLE, STREAMING }

enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

class CameraInfo(private val sensorRect: Rect) {
    fun getSensorRect(): Rect = sensorRect
}

class PreviewCamera(private val info: CameraInfo) {
    /**
     * Starts CLOSED; the caller moves the camera by calling setValue on this source.
     */
    private val stateSource = MutableStateSource(CameraState.CLOSED)

    fun getInfo(): CameraInfo = info

    fun getStateSource(): MutableStateSource = stateSource
}

class TransformationInfo(@JvmField val rotationDegrees: Int)

fun interface TransformationListener {
    fun onTransformationInfoUpdate(info: TransformationInfo)
}

fun interface SurfaceReleaseListener {
    fun onSurfaceNotInUse()
}

// A preview's request for a surface; the camera side reports transformation info and releases it.
class PreviewSurfaceRequest(@JvmField val camera: PreviewCamera, @JvmField val needsTexture: Boolean) {
    /**
     * Set together by setTransformationListener; until that happens, updates are dropped.
     */
    private var transformationExecutor: Executor? = null
    private var transformationListener: TransformationListener? = null
    private val releaseListeners = ArrayList<SurfaceReleaseListener>()

    fun setTransformationListener(executor: Executor, listener: TransformationListener) {
        transformationExecutor = executor
        transformationListener = listener
    }

    /**
     * With no listener the info is lost rather than kept for later; with one, delivery runs on the
     * listener's executor, so it may arrive after this returns.
     */
    fun updateTransformationInfo(info: TransformationInfo) {
        val listener = transformationListener ?: return
        transformationExecutor!!.execute { listener.onTransformationInfoUpdate(info) }
    }

    fun addReleaseListener(listener: SurfaceReleaseListener) {
        releaseListeners.add(listener)
    }

    /**
     * Each listener hears once; the list is then cleared, so a second release calls no one.
     */
    fun release() {
        releaseListeners.forEach { it.onSurfaceNotInUse() }
        releaseListeners.clear()
    }
}

class MeteringPointFactory {
    /**
     * CameraTest expects this to be filled with the camera's sensor rect, 0,0 to 4000,3000, when a
     * surface is requested.
     */
    @JvmField
    var sensorRect: Rect? = null
}

class PreviewTransform {
    @JvmField
    var transformationInfo: TransformationInfo? = null
}

open class PreviewImpl(view: CameraPreviewView, transform: PreviewTransform) {
    // The listener hears when the request's surface is no longer in use.
    fun attachSurface(request: PreviewSurfaceRequest, listener: SurfaceReleaseListener) {
        request.addReleaseListener(listener)
    }
}

class SurfacePreviewImpl(view: CameraPreviewView, transform: PreviewTransform) : PreviewImpl(view, transform)

class TexturePreviewImpl(view: CameraPreviewView, transform: PreviewTransform) : PreviewImpl(view, transform) {
    @JvmField
    var surfaceDetached = true

    @JvmField
    var nextFrameCompleter: AtomicReference<Completer?>? = null
}

class CameraPreviewView(context: Context) : FrameLayout(context) {
    @JvmField
    var cameraInfo: CameraInfo? = null

    @JvmField
    val meteringFactory = MeteringPointFactory()

    @JvmField
    val viewTransform = PreviewTransform()

    /**
     * COMPATIBLE makes every request get a texture implementation; see needsTextureView.
     */
    @JvmField
    var implementationMode = ImplementationMode.PERFORMANCE

    /**
     * Starts as a surface implementation; CameraTest shows that a request not needing a texture
     * keeps this instance.
     */
    @JvmField
    var implementation: PreviewImpl = SurfacePreviewImpl(this, viewTransform)

    @JvmField
    val streamState = MutableStateSource(StreamState.IDLE)

    /**
     * The stream-state observer now attached; BoundListener clears it only while it still holds
     * the observer that listener was made with.
     */
    @JvmField
    val activeObserver = AtomicReference<StreamStateObserver?>()

    @JvmField
    val flashOverlay = View(context)

    companion object {
        @JvmStatic
        fun needsTextureView(request: PreviewSurfaceRequest, mode: ImplementationMode) =
            mode == ImplementationMode.COMPATIBLE || request.needsTexture
    }
}

// Turns camera states into the view's stream state: an open camera streams, any other is idle.
class StreamStateObserver(info: CameraInfo, private val streamState: MutableStateSource, implementation: PreviewImpl) :
    StateObserver {
    override fun onChanged(value: Any?) {
        // Every value other than OPEN, null and CLOSED included, maps to IDLE, and each change is
        // pushed even if the stream state is already that value.
        streamState.setValue(if (value == CameraState.OPEN) StreamState.STREAMING else StreamState.IDLE)
    }
}

/**
 * Kind 3 (holder, camera, request) passes transformation info to the view's transform; kind 4
 * (holder, observer, camera) drops the observer once the surface is no longer in use.
 */
class BoundListener(
    private val holder: TypedHolder,
    private val first: Any?,
    private val second: Any?,
    private val kind: Byte
) : TransformationListener, SurfaceReleaseListener {
    /**
     * Only the latest info is kept; holder.value must be a CameraPreviewView, or the cast throws
     * ClassCastException.
     */
    override fun onTransformationInfoUpdate(info: TransformationInfo) {
        (holder.value as CameraPreviewView).viewTransform.transformationInfo = info
    }

    /**
     * The compareAndSet leaves a newer request's observer in the view's slot; removing the
     * observer from the camera's source is why a later OPEN leaves the stream IDLE in CameraTest.
     */
    override fun onSurfaceNotInUse() {
        val observer = first as StreamStateObserver
        (holder.value as CameraPreviewView).activeObserver.compareAndSet(observer, null)
        (second as PreviewCamera).getStateSource().removeObserver(observer)
    }
}

/**
 * run() hands the stored request back to the holder's onSurfaceRequested; the kind is not read.
 */
class TaskRunnable(private val first: Any?, private val second: Any?, private val kind: Byte) : Runnable {
    override fun run() {
        (first as TypedHolder).onSurfaceRequested(second as PreviewSurfaceRequest?)
    }
}

object Threads {
    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}

object ContextExecutors {
    @JvmStatic
    fun mainExecutor(context: Context): Executor = context.mainExecutor
}

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
