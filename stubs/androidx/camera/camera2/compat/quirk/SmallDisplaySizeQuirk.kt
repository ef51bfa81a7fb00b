// Stand-in for camera2's SmallDisplaySizeQuirk (androidx.camera is not served by a reachable
// registry): applies to the device models listed here.
package androidx.camera.camera2.compat.quirk

class SmallDisplaySizeQuirk {
    companion object {
        @JvmField
        val MODELS = listOf("SM-A127F", "REDMI NOTE 8")
    }
}
