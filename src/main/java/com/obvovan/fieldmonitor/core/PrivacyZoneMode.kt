/*
 * In session and package filtering, STRICT zones drop everything, while BALANCED zones only remove
 * nearby data.
 */
package com.obvovan.fieldmonitor.core

enum class PrivacyZoneMode {
    STRICT,
    BALANCED,
}
