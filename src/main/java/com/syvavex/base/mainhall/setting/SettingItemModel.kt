package com.syvavex.base.mainhall.setting

/**
 * One row of the settings list, read from res/xml/preferences: a switch stored under key, or a
 * separator when all three are null.
 */
data class SettingItemModel(val key: String?, val title: String?, val defaultBoolean: Boolean?)
