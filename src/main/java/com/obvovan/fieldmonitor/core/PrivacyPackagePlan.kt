/*
 * Planning outcome: either a model ready to write, or a reason code with no package.
 */
package com.obvovan.fieldmonitor.core

sealed class PrivacyPackagePlan {
    data class Ready(val model: PackageBuildModel) : PrivacyPackagePlan()
    data class NoPackage(
        val reasonCode: String,
        val clearRawSession: Boolean,
    ) : PrivacyPackagePlan()
}
