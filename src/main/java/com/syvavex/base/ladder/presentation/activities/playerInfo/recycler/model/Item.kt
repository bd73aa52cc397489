package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

/**
 * One row of the player info list; the adapter picks the layout from the concrete subclass.
 */
abstract class Item
