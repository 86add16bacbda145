/*
 * Severity of an entry; DiagnosticsCodec stores it by enum name.
 */
package com.obvovan.fieldmonitor

public enum class DiagnosticsLevel { INFO, WARN, ERROR }
