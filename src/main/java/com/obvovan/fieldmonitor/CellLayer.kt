/*
 * Fixed set of three layers that a cell can belong to.
 */
package com.obvovan.fieldmonitor

enum class CellLayer { LIVE, LOCAL_BUBBLE, LAB_NEARBY }
