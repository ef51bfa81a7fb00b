// Stand-in for appcompat's ActionMenuView (not served by a reachable registry): a plain view with
// the two fields TypedHolder reads, r0 (its menu callback host) and w0 (its item click listener).
package androidx.appcompat.widget

import android.content.Context
import android.view.View
import unnamed.MenuCallbackHost

class ActionMenuView(context: Context) : View(context) {
    @JvmField
    var r0: MenuCallbackHost? = null

    @JvmField
    var w0: Any? = null
}
