/*
 * Builds an operator-facing lab sync panel as a vertical Android layout and sends .magpkg package
 * files from it to a fixed lab endpoint. A typed token is normalized and kept in encrypted shared
 * preferences. syncFiles filters the files, resolves the token and checks a stored consent
 * version, showing a consent dialog first when needed. It then uploads each file on a background
 * thread through PackagePrivacyGuard and LabNetworkSyncClient, and posts the totals back to the UI
 * thread. Every state change ends in updateSyncButton, which sets the button state and redraws the
 * diagnostics text from the shared fields.
 */
package com.obvovan.fieldmonitor

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Manual, operator-consented online lane for syncing .magpkg packages to the private lab.
 */
class LabSyncPanel(
    private val activity: Activity,
    private val packageProvider: () -> File?,
    private val statusSink: (String) -> Unit,
) {
    /**
     * Created on first use, so the encrypted store and its master key are only opened when a view,
     * sync or settings action first touches preferences.
     */
    private val prefs by lazy { encryptedPrefs(activity) }

    /**
     * Set only through setPackageAvailable. It gates the sync button, but not syncFiles or
     * syncNow.
     */
    private var packageAvailable = false
    /**
     * The view fields stay null until createView runs, so every access uses safe calls and does
     * nothing before then.
     */
    private var endpointView: TextView? = null
    private var tokenInput: EditText? = null
    private var syncButton: Button? = null
    private var diagnosticsView: TextView? = null
    /**
     * True from the start of a background upload until its result is posted back to the UI thread.
     * syncFiles and syncLastPackage return at once while it is set, so only one batch runs at a
     * time.
     */
    private var syncing = false
    /**
     * Shown as lastResult in the diagnostics text. Each action overwrites it with a clock-stamped
     * line.
     */
    private var lastSyncStatus = "never attempted"
    /**
     * Stops a second consent dialog from opening. The dismiss listener clears it, whether the
     * dialog closes by a button, the back key or an outside tap.
     */
    private var consentDialogVisible = false

    /**
     * Builds a new view tree on each call and points the view fields at the newest widgets. The
     * sync button starts disabled, and updateSyncButton at the end sets its real state once all
     * widgets exist.
     */
    fun createView(): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(24, 20, 24, 20)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(0, 0, 0, 16) }
            elevation = 2f

            addView(label(17f, Color.rgb(20, 40, 44), "Private sync"))
            addView(label(13f, Color.rgb(74, 88, 92), "Lab-only online lane. Sends .magpkg aggregates only to POST /lab/upload."))
            addView(label(13f, Color.rgb(104, 114, 118), "Rule: raw sensor streams and raw tracks are never auto-uploaded."))

            endpointView = label(13f, Color.rgb(20, 40, 44), "Endpoint: $DEFAULT_ENDPOINT").apply {
                setBackgroundColor(Color.rgb(246, 248, 250))
                setPadding(12, 10, 12, 10)
            }
            tokenInput = EditText(activity).apply {
                hint = "Lab token"
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                transformationMethod = PasswordTransformationMethod.getInstance()
                // Token text is never put back into the field. Only the hint shows whether a token
                // is stored.
                if (!prefs.getString(KEY_TOKEN, "").isNullOrBlank()) {
                    hint = "Lab token saved (leave blank to keep)"
                }
            }
            addView(endpointView)
            addView(tokenInput)

            diagnosticsView = label(12f, Color.rgb(20, 40, 44), "").apply {
                setBackgroundColor(Color.rgb(246, 248, 250))
                setPadding(12, 10, 12, 10)
            }
            addView(diagnosticsView)

            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Button(activity).apply {
                    text = "Save settings"
                    setOnClickListener { saveSettings() }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                syncButton = Button(activity).apply {
                    text = "Sync last package"
                    isEnabled = false
                    setOnClickListener { syncLastPackage() }
                }
                addView(syncButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 12
                })
            })

            addView(Button(activity).apply {
                text = "Clear saved token"
                setOnClickListener { clearSavedToken() }
            })
            addView(Button(activity).apply {
                text = "Download update APK"
                setOnClickListener { downloadUpdateApk() }
            })

            // Runs after syncButton and diagnosticsView are assigned, so the first render sees
            // every widget.
            updateSyncButton()
        }
    }

    fun setPackageAvailable(available: Boolean) {
        packageAvailable = available
        updateSyncButton()
    }

    /**
     * Public entry point that goes through the same provider check as the button.
     */
    fun syncNow() = syncLastPackage()

    /**
     * savedEndpoint always returns the constant, so this comes down to whether a non-blank token
     * is stored. A typed but unsaved token does not count here.
     */
    fun hasSavedSettings(): Boolean = savedEndpoint().isNotBlank() && tokenSaved()

    fun syncFiles(files: List<File>) {
        if (syncing) return
        // Keeps only existing files whose names end in .magpkg. For example, a.magpkg, b.json and
        // a deleted c.magpkg leave just a.magpkg.
        val packages = files.filter { it.exists() && it.name.endsWith(".magpkg") }
        if (packages.isEmpty()) {
            lastSyncStatus = "blocked at ${clockLabel()}: no pending packages"
            updateSyncButton()
            statusSink("Sync: no pending packages.")
            return
        }
        val endpoint = DEFAULT_ENDPOINT
        endpointView?.text = "Endpoint: $endpoint"
        // A typed token wins over the stored one. A blank field falls back to preferences, and
        // normalizedToken gives the final form.
        val rawToken = tokenInput?.text?.toString().orEmpty().ifBlank {
            prefs.getString(KEY_TOKEN, "") ?: ""
        }
        val token = LabNetworkSyncClient.normalizedToken(rawToken)
        // The endpoint is a non-blank constant, so in practice this only blocks on a blank token.
        if (endpoint.isBlank() || token.isBlank()) {
            lastSyncStatus = "blocked at ${clockLabel()}: endpoint/token missing"
            updateSyncButton()
            statusSink("Sync: endpoint and token are required.")
            return
        }

        // A typed token is stored before the consent check, so it is kept even if the operator
        // then declines. The field is cleared afterwards, so a retry from the dialog reads the
        // stored token.
        if (tokenInput?.text?.isNullOrBlank() == false) {
            prefs.edit()
                .putString(KEY_ENDPOINT, endpoint)
                .putString(KEY_TOKEN, token)
                .apply()
            LabNearbyClient.invalidate()
            tokenInput?.text?.clear()
            tokenInput?.hint = "Lab token saved (leave blank to keep)"
        }

        // Without an accepted consent version, the batch waits for the dialog. Its Contribute
        // button calls syncFiles again with the same file list.
        if (!LabUploadConsentPolicy.isAccepted(prefs.getString(KEY_UPLOAD_CONSENT_VERSION, null))) {
            requestUploadConsent(packages)
            return
        }

        // Set on the UI thread before the worker starts, so a second tap already sees it.
        syncing = true
        DiagnosticsLog.info(DiagnosticsSubsystem.SYNC, "sync attempt package_count=${packages.size}")
        lastSyncStatus = "started at ${clockLabel()}: ${packages.size} pending package(s)"
        updateSyncButton()
        statusSink("Sync started for ${packages.size} pending package(s)...")
        // The worker only touches local counters and the package files. Every field and view
        // update is posted back through runOnUiThread.
        Thread {
            var accepted = 0
            var failed = 0
            var sawCellStatus = false
            var confirmedCellDelta = 0
            val messages = mutableListOf<String>()
            // Each file is judged on its own. Syncable goes to upload, while Held and
            // GuardUnavailable count as failures with their reason. A decision of any other type
            // changes no counter.
            packages.forEach { file ->
                val decision = PackagePrivacyGuard.evaluate(activity, file)
                if (decision is PackagePrivacyDecision.Syncable) {
                    val guardedPackage = decision.guardedPackage
                    // The upload runs inside withEgress on the guarded payload. A Blocked result
                    // counts as a failure and writes no marker file.
                    when (val egress = PackagePrivacyGuard.withEgress(activity, guardedPackage) { payload ->
                        LabNetworkSyncClient.upload(endpoint, token, payload)
                    }) {
                        is PrivacyEgressResult.Completed -> {
                            val response = egress.value
                            if (response.accepted) {
                                // Confirmed counts add up across files, and only for responses
                                // that carry cell statuses. For example, 3 then 2 confirmed shows
                                // +5 in the summary.
                                if (response.hasCellStatuses) {
                                    sawCellStatus = true
                                    confirmedCellDelta += response.confirmedCount
                                }
                                // An accepted upload still counts as failed if its local marker
                                // could not be written.
                                val markerError = markSynced(guardedPackage, response)
                                if (markerError == null) accepted += 1 else {
                                    failed += 1; messages.add("${file.name}: $markerError")
                                }
                            } else {
                                failed += 1
                                // A rejected upload leaves a .failed marker holding the server
                                // message next to the package.
                                markFailed(file, response.message)
                                messages.add("${file.name}: ${response.message}")
                            }
                        }
                        is PrivacyEgressResult.Blocked -> {
                            failed += 1; messages.add("${file.name}: privacy blocked (${egress.reasonCode})")
                        }
                    }
                } else if (decision is PackagePrivacyDecision.Held) {
                    failed += 1; messages.add("${file.name}: privacy hold (${decision.reason.wireValue})")
                } else if (decision is PackagePrivacyDecision.GuardUnavailable) {
                    failed += 1; messages.add("${file.name}: privacy guard unavailable (${decision.reasonCode})")
                }
            }
            activity.runOnUiThread {
                syncing = false
                lastSyncStatus = "finished at ${clockLabel()}: accepted=$accepted, failed=$failed"
                val confirmedSummary = if (sawCellStatus) " confirmed +$confirmedCellDelta since last sync." else ""
                // Any message containing token_invalid replaces the summary with a re-entry hint,
                // even when other files in the batch were accepted.
                if (failed != 0 && messages.any { it.contains("token_invalid") }) {
                    statusSink("Sync: token rejected. Paste the current Lab token, Save settings, then retry.")
                    updateSyncButton()
                    return@runOnUiThread
                }
                // When there are failures, only the first two messages are listed. For example,
                // five failures show two reasons.
                statusSink(
                    if (failed == 0)
                        "Sync: accepted=$accepted.$confirmedSummary Local packages retained; ordinary cache keeps last 5 and privacy-held packages are preserved."
                    else
                        "Sync: accepted=$accepted, failed=$failed.$confirmedSummary ${messages.take(2).joinToString("; ")}"
                )
                updateSyncButton()
            }
        }.start()
    }

    private fun markSynced(
        guardedPackage: GuardedPackage,
        response: LabNetworkSyncClient.SyncVerdict,
    ): String? {
        return try {
            // With markerJson, the marker is that JSON with synced_at and message fields added.
            // Without it, the marker is a plain clock-and-message line.
            val marker = response.markerJson?.let {
                JSONObject(it)
                    .put("synced_at", clockLabel())
                    .put("message", response.message)
                    .toString()
            } ?: "${clockLabel()} ${response.message}"
            // A non-null result from writeSyncedMarker is treated as an error text. It is also
            // written as a .failed marker and returned, so null means success to the caller.
            PackagePrivacyGuard.writeSyncedMarker(guardedPackage, response.sha256, marker)
                ?.also { markFailed(guardedPackage.sourceFile, it) }
        } catch (e: Exception) {
            // Any exception, including unparsable markerJson, becomes an ERR string and a .failed
            // marker.
            DiagnosticsLog.error(
                DiagnosticsSubsystem.SYNC,
                "accepted upload marker write failed",
                e,
            )
            val message = "ERR: accepted but local marker failed (${e::class.java.simpleName})"
            markFailed(guardedPackage.sourceFile, message)
            message
        }
    }

    private fun markFailed(file: File, message: String) {
        try {
            // Deletes any .synced marker beside the package before writing .failed, so a later
            // failure does not leave an older success marker next to it. Write errors are only
            // logged.
            File(file.absolutePath + ".synced").delete()
            val failed = File(file.absolutePath + ".failed")
            failed.writeText(message, Charsets.UTF_8)
        } catch (e: Exception) {
            DiagnosticsLog.error(
                DiagnosticsSubsystem.SYNC,
                "failed upload marker write failed",
                e,
            )
        }
    }

    private fun saveSettings() {
        val endpoint = DEFAULT_ENDPOINT
        // A blank entry keeps the stored token. Only a non-blank normalized token replaces it and
        // calls LabNearbyClient.invalidate.
        val enteredToken = LabNetworkSyncClient.normalizedToken(tokenInput?.text?.toString().orEmpty())
        val editor = prefs.edit()
            .putString(KEY_ENDPOINT, endpoint)
        if (enteredToken.isNotBlank()) editor.putString(KEY_TOKEN, enteredToken)
        editor.apply()
        if (enteredToken.isNotBlank()) LabNearbyClient.invalidate()
        endpointView?.text = "Endpoint: $endpoint"
        tokenInput?.text?.clear()
        // The hint is chosen from what preferences hold after the edit. apply updates the
        // in-memory values at once, so this read already sees the change.
        tokenInput?.hint = if (prefs.getString(KEY_TOKEN, "").isNullOrBlank()) {
            "Lab token"
        } else {
            "Lab token saved (leave blank to keep)"
        }
        lastSyncStatus = "settings saved at ${clockLabel()}; endpoint fixed"
        statusSink("Lab sync settings saved in encrypted app storage. Token hidden.")
        updateSyncButton()
    }

    private fun clearSavedToken() {
        // The token key is removed and the endpoint is rewritten to the constant. The consent
        // version is left in place, so the next sync does not ask again.
        prefs.edit()
            .putString(KEY_ENDPOINT, DEFAULT_ENDPOINT)
            .remove(KEY_TOKEN)
            .apply()
        LabNearbyClient.invalidate()
        tokenInput?.text?.clear()
        tokenInput?.hint = "Lab token"
        lastSyncStatus = "token cleared at ${clockLabel()}"
        statusSink("Lab token cleared. Paste the current Lab token and Save settings.")
        updateSyncButton()
    }

    private fun syncLastPackage() {
        if (syncing) return
        // Uses only the provider's single file. A null result stops here, while a file that no
        // longer exists passes on and is filtered out by syncFiles.
        val packageFile = packageProvider()
        if (packageFile == null) {
            lastSyncStatus = "blocked at ${clockLabel()}: no package built"
            updateSyncButton()
            statusSink("Sync: no package built yet.")
            return
        }
        syncFiles(listOf(packageFile))
    }

    private fun requestUploadConsent(packages: List<File>) {
        // If a dialog is already open or the activity is finishing, nothing is shown and this sync
        // attempt is simply dropped.
        if (consentDialogVisible || activity.isFinishing) return
        consentDialogVisible = true
        AlertDialog.Builder(activity)
            .setTitle("Contribute to protected lab?")
            .setMessage(LabUploadConsentPolicy.DISCLOSURE)
            .setPositiveButton("Contribute") { _, _ ->
                prefs.edit()
                    .putString(
                        KEY_UPLOAD_CONSENT_VERSION,
                        LabUploadConsentPolicy.VERSION,
                    )
                    .commit()
                // The consent version is written with commit, not apply, so it is on disk before
                // the retried syncFiles reads it.
                syncFiles(packages)
            }
            .setNegativeButton("Keep local only") { _, _ ->
                lastSyncStatus = "cancelled at ${clockLabel()}: kept local only"
                statusSink("Sync cancelled. Package kept local only.")
                updateSyncButton()
            }
            .setOnDismissListener { consentDialogVisible = false }
            .show()
    }

    private fun updateSyncButton() {
        // A typed or a stored token both count here, unlike in hasSavedSettings. The button needs
        // a package, a token and no sync in progress.
        val tokenAvailable = !tokenInput?.text.isNullOrBlank() ||
            !(prefs.getString(KEY_TOKEN, "") ?: "").isBlank()
        val settingsAvailable = savedEndpoint().isNotBlank() && tokenAvailable
        syncButton?.isEnabled = packageAvailable && settingsAvailable && !syncing
        syncButton?.text = if (syncing) "Syncing..." else "Sync last package"
        // Diagnostics are redrawn on every button update, so they always match the button state
        // just set.
        renderSyncDiagnostics(settingsAvailable, tokenAvailable)
    }

    private fun savedEndpoint(): String = DEFAULT_ENDPOINT

    private fun renderSyncDiagnostics(settingsAvailable: Boolean, tokenAvailable: Boolean) {
        // Calls packageProvider on every redraw, so the file status follows the provider's current
        // answer. bytes shows 0 for a missing file.
        val file = packageProvider()
        val fileStatus = if (file == null) {
            "none"
        } else {
            "${file.name}, exists=${file.exists()}, bytes=${if (file.exists()) file.length() else 0L}"
        }
        diagnosticsView?.text = buildString {
            appendLine("Sync diagnostics")
            appendLine("build=0.3.30-lab")
            appendLine("endpoint=$DEFAULT_ENDPOINT")
            appendLine("tokenSaved=${if (tokenSaved()) "yes" else "no"}, tokenTyped=${if (tokenInput?.text.isNullOrBlank()) "no" else "yes"}")
            appendLine("packageAvailable=${if (packageAvailable) "yes" else "no"}, packageFile=$fileStatus")
            appendLine("buttonEnabled=${if (syncButton?.isEnabled == true) "yes" else "no"}, hasSettings=${if (settingsAvailable) "yes" else "no"}, hasToken=${if (tokenAvailable) "yes" else "no"}, syncing=${if (syncing) "yes" else "no"}")
            append("lastResult=$lastSyncStatus")
        }
    }

    private fun tokenSaved(): Boolean = !(prefs.getString(KEY_TOKEN, "") ?: "").isBlank()

    /**
     * Creates a new formatter on each call. Labels hold only the time of day, so entries from
     * different days look alike.
     */
    private fun clockLabel(): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    private fun downloadUpdateApk() {
        // The APK goes to the public Downloads folder and may use metered or roaming networks.
        // Installing it is left to the user from the notification.
        try {
            val request = DownloadManager.Request(Uri.parse(UPDATE_URL))
                .setTitle(UPDATE_FILENAME)
                .setDescription("FieldMonitor Lab manual update APK")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UPDATE_FILENAME)
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(request)
            lastSyncStatus = "update download started at ${clockLabel()}: id=$id"
            statusSink("Update APK download started. Open Android Downloads/notification to install manually.")
            updateSyncButton()
        } catch (e: Exception) {
            // If building or enqueueing the request throws, the code falls back to opening the
            // same URL with ACTION_VIEW.
            DiagnosticsLog.error(DiagnosticsSubsystem.SYNC, "APK update download handoff failed", e)
            lastSyncStatus = "update download fallback at ${clockLabel()}: ${e.javaClass.simpleName}"
            statusSink("Update download could not start in-app; opening direct APK link.")
            updateSyncButton()
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL)))
        }
    }

    /**
     * Shared builder for every plain text line in the panel. It sets text, size in sp, color and a
     * small vertical padding.
     */
    private fun label(sizeSp: Float, color: Int, text: String): TextView {
        return TextView(activity).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            setPadding(0, 2, 0, 2)
        }
    }

    companion object {
        /**
         * savedEndpoint and both settings paths use this constant. This class writes KEY_ENDPOINT
         * but never reads it back.
         */
        private const val DEFAULT_ENDPOINT = "https://lab-sync.example/lab/upload"
        internal const val KEY_ENDPOINT = "endpoint"
        internal const val KEY_TOKEN = "token"
        private const val KEY_UPLOAD_CONSENT_VERSION = "upload_consent_version"
        private const val UPDATE_URL = "https://lab-sync.example/downloads/FieldMonitor-Lab-latest.apk"
        private const val UPDATE_FILENAME = "FieldMonitor-Lab-latest.apk"

        /**
         * Each call builds or loads an AES256-GCM master key and opens the fieldmonitor_lab_sync
         * store, with keys encrypted by AES256-SIV and values by AES256-GCM. Internal visibility
         * lets other code in the module open the same store.
         */
        internal fun encryptedPrefs(context: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                "fieldmonitor_lab_sync",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
