// Stand-in for appcompat's Toolbar (not served by a reachable registry): a plain view whose D0
// holds the menu providers that selected items go through.
package androidx.appcompat.widget

import android.content.Context
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuProviderEntry

class Toolbar(context: Context) : View(context) {
    @JvmField
    val D0 = MenuHost()

    class MenuHost {
        @JvmField
        val providers = CopyOnWriteArrayList<MenuProviderEntry>()
    }
}
