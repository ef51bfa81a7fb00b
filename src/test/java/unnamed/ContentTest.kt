/*
 * Tests of TypedHolder over a ContentInfo and over feature sets: the ContentSource getters give
 * the wrapped info's parts, toString depends on the holder's kind, and the set constructor builds
 * a map keyed by FeatureKey's class.
 */
package unnamed

import android.content.ClipData
import android.view.ContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @Test
    fun contentInfoHolderGivesItsPartsAndPrintsAsCompat() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD)
            .setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
            .build()
        val holder = TypedHolder(info)
        assertSame(clip, holder.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, holder.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, holder.getSource())
        assertSame(info, holder.getContentInfo())
        assertEquals("ContentInfoCompat{$info}", holder.toString())
    }

    @Test
    fun toStringPrintsTheFeatureSetOnlyForKindOne() {
        val features = linkedSetOf("a", "b")
        assertEquals("ResolvedFeatureGroup(features=[a, b])", TypedHolder(features, 1).toString())
        // Any kind other than 1 falls back to the default Object.toString form.
        assertTrue(TypedHolder(features, 2).toString().startsWith("unnamed.TypedHolder@"))
    }

    @Test
    fun featureSetConstructorKeepsTheLastFeatureUnderOneKey() {
        val holder = TypedHolder(linkedSetOf(FeatureEntry("first"), FeatureEntry("last")))
        // Both entries share one key, so the later one in iteration order wins.
        assertEquals(mapOf(FeatureKey::class.java to "last"), holder.value)
        // An empty set gives an empty map.
        assertEquals(emptyMap<Any, Any>(), TypedHolder(emptySet<Any>()).value)
    }
}
