package com.obvovan.fieldmonitor

/**
 * Coalesces live pans to one backend query at a time, retaining only the newest
 * waiting view. Exact token match lets callbacks from a replaced request be
 * ignored safely.
 */
class NearbyRequestCoordinator {
    /**
     * At most one request runs at a time, and at most one waits behind it.
     */
    private var active: NearbyRequestToken? = null
    private var queued: NearbyRequestToken? = null
    /**
     * Only a completion whose generation equals this value is delivered, so an answer for an
     * outdated view is dropped.
     */
    private var latestGeneration = 0L
    private var nextGeneration = 1L
    
    @Synchronized
    fun request(key: NearbyCacheKey): NearbyRequestPlan {
        // A request for a key that is already running or waiting joins that request instead of
        // issuing another, and makes it the newest view again.
        active?.takeIf { it.key == key }?.let { latestGeneration = it.generation; return NearbyRequestPlan.Wait(it) }
        queued?.takeIf { it.key == key }?.let { latestGeneration = it.generation; return NearbyRequestPlan.Wait(it) }
        val token = NearbyRequestToken(key, nextGeneration++)
        latestGeneration = token.generation
        if (active == null) {
            active = token
            return NearbyRequestPlan.Start(token)
        }
        // The earlier waiting token is returned so the caller can discard it.
        val replaced = queued
        queued = token
        return NearbyRequestPlan.Queue(token, replaced)
    }
    
    @Synchronized
    fun complete(token: NearbyRequestToken): NearbyRequestCompletion {
        // Tokens that were replaced or invalidated complete with no effect.
        if (active != token) return NearbyRequestCompletion(false, null)
        active = null
        val next = queued
        queued = null
        // The queued token becomes active at once, and the caller starts it from next.
        active = next
        return NearbyRequestCompletion(deliver = token.generation == latestGeneration, next = next)
    }
    
    @Synchronized
    fun isActive(token: NearbyRequestToken): Boolean = active == token
    
    /**
     * Advances the generation boundary and drops the active and queued
     * requests. Previously issued callbacks become stale and must not be
     * delivered.
     */
    @Synchronized
    fun invalidate(): List<NearbyRequestToken> {
        // Takes a fresh generation that no issued token holds, so nothing issued before this call
        // is delivered.
        latestGeneration = nextGeneration++
        val cancelled = listOfNotNull(active, queued)
        active = null
        queued = null
        return cancelled
    }
}
