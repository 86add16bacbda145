/*
 * Startup privacy outcomes, chosen by PrivacyBootstrapPolicy.decide.
 */
package com.obvovan.fieldmonitor

internal enum class PrivacyBootstrapKind { PREFEATURE, MIGRATE_PZ1, ENFORCED, UNAVAILABLE }
