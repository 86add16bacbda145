package com.obvovan.fieldmonitor.core

/**
 * The policy name and the buffer value describe the same 50 m rule and should change together.
 */
const val PRIVACY_ZONE_POLICY = "privacy_zone_fixed_50m_v1"
const val PRIVACY_ZONE_BUFFER_M = 50.0
