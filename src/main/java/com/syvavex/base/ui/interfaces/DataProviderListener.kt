/*
 * Keeps a list of listeners and forwards the leave-table event to each of them in registration
 * order, through one lazily created shared instance.
 */
package com.syvavex.base.ui.interfaces

class DataProviderListener {
    private val dataProviderListener = ArrayList<DataProviderListenerIface>()

    fun registerDataProviderListener(listener: DataProviderListenerIface) {
        // Duplicates are kept, so a listener added twice is called twice; each remove call drops
        // one occurrence.
        dataProviderListener.add(listener)
    }

    fun unregisterDataProviderListener(listener: DataProviderListenerIface) {
        dataProviderListener.remove(listener)
    }

    fun startMainHallActivityWhenLeaveTable() {
        val size = dataProviderListener.size
        for (i in 0 until size) {
            val dpl = dataProviderListener[i]
            dpl.startMainHallActivityWhenLeaveTable()
        }
    }

    companion object {
        @get:JvmName("instance")
        val instance: DataProviderListener by lazy {
            DataProviderListener()
        }

        fun getInstance() = instance
    }
}
