/*
 * Statistic row whose value can be reassigned after creation, and whose optional listener receives
 * the item itself as its argument.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

data class StatisticsItem(val caption: String,
                          var value: String?,
                          val isClickable: Boolean = false,
                          val onClickListener: ((StatisticsItem) -> Unit)? = null) : Item()
