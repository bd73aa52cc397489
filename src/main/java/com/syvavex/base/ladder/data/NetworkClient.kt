/*
 * Gives BaseNetwork's request behaviour a concrete class with no additions.
 */
package com.syvavex.base.ladder.data

class NetworkClient: BaseNetwork()
