// Stand-in for camera2's ExtraCroppingQuirk (androidx.camera is not served by a reachable
// registry): applies to the device models listed here.
package androidx.camera.camera2.compat.quirk

class ExtraCroppingQuirk {
    companion object {
        @JvmField
        val MODELS = listOf("SM-T580", "SM-J710MN")
    }
}
