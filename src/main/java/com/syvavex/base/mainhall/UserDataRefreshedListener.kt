package com.syvavex.base.mainhall

import com.syvavex.base.authorization.RefreshUserDataTask

/**
 * Refresh results are deliberately ignored.
 */
class UserDataRefreshedListener : RefreshUserDataTask.OnRefreshUserDataListener {
    override fun onRefreshSuccess(userData: Map<String, String>) {
    }
}
