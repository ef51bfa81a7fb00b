// Stand-in for the barcode-scanner Capacitor plug-in (its host, Capacitor, is not here): the
// implementation passes each module install (state, progress) on to the plug-in's listeners.
package barcodescanner

fun interface InstallProgressListener {
    fun onProgress(state: Int, progress: Int?)
}

class BarcodeScannerPlugin {
    @JvmField
    val listeners = ArrayList<InstallProgressListener>()

    @JvmField
    val implementation = BarcodeScanner(this)
}

class BarcodeScanner(private val plugin: BarcodeScannerPlugin) {
    fun notifyGoogleBarcodeScannerModuleInstallProgressListener(state: Int, progress: Int?) {
        plugin.listeners.forEach { it.onProgress(state, progress) }
    }
}
