/*
 * Keeps an in-memory ring of redacted diagnostic entries and mirrors it to storage on one
 * background daemon thread. Logging does nothing until initialize has supplied a context, which
 * also loads any saved entries. Each record appends under the shared lock, bumps a generation
 * counter and queues at most one pending write, which persistLatest repeats until the generation
 * stops changing. clearBlocking empties the buffer and runs the delete on the same executor, so it
 * cannot overlap a queued background write. fatalSync writes on the calling thread instead.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DiagnosticsLog {
    const val MAX_ENTRIES = 500
    const val MAX_PERSISTED_BYTES = 256 * 1024
    const val MAX_TEXT_CHARS = 16 * 1024
    const val MAX_STACK_FRAMES = 20
    /**
     * Guards the buffer and every mutable field below; DiagnosticsStore.write is called outside
     * it, so logging threads do not wait on the write.
     */
    private val lock = Any()
    /**
     * One thread runs writes and deletes in submission order; daemon, so a pending task does not
     * keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "diagnostics-log-writer").apply { isDaemon = true }
    }
    private val buffer = DiagnosticsRingBuffer()
    private var appContext: Context? = null
    /**
     * Bumped on every add and clear; persistLatest compares it before and after a write to spot
     * entries that arrived during the write.
     */
    private var generation = 0L
    /**
     * True while a persistLatest task is queued or running, so a burst of records shares one task.
     */
    private var writeScheduled = false
    /**
     * Set while clearBlocking deletes the store, so record queues no write then; clearBlocking
     * flushes those entries itself afterwards.
     */
    private var clearing = false
    private var persistenceReason: String? = null
    private var persistenceFailure: Throwable? = null

    fun initialize(context: Context) {
        synchronized(lock) {
            // Only the first call has any effect; later calls are ignored, even with a different
            // context.
            if (appContext != null) return
            appContext = context.applicationContext
            val loaded = DiagnosticsStore.load(context.applicationContext)
            // Missing leaves the buffer empty; Unavailable keeps its reason for persistenceError
            // while logging goes on in memory.
            when (loaded) {
                DiagnosticsLoadState.Missing -> Unit
                is DiagnosticsLoadState.Ready -> buffer.replace(loaded.entries)
                is DiagnosticsLoadState.Unavailable -> {
                    persistenceReason = loaded.reasonCode
                    persistenceFailure = loaded.cause
                }
            }
        }
    }

    fun info(subsystem: DiagnosticsSubsystem, message: String) {
        record(DiagnosticsLevel.INFO, subsystem, message)
    }

    fun warn(
        subsystem: DiagnosticsSubsystem,
        message: String,
        throwable: Throwable? = null,
        sensitiveValues: Collection<String> = emptyList(),
    ) {
        record(DiagnosticsLevel.WARN, subsystem, message, throwable, sensitiveValues)
    }

    fun error(
        subsystem: DiagnosticsSubsystem,
        message: String,
        throwable: Throwable? = null,
        sensitiveValues: Collection<String> = emptyList(),
    ) {
        record(DiagnosticsLevel.ERROR, subsystem, message, throwable, sensitiveValues)
    }

    /**
     * Writes on the caller's thread rather than waiting for the executor; any failure from the
     * write is discarded.
     */
    fun fatalSync(subsystem: DiagnosticsSubsystem, message: String, throwable: Throwable) {
        record(DiagnosticsLevel.ERROR, subsystem, message, throwable)
        // Without initialize there is nowhere to write, and record has already dropped the entry.
        val context = synchronized(lock) { appContext } ?: return
        val entries = synchronized(lock) { buffer.oldestFirst() }
        runCatching { DiagnosticsStore.write(context, entries) }
    }

    fun newestFirst(): List<DiagnosticsEntry> = synchronized(lock) { buffer.newestFirst() }

    /**
     * Yields a string such as "reason; exception=java.io.IOException: msg; api=34; abi=arm64-v8a",
     * with the root cause message redacted, or null when no reason is set.
     */
    fun persistenceError(): String? =
        synchronized(lock) {
            val reason = persistenceReason ?: return@synchronized null
            val failure = persistenceFailure?.rootCause()
            buildString {
                append(reason)
                if (failure != null) {
                    append("; exception=").append(failure.javaClass.name)
                    failure.message?.takeIf(String::isNotBlank)?.let { message ->
                        append(": ").append(DiagnosticsRedactor.redact(message))
                    }
                }
                append("; api=").append(Build.VERSION.SDK_INT)
                append("; abi=").append(Build.SUPPORTED_ABIS.joinToString(","))
            }
        }

    /**
     * Blocks until the executor has run the delete, which comes after any task already queued;
     * returns whether the delete succeeded.
     */
    fun clearBlocking(context: Context): Boolean {
        val appContext = context.applicationContext
        synchronized(lock) {
            buffer.clear()
            // An in-flight persistLatest sees the changed generation and writes again from the
            // now-empty buffer before the queued delete runs.
            generation += 1L
            clearing = true
        }
        val deleted = runCatching {
            executor.submit(Callable { DiagnosticsStore.clear(appContext) }).get()
        }.getOrDefault(false)
        synchronized(lock) {
            persistenceReason = if (deleted) null else "diagnostics_store_delete_failed"
            persistenceFailure = null
            clearing = false
            // Entries recorded while clearing was set queued no write, so one is queued here
            // unless a task is already pending.
            if (buffer.oldestFirst().isNotEmpty() && !writeScheduled) {
                writeScheduled = true
            } else {
                return deleted
            }
        }
        executor.execute { persistLatest(appContext) }
        return deleted
    }

    private fun record(
        level: DiagnosticsLevel,
        subsystem: DiagnosticsSubsystem,
        message: String,
        throwable: Throwable? = null,
        sensitiveValues: Collection<String> = emptyList(),
    ) {
        // Entries logged before initialize are dropped.
        val context = synchronized(lock) { appContext } ?: return
        // Built outside the lock, so redaction and the stack walk do not block other threads.
        val entry = createEntry(level, subsystem, message, throwable, sensitiveValues)
        synchronized(lock) {
            buffer.add(entry)
            generation += 1L
            // Either the pending task picks this entry up or clearBlocking flushes it after its
            // delete.
            if (writeScheduled || clearing) return
            writeScheduled = true
        }
        executor.execute { persistLatest(context) }
    }

    // Keeps writing snapshots until no new entry arrived during the last write.
    private fun persistLatest(context: Context) {
        while (true) {
            val (snapshotGeneration, snapshot) = synchronized(lock) {
                generation to buffer.oldestFirst()
            }
            // Runs outside the lock so record can keep adding; the result only updates the
            // reported reason.
            val state = DiagnosticsStore.write(context, snapshot)
            synchronized(lock) {
                val unavailable = state as? DiagnosticsLoadState.Unavailable
                persistenceReason = unavailable?.reasonCode
                persistenceFailure = unavailable?.cause
                // For example, a snapshot taken at generation 7 with two records during the write
                // leaves 9, so the loop writes again.
                if (generation == snapshotGeneration) {
                    writeScheduled = false
                    return
                }
            }
        }
    }

    /**
     * A non-blank exception message is appended before redaction so both go through the same
     * rules; "save failed" with IOException("disk full") becomes "save failed;
     * exception_message=disk full".
     */
    private fun createEntry(
        level: DiagnosticsLevel,
        subsystem: DiagnosticsSubsystem,
        message: String,
        throwable: Throwable?,
        sensitiveValues: Collection<String>,
    ): DiagnosticsEntry =
        DiagnosticsEntry(
            id = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            level = level,
            subsystem = subsystem,
            message = DiagnosticsRedactor.redact(
                throwable?.message?.takeIf(String::isNotBlank)?.let { "$message; exception_message=$it" } ?: message,
                sensitiveValues,
            ),
            exceptionClass = throwable?.let { DiagnosticsRedactor.redact(it.javaClass.name, sensitiveValues) },
            stackTrace = throwable?.let(::stackLines).orEmpty()
                .map { DiagnosticsRedactor.redact(it, sensitiveValues) },
            appVersion = "0.3.30-lab",
            buildFlavor = "lab",
            apiLevel = Build.VERSION.SDK_INT,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
        )

    /**
     * Walks the cause chain, adding a "Caused by" line before each cause, and stops at
     * MAX_STACK_FRAMES: a 15-frame throwable with a cause gives 15 frames, one Caused by line and
     * 4 of the cause's frames.
     */
    private fun stackLines(throwable: Throwable): List<String> {
        val lines = ArrayList<String>(MAX_STACK_FRAMES)
        var current: Throwable? = throwable
        while (current != null && lines.size < MAX_STACK_FRAMES) {
            if (current !== throwable) {
                lines += "Caused by: ${current.javaClass.name}: ${current.message.orEmpty()}"
            }
            current.stackTrace.take(MAX_STACK_FRAMES - lines.size).mapTo(lines) { "at $it" }
            // Stops at a throwable that is its own cause; longer cycles still end, since each
            // round adds a Caused by line toward the cap.
            current = current.cause?.takeIf { it !== current }
        }
        return lines.take(MAX_STACK_FRAMES)
    }

    /**
     * The seen set stops a cyclic cause chain from looping forever; the throwable where the cycle
     * is found is returned.
     */
    private fun Throwable.rootCause(): Throwable {
        var current = this
        val seen = mutableSetOf<Throwable>()
        while (current.cause != null && seen.add(current)) current = current.cause!!
        return current
    }
}
