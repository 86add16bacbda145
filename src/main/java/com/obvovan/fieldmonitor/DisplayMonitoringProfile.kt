/*
 * Monitoring levels: none, the live map cursor only, or every sensor.
 */
package com.obvovan.fieldmonitor

enum class DisplayMonitoringProfile { OFF, LIVE_CURSOR, ALL_SENSORS }
