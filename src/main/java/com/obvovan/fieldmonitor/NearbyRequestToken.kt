/*
 * The generation keeps tokens for the same key issued at different times distinct.
 */
package com.obvovan.fieldmonitor

data class NearbyRequestToken(val key: NearbyCacheKey, val generation: Long)
