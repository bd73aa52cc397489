package com.syvavex.base.menu

import android.view.View
import android.view.ViewGroup
import com.syvavex.base.BaseActivity

/**
 * A screen with the grid menu. The menu is built on first show: onCreateMenu adds its buttons
 * once, onUpdateMenu adjusts them before every show.
 */
abstract class BaseMenuActivity : BaseActivity(), OnMenuItemClickListener {

    protected lateinit var menu: MenuView

    /** Number of button columns in the menu grid. */
    protected abstract val menuColumnsCount: Int

    /** The screen's root view, dimmed while the menu is shown over it. */
    protected abstract fun getLayoutRootElement(): View?

    protected open fun onCreateMenu() {}

    protected open fun onUpdateMenu() {}

    /** Shows the menu, or closes it when it is already shown. */
    fun showMenu() {
        // The menu is built only on the first show; later shows reuse it.
        if (!::menu.isInitialized) {
            menu = MenuView(this)
            menu.setColumnsCount(menuColumnsCount)
            // Hidden until the end of this call makes it visible.
            menu.visibility = View.GONE
            menu.setOnClickListener { hideMenu() }
            menu.setOnMenuItemClickListener { id ->
                hideMenu()
                onMenuItemClick(id)
            }
            addContentView(menu, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Called after the menu is attached, so buttons added here land in a live view.
            onCreateMenu()
        }
        if (menu.visibility == View.VISIBLE) {
            hideMenu()
            return
        }
        // Runs before rebuild so its changes appear in this show.
        onUpdateMenu()
        menu.rebuild()
        menu.visibility = View.VISIBLE
        menu.bringToFront()
        // Dims the screen under the menu; hideMenu restores full opacity.
        getLayoutRootElement()?.alpha = 0.5f
    }

    private fun hideMenu() {
        menu.visibility = View.GONE
        getLayoutRootElement()?.alpha = 1f
    }
}
