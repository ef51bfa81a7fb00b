// Menu roles of TypedHolder and the delegate and provider types they route through.
package unnamed

import android.view.MenuItem
import android.view.Window

// The menu type that Window.Callback.onMenuOpened takes.
typealias MenuModel = android.view.Menu

interface MenuCallbackHost {
    fun addMenuCallback(callback: MenuModel?)
}

interface MenuOpener {
    fun openMenu(menu: MenuModel?): Boolean

    fun setMenuState(menu: MenuModel?, isVisible: Boolean)
}

interface MenuItemSelector {
    fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean
}

/**
 * Compat delegate of an activity's window; its action menu is closed by telling the window's
 * callback that panel 108, the support action bar, closed.
 */
class CompatDelegate(@JvmField val window: Window) {
    fun closeActionMenu(menu: MenuModel?) {
        window.callback?.onPanelClosed(108, menu)
    }
}

// Handed in by the library's caller: says whether it took the selected item.
fun interface MenuProvider {
    fun handleItemSelected(): Boolean
}

class MenuProviderEntry(@JvmField val provider: MenuProvider)
