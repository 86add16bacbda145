/*
 * Outcome of looking up a keystore alias: absent, holding a secret key, or unreadable with a
 * cause.
 */
package com.obvovan.fieldmonitor

import javax.crypto.SecretKey

internal sealed class PrivacyKeyState {
    object Missing : PrivacyKeyState()

    data class Present(
        val key: SecretKey,
    ) : PrivacyKeyState()

    data class Unavailable(
        val cause: Throwable,
    ) : PrivacyKeyState()
}
