/*
 * Three-way result of a position check: allow, block or unavailable.
 */
package com.obvovan.fieldmonitor.core

enum class PrivacyPositionDecision {
    ALLOW,
    BLOCK,
    UNAVAILABLE,
}
