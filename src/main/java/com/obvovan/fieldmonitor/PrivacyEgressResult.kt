/*
 * Outcome of a gated egress: either a value or a block reason code.
 */
package com.obvovan.fieldmonitor

sealed class PrivacyEgressResult<out T> {
    data class Completed<T>(val value: T) : PrivacyEgressResult<T>()
    data class Blocked(val reasonCode: String) : PrivacyEgressResult<Nothing>()
}
