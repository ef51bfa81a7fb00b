// Content-info access and the feature set entries of TypedHolder.
package unnamed

import android.content.ClipData
import android.view.ContentInfo

interface ContentSource {
    fun getClip(): ClipData

    fun getFlags(): Int

    fun getContentInfo(): ContentInfo

    fun getSource(): Int
}

// Used only as the key of a feature map.
class FeatureKey

class FeatureEntry(@JvmField val feature: Any?)
