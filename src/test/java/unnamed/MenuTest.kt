/*
 * Robolectric tests of TypedHolder's menu roles over an ActionMenuView and a CompatDelegate.
 * recordingWindow replaces an activity window's callback with a proxy that logs each call's method
 * name and first argument and asserts that the second argument is the test's menu. The tests set
 * the view's r0 and w0 and the providers of the toolbar's D0 directly.
 */
package unnamed

import android.app.Activity
import android.view.Window
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val context = RuntimeEnvironment.getApplication()
    private val menu = RoboMenu(context)
    private val calls = ArrayList<String>()

    // A window whose callback records each call as "name featureId".
    private fun recordingWindow(): Window {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // Boolean methods return false and all others null, so the window sees each call as
        // unhandled.
        window.callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            calls.add("${method.name} ${args?.get(0)}")
            assertSame(menu, args?.get(1))
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as Window.Callback
        return window
    }

    @Test
    fun addMenuCallbackHandsTheMenuToR0() {
        val view = ActionMenuView(context)
        // Before r0 is set, the call is expected to do nothing and not throw.
        TypedHolder(view, 2).addMenuCallback(menu)
        val received = ArrayList<MenuModel?>()
        view.r0 = object : MenuCallbackHost {
            override fun addMenuCallback(callback: MenuModel?) {
                received.add(callback)
            }
        }
        TypedHolder(view, 2).addMenuCallback(menu)
        assertEquals(listOf(menu), received)
    }

    @Test
    fun openMenuTellsTheWindowCallback() {
        val window = recordingWindow()
        assertTrue(TypedHolder(CompatDelegate(window), 2).openMenu(menu))
        // A single onMenuOpened call for feature 108 is expected.
        assertEquals(listOf("onMenuOpened 108"), calls)
        window.callback = null
        // With no callback, openMenu still returns true and does not throw.
        assertTrue(TypedHolder(CompatDelegate(window), 2).openMenu(menu))
    }

    @Test
    fun setMenuStateClosesTheActionMenuEitherWay() {
        val window = recordingWindow()
        TypedHolder(CompatDelegate(window), 2).setMenuState(menu, true)
        TypedHolder(CompatDelegate(window), 2).setMenuState(menu, false)
        // Both visibility values close the menu the same way.
        assertEquals(listOf("onPanelClosed 108", "onPanelClosed 108"), calls)
        window.callback = null
        TypedHolder(CompatDelegate(window), 2).setMenuState(menu, false)
    }

    @Test
    fun onMenuItemSelectedStopsAtTheFirstProviderThatHandlesIt() {
        val view = ActionMenuView(context)
        val item = menu.add("first")
        // With no w0 set yet, the item is not handled.
        assertFalse(TypedHolder(view, 2).onMenuItemSelected(menu, item))

        val toolbar = Toolbar(context)
        view.w0 = TypedHolder(toolbar, 2)
        val asked = ArrayList<String>()
        toolbar.D0.providers.add(MenuProviderEntry { asked.add("a"); false })
        // Only provider a is present, and it returns false, so the item is not handled.
        assertFalse(TypedHolder(view, 2).onMenuItemSelected(menu, item))
        toolbar.D0.providers.add(MenuProviderEntry { asked.add("b"); true })
        toolbar.D0.providers.add(MenuProviderEntry { asked.add("c"); true })
        assertTrue(TypedHolder(view, 2).onMenuItemSelected(menu, menu.add("second")))
        // Providers are asked in order: a once for each selection, then b, which handles the item,
        // so c is never asked.
        assertEquals(listOf("a", "a", "b"), asked)
    }
}
