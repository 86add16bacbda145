/*
 * Screens that decide monitoring; OTHER always yields no monitoring request.
 */
package com.obvovan.fieldmonitor

enum class DisplayMonitoringSurface { CAPTURE, FIELD, MAP, SENSORS, OTHER }
