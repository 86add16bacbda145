/*
 * Writes a Ready plan's model to the file as UTF-8 package JSON; any other plan writes nothing.
 */
package com.obvovan.fieldmonitor.core

import java.io.File

object PrivacyPackageCommitter {
    fun write(plan: PrivacyPackagePlan, file: File): File? {
        val ready = plan as? PrivacyPackagePlan.Ready ?: return null
        // Creates any missing parent directories first, so the write can reach the target path.
        file.parentFile?.mkdirs()
        file.writeText(MagpkgWriter.packageJson(ready.model), Charsets.UTF_8)
        return file
    }
}
