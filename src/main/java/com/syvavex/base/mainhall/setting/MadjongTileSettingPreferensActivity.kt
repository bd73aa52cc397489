/*
 * Shows the tile settings as a system preference screen whose entries and storage come entirely
 * from the tile_setting XML resource.
 */
package com.syvavex.base.mainhall.setting

import android.os.Bundle
import android.preference.PreferenceActivity

import com.syvavex.base.R

class MadjongTileSettingPreferensActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.tile_setting)
    }
}
