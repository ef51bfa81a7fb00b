/*
 * Wraps one payload object and, by a byte kind fixed at construction, serves as one of many
 * unrelated callbacks: camera preview surface setup, menu routing, content-info access, forwarding
 * of install progress or location results, lock-free state merging, a per-version availability
 * cache and nested message writing. Each constructor sets kind and fills value. Each method then
 * casts value to the one type it needs, so a method must only be called on a holder built for the
 * matching kind, or the cast throws ClassCastException. Only dispatchBroadcast and toString branch
 * on kind themselves.
 */
package unnamed

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.system.Os
import android.util.Log
import android.util.Rational
import android.util.SparseIntArray
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk

import com.equimaps.capacitor_background_geolocation.BackgroundGeolocationService
import com.google.android.gms.location.LocationResult

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.suspendCoroutine

class TypedHolder : MenuCallbackHost,
    MenuOpener,
    ContentSource,
    SurfaceListener,
    ResultSink,
    SuspendRunner,
    CountDownListener,
    MenuItemSelector,
    ListenerNotifier,
    StateCallback,
    ValueSupplier {

    // Selects which role this holder plays.
    @JvmField
    val kind: Byte

    // Payload whose type depends on [kind].
    @JvmField
    var value: Any? = null

    /**
     * Builds the payload from the kind number alone: 9 starts a mutable state at the initial
     * tracking state, 10 and 19 look up a device quirk that may be absent, 25 starts an empty
     * cache, 27 a fresh store, 23 leaves value null, and every other number gets an AtomicInteger
     * at 0.
     */
    constructor(kind: Byte) {
        this.kind = kind
        when (kind.toInt()) {
            9 -> value = StateFlows.mutableOf(TrackingStates.INITIAL)
            10 -> {
                DeviceQuirks.all
                value = DeviceQuirks.instance().find(SmallDisplaySizeQuirk::class.java)
            }
            19 -> {
                DeviceQuirks.all
                value = DeviceQuirks.instance().find(ExtraCroppingQuirk::class.java)
            }
            23 -> {
            }
            25 -> {
                ApiAvailability.lightInstance
                value = SparseIntArray()
            }
            27 -> value = ValueStore()
            else -> value = AtomicInteger(0)
        }
    }

    /**
     * The completer can be stored only once; a second call fails the state check because the
     * completer is no longer null. The returned string is a label built from this holder.
     */
    override fun setResult(completer: Completer?): Any? {
        val future = this.value as CombinedListFuture
        Checks.checkState("The result can only set once!", future.completer == null)
        future.completer = completer
        return "ListFuture[$this]"
    }

    /**
     * When the menu view's r0 is null the callback is dropped without error.
     */
    override fun addMenuCallback(callback: MenuModel?) {
        val menuCallback = (this.value as ActionMenuView).r0
        if (menuCallback != null) {
            menuCallback.addMenuCallback(callback)
        }
    }

    /**
     * Returns true whether or not a window callback was there to notify.
     */
    override fun openMenu(menu: MenuModel?): Boolean {
        val callback = (this.value as CompatDelegate).window.callback
        if (callback != null) {
            // 108 is the window feature id of the support action bar
            callback.onMenuOpened(108, menu)
        }
        return true
    }

    override fun getClip(): ClipData {
        return (this.value as ContentInfo).clip
    }

    /**
     * The event is ignored; each call lowers the latch by exactly one.
     */
    override fun countDown(event: ResultEvent?) {
        (this.value as CountDownLatch).countDown()
    }

    override fun onSurfaceRequested(request: PreviewSurfaceRequest?) {
        // Requests can arrive on any thread; off the main thread the request is reposted to the
        // view's main executor and this call returns, so the steps below always run on the main
        // thread.
        if (!Threads.isMainThread()) {
            ContextExecutors.mainExecutor((this.value as CameraPreviewView).context)
                .execute(TaskRunnable(this, request, 29.toByte()))
            return
        }

        Logger.debug("PreviewView", "Surface requested by Preview.")

        val camera = request!!.camera
        (this.value as CameraPreviewView).cameraInfo = camera.getInfo()

        val factory = (this.value as CameraPreviewView).meteringFactory
        val rect = camera.getInfo().getSensorRect()
        Rational(rect.width(), rect.height())
        // The sensor rect is written under the factory's own monitor, so readers that synchronize
        // on the factory see the whole update.
        synchronized(factory) {
            factory.sensorRect = rect
        }

        request.setTransformationListener(
            ContextExecutors.mainExecutor((this.value as CameraPreviewView).context),
            BoundListener(this, camera, request, 3.toByte())
        )

        // A surface-based implementation is kept only when no texture view is needed. Otherwise a
        // new one is built: a texture one if the request needs it, else a surface one, so a
        // texture implementation is replaced by a surface one when the need goes away.
        if ((this.value as CameraPreviewView).implementation !is SurfacePreviewImpl ||
            CameraPreviewView.needsTextureView(request, (this.value as CameraPreviewView).implementationMode)
        ) {
            (this.value as CameraPreviewView).implementation =
                if (CameraPreviewView.needsTextureView(request, (this.value as CameraPreviewView).implementationMode)) {
                    val textureImpl = TexturePreviewImpl(
                        this.value as CameraPreviewView,
                        (this.value as CameraPreviewView).viewTransform
                    )
                    // A new texture implementation starts attached, with an empty slot for the
                    // next-frame completer.
                    textureImpl.surfaceDetached = false
                    textureImpl.nextFrameCompleter = AtomicReference()
                    textureImpl
                } else {
                    SurfacePreviewImpl(this.value as CameraPreviewView, (this.value as CameraPreviewView).viewTransform)
                }
        }

        // The observer is recorded as active before it is registered on the camera's state source,
        // and the same observer reaches attachSurface through the listener, linking camera state
        // to the current implementation.
        val stateObserver = StreamStateObserver(
            camera.getInfo(),
            (this.value as CameraPreviewView).streamState,
            (this.value as CameraPreviewView).implementation
        )

        (this.value as CameraPreviewView).activeObserver.set(stateObserver)
        camera.getStateSource().addObserver(
            ContextExecutors.mainExecutor((this.value as CameraPreviewView).context),
            stateObserver
        )

        (this.value as CameraPreviewView).implementation.attachSurface(
            request,
            BoundListener(this, stateObserver, camera, 4.toByte())
        )

        // The overlay is added only when it is not already a child, so repeated requests never add
        // it twice.
        if ((this.value as CameraPreviewView).indexOfChild((this.value as CameraPreviewView).flashOverlay) == -1) {
            (this.value as CameraPreviewView).addView((this.value as CameraPreviewView).flashOverlay)
        }
    }

    override fun getFlags(): Int {
        return (this.value as ContentInfo).flags
    }

    /**
     * The result parameter is ignored; only the target's session is refreshed.
     */
    override fun onVoidResult(result: Any?) {
        ((this.value as CallbackWrapper).target as SessionHost).session.refresh()
    }

    override fun dispatchBroadcast(callback: Any?) {
        // Kind 24 forwards module install progress to the listener; every other kind treats value
        // as a location result, matches an intent against the registered local receivers and
        // queues it for the main handler.
        when (kind.toInt()) {
            24 -> {
                val listener = callback as ModuleInstallListener
                val update = this.value as ModuleInstallUpdate
                val progress = update.progressInfo
                val moduleToInstall = update.installState
                // Uses Long arithmetic before narrowing: 50 of 200 bytes gives 5000 / 200 = 25.
                // With no progress info the listener gets null instead of a percentage.
                val percentage: Int? = if (progress != null) {
                    (progress.bytesDownloaded * 100L / progress.totalBytes).toInt()
                } else {
                    null
                }
                listener.plugin.implementation.notifyGoogleBarcodeScannerModuleInstallProgressListener(
                    moduleToInstall,
                    percentage
                )
            }
            else -> {
                val callbackHolder = callback as WatcherCallback
                val result = this.value as LocationResult
                val locations = result.U
                // Only the newest location, the last in the list, is sent; an empty list puts a
                // null location extra.
                val location = if (locations.size == 0) null else locations[locations.size - 1]
                Intent(
                    BackgroundGeolocationService.W
                ).apply {
                    putExtra("location", location)
                    putExtra("id", callbackHolder.id)
                }.let {
                    val manager = LocalBroadcasts.getInstance(
                        callbackHolder.owner.service.applicationContext
                    )
                    // Matching and queueing run under the receivers map's monitor.
                    synchronized(manager.receivers) {
                        val action = it.action
                        val type = it.resolveTypeIfNeeded(
                            manager.appContext.contentResolver
                        )
                        val data = it.data
                        val scheme = it.scheme
                        val categories = it.categories
                        val debug = (it.flags and Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0
                        if (debug) {
                            Log.v("LocalBroadcastManager", "Resolving type $type scheme $scheme of intent $it")
                        }
                        // Receivers are found by the intent's action; with no list for that action
                        // nothing is queued.
                        val actionList = manager.actions[it.action]
                        if (actionList != null) {
                            if (debug) {
                                Log.v("LocalBroadcastManager", "Action list: $actionList")
                            }
                            var matches: ArrayList<FilterRecord>? = null
                            for (i in 0 until actionList.size) {
                                val record = actionList[i]
                                if (debug) {
                                    Log.v(
                                        "LocalBroadcastManager",
                                        "Matching against filter ${record.filter}"
                                    )
                                }
                                // The flag marks a record already picked in this pass, so a record
                                // object listed more than once is queued only once.
                                if (record.broadcasting) {
                                    if (debug) {
                                        Log.v(
                                            "LocalBroadcastManager",
                                            "  Filter's target already added"
                                        )
                                    }
                                } else {
                                    val match = record.filter.match(
                                        action,
                                        type,
                                        scheme,
                                        data,
                                        categories,
                                        "LocalBroadcastManager"
                                    )
                                    // A non-negative code means the filter accepted the intent;
                                    // negative codes name the failing part, as logged below.
                                    if (match >= 0) {
                                        if (debug) {
                                            Log.v(
                                                "LocalBroadcastManager",
                                                "  Filter matched!  match=0x${Integer.toHexString(match)}"
                                            )
                                        }
                                        matches = matches ?: ArrayList()
                                        matches.add(record)
                                        record.broadcasting = true
                                    } else if (debug) {
                                        val reason = when (match) {
                                            -4 -> "category"
                                            -3 -> "action"
                                            -2 -> "data"
                                            -1 -> "type"
                                            else -> "unknown reason"
                                        }
                                        Log.v(
                                            "LocalBroadcastManager",
                                            "  Filter did not match: $reason"
                                        )
                                    }
                                }
                            }
                            // Flags are cleared before queueing so the next send starts fresh.
                            // Message 1 is sent only when none is waiting, so several sends queued
                            // before the handler runs share one message.
                            if (matches != null) {
                                for (i in matches.indices) {
                                    matches[i].broadcasting = false
                                }
                                manager.pendingBroadcasts.add(PairHolder(it, matches, 2.toByte()))
                                if (!manager.handler.hasMessages(1)) {
                                    manager.handler.sendEmptyMessage(1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The menu is closed whatever isVisible says.
     */
    override fun setMenuState(menu: MenuModel?, isVisible: Boolean) {
        (this.value as CompatDelegate).closeActionMenu(menu)
    }

    /**
     * The option is read with a null default, so a missing option gives a NamedValue holding null.
     */
    override fun get(): Any? {
        val settings = (this.value as ComponentHolder).owner.config as Settings
        val name = settings.options.retrieve(Settings.NAME_OPTION, null as String?)
        return NamedValue(name as String?)
    }

    override fun getContentInfo(): ContentInfo {
        return this.value as ContentInfo
    }

    override fun getSource(): Int {
        return (this.value as ContentInfo).source
    }

    suspend fun waitForCreating() {
        // The suspending step before the state change always fails.
        suspendCoroutine<Unit> { throw NullPointerException() }
        // Only a state still PENDING may move to CREATING; any other current state throws.
        if (!(this.value as AtomicState).compareAndSet(LifecycleState.PENDING, LifecycleState.CREATING)) {
            throw NullPointerException()
        }
    }

    fun getCurrentState(): TrackingState {
        return (this.value as MutableStateSource).getValue() as TrackingState
    }

    fun flushQueue() {
        (this.value as WorkQueueOwner).queue.drain()
    }

    fun removeCallback(callback: PendingCallback?) {
        // A finished callback is left in place; otherwise it is removed under the list's monitor.
        if (callback!!.finished) {
            return
        }
        val registry = this.value as CallbackRegistry
        synchronized(registry.callbacks) {
            registry.callbacks.remove(callback)
        }
    }

    fun checkNotCreating() {
        // The state becomes CREATED in every case; the exception comes only when the previous
        // state was CREATING, after the change is already made.
        if ((this.value as AtomicState).getAndSet(LifecycleState.CREATED) == LifecycleState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Runs the task on the calling thread; the finally block then shuts down the executor held in
     * a local unless it is AutoCloseable or the common pool.
     */
    fun runAndShutdown(task: Runnable?, name: String?) {
        val executor: Any = InlineExecutor.INSTANCE
        val unit = TimeUnit.DAYS
        val tracing = Tracing.INSTANCE
        tracing.sink
        if (java.lang.Boolean.FALSE) {
            val cache = tracing.threads
            val thread = Thread.currentThread()
            val id = thread.id
            var track = cache.lastTrack
            val previous = cache.previousTrack
            if (track == null || track.threadId != id) {
                if (previous != null && previous.threadId == id) {
                    track = previous
                } else {
                    track = cache.createTrack(id, Os.gettid(), thread.name)
                    cache.previousTrack = cache.lastTrack
                    cache.lastTrack = track
                }
            }
            val component = this.value as TracedComponent
            val flags = component.flags
            if (flags != 0) {
                Integer.toHexString(flags)
            }
        }
        var interrupted = false
        try {
            task!!.run()
        } catch (e: Throwable) {
            name!!.plus(".exception")
            TraceErrors.report(tracing, e)
            throw NullPointerException()
        } finally {
            if (executor !is AutoCloseable) {
                if (executor !is ExecutorService) {
                    Errors.fail()
                    return
                }
                if (executor !== ForkJoinPool.commonPool()) {
                    var terminated = executor.isTerminated
                    if (!terminated) {
                        executor.shutdown()
                        // Waits in one-day slices until terminated. The first interrupt escalates
                        // to shutdownNow; later ones are swallowed and waiting goes on.
                        while (!terminated) {
                            try {
                                terminated = executor.awaitTermination(1L, unit)
                            } catch (e: InterruptedException) {
                                if (!interrupted) {
                                    executor.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        // The swallowed interrupt is restored on the thread so code after this
                        // call can still see it.
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }
            }
        }
    }

    /**
     * Lock-free merge: reads the state, picks the next one, and retries from the top if another
     * thread changed it before compareAndSet. Idle or initial states take the update; an active
     * state is replaced only by a strictly higher priority, so with current priority 2 an update
     * of 2 keeps the current state and 3 replaces it; a final state never changes.
     */
    fun updateState(updateValue: TrackingState) {
        val stateSource = this.value as MutableStateSource
        while (true) {
            val current = stateSource.getValue()
            val currentState = current as TrackingState?

            val next: TrackingState? = when {
                currentState is IdleState || currentState == TrackingStates.INITIAL -> updateValue
                currentState is ActiveState ->
                    if (updateValue.priority <= currentState.priority) currentState else updateValue
                currentState is FinalState -> currentState
                else -> {
                    WhenErrors.noBranchMatched()
                    return
                }
            }

            if (stateSource.compareAndSet(current, next)) {
                return
            }
        }
    }

    /**
     * The nested message is framed by two tags carrying the same field number, with the schema
     * writing the body between them through the output's writer.
     */
    @Throws(IOException::class)
    fun writeField(fieldNumber: Int, message: Any?, schema: MessageSchema?) {
        val output = this.value as ProtoOutput
        output.writeTag(fieldNumber, 3)
        schema!!.writeTo(message as ProtoMessage?, output.writer)
        output.writeTag(fieldNumber, 4)
    }

    /**
     * Caches an availability code per version value read from the client. A cached entry other
     * than -1 is returned at once. On a miss, a higher version already cached as 0 makes the
     * answer 0 without asking the service; otherwise the service is asked. The result is stored
     * either way, so with {200: 0} cached, a request for 150 stores and returns 0.
     */
    fun getPlayServicesStatus(context: Context?, client: com.google.android.gms.common.internal.a?): Int {
        Guards.checkNotNull(context)
        Guards.checkNotNull(client)
        val minVersion = client!!.g()
        val cache = this.value as SparseIntArray
        var valueInt = -1
        synchronized(cache) {
            valueInt = cache.get(minVersion, -1)
        }
        if (valueInt != -1) {
            return valueInt
        }

        synchronized(cache) {
            var putValueInt = -1
            for (i in 0 until cache.size()) {
                val keyAt = cache.keyAt(i)
                // A newer version already reported as available counts as available
                if (keyAt > minVersion && cache.get(keyAt) == 0) {
                    putValueInt = 0
                    break
                }
            }
            if (putValueInt == -1) {
                putValueInt = ApiAvailability.instance.isAvailable(context, minVersion)
            }
            cache.put(minVersion, putValueInt)
            return putValueInt
        }
    }

    override fun toString(): String {
        // Kind 1 prints its feature set and kind 7 its content info; every other kind uses the
        // default Object string.
        when (kind.toInt()) {
            1 -> return "ResolvedFeatureGroup(features=${this.value as LinkedHashSet<*>})"
            7 -> return "ContentInfoCompat{${this.value as ContentInfo}}"
            else -> return super.toString()
        }
    }

    /**
     * False when w0 is null. Otherwise any stops at the first provider that handles the item,
     * iterating a copy-on-write snapshot, so providers added during the loop are not visited.
     */
    override fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean {
        val clickListener = (this.value as ActionMenuView).w0
        return clickListener != null &&
            ((clickListener as TypedHolder).value as Toolbar).D0.providers
                .any {
                    it.provider.handleItemSelected()
                }
    }

    /**
     * The collector is wrapped in an adapter before being handed to the wrapped runner.
     */
    override suspend fun runSuspending(collector: ValueCollector?) {
        (this.value as SuspendRunner).runSuspending(CollectorAdapter(collector, 1.toByte()))
    }

    /**
     * The first argument is discarded; only second becomes the payload.
     */
    constructor(first: Any?, second: Any?, kind: Byte) {
        this.kind = kind
        value = second
    }

    /**
     * Every entry is stored under the same FeatureKey class key, so the map ends with one entry
     * holding the last entry's feature, or none for an empty set.
     */
    constructor(set: Set<*>) {
        kind = 0
        value = HashMap<Any?, Any?>()
        for (entry in set) {
            val map = value as HashMap<Any?, Any?>
            map[FeatureKey::class.java] = (entry as FeatureEntry).feature
        }
    }

    /**
     * Links both ways: the output's writer becomes this holder, so when writeField passes
     * output.writer to a schema, the schema writes through this holder.
     */
    constructor(output: ProtoOutput?) {
        kind = 6
        ProtoInternal.charset
        value = output
        output!!.writer = this
    }

    constructor(first: Any?, kind: Byte) {
        this.kind = kind
        value = first
    }

    /**
     * API 30 and above gets the modern helper, with its view also set directly; older releases get
     * the legacy helper.
     */
    constructor(view: View?) {
        kind = 21
        if (Build.VERSION.SDK_INT >= 30) {
            val helper = ModernViewHelper(view, 21.toByte())
            helper.view = view
            value = helper
        } else {
            value = LegacyViewHelper(view, 21.toByte())
        }
    }

    /**
     * The owner argument is not kept; the state starts at PENDING, the only state waitForCreating
     * accepts.
     */
    constructor(owner: StateOwner) {
        kind = 20
        value = AtomicStates.create(LifecycleState.PENDING)
    }

    /**
     * Kind 7 wraps the content info read by the clip, flags, source and toString methods.
     */
    constructor(info: ContentInfo) {
        kind = 7
        value = info
    }
}
