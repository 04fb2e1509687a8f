/*
 * Holds a version number and a building flag, defaulting to zero and false.
 */
package com.elvarex.cloudstream3.contentlayer.cartoons

data class CartoonStatus(val version: Int = 0, val building: Boolean = false)
