/*
 * Row model holding a caption, which is displayed with its own header layout.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

data class Header(val caption: String) : Item()
