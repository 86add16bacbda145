package com.obvovan.fieldmonitor

import java.util.Base64

/**
 * Fixed-size 8x8 coverage mask for one cell.
 *
 * Bit 0 corresponds to row 0, col 0. Bits are stored in a deterministic MSB-first byte order:
 * `index / 8` selects the byte and `7 - (index % 8)` selects the bit within that byte. Encoding
 * produces lowercase hex; decoding also accepts Base64.
 */
data class CoverageMask8x8(val filled: BooleanArray) {
    init {
        require(filled.size == CELL_COUNT) { "coverage_mask_8x8 requires 64 bits" }
    }

    /**
     * This is computed once at construction, because the array length is fixed at 64.
     */
    val filledCount: Int = filled.count { it }

    fun isFilled(row: Int, col: Int): Boolean =
        row in 0 until RESOLUTION && col in 0 until RESOLUTION && filled[row * RESOLUTION + col]

    fun filledIndexes(): List<Int> =
        filled.indices.filter { filled[it] }

    fun toHex(): String =
        encode(filledIndexes())

    companion object {
        const val RESOLUTION = 8

        const val CELL_COUNT = RESOLUTION * RESOLUTION

        fun index(row: Int, col: Int): Int? =
            if (row in 0 until RESOLUTION && col in 0 until RESOLUTION) row * RESOLUTION + col else null

        fun row(index: Int): Int {
            require(index in 0 until CELL_COUNT) { "coverage index out of range" }
            return index / RESOLUTION
        }

        fun col(index: Int): Int {
            require(index in 0 until CELL_COUNT) { "coverage index out of range" }
            return index % RESOLUTION
        }

        fun fromIndexes(indexes: Iterable<Int>): CoverageMask8x8 {
            val filled = BooleanArray(CELL_COUNT)
            indexes.forEach { index ->
                require(index in filled.indices) { "coverage index out of range" }
                filled[index] = true
            }
            return CoverageMask8x8(filled)
        }

        fun encode(indexes: Iterable<Int>): String =
            encodeFilled(fromIndexes(indexes).filled)

        /**
         * Lists the cells whose centres lie within the radius of the centre cell, measured in
         * cell units; the centre cell is always included.
         */
        fun indexesWithinRadius(
            centerRow: Int,
            centerCol: Int,
            radiusM: Double,
            cellSizeM: Double,
        ): List<Int> {
            require(radiusM >= 0.0) { "radius must be non-negative" }
            require(cellSizeM > 0.0) { "cell size must be positive" }
            // A centre outside the 8x8 grid yields an empty list rather than an error.
            val centerIndex = index(centerRow, centerCol) ?: return emptyList()
            // The divisor is cellSizeM / 8, the size of one mask sub-cell. For example, a cell
            // size of 80 m and a radius of 20 m give a radius of 2, which selects the 13 positions
            // with dRow² + dCol² <= 4.
            val radiusCells = radiusM / (cellSizeM / RESOLUTION)
            val radiusCellsSquared = radiusCells * radiusCells
            return (0 until CELL_COUNT)
                .filter { candidate ->
                    val deltaRow = row(candidate) - centerRow
                    val deltaCol = col(candidate) - centerCol
                    // The epsilon keeps cells at exactly the radius from being dropped by
                    // floating-point rounding.
                    deltaRow * deltaRow + deltaCol * deltaCol <= radiusCellsSquared + GEOMETRY_EPSILON
                }
                .let { if (centerIndex in it) it else it + centerIndex }
                .sorted()
        }

        /**
         * Parses a 16-digit hex mask or a Base64 mask; returns null when the input is blank or
         * does not decode to exactly 8 bytes.
         */
        fun decode(encoded: String?): CoverageMask8x8? {
            val value = encoded?.trim().orEmpty()
            if (value.isEmpty()) return null
            // Exactly 16 hex digits are read as hex. Any other text goes to Base64, so a
            // 16-character Base64 string made only of hex digits is always read as hex.
            val bytes = if (value.matches(Regex("^[0-9a-fA-F]{16}$"))) {
                value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            } else {
                // Malformed Base64 gives null instead of throwing.
                runCatching { Base64.getDecoder().decode(value) }.getOrNull() ?: return null
            }
            // Both formats must yield exactly 8 bytes, one bit per cell.
            if (bytes.size != CELL_COUNT / Byte.SIZE_BITS) return null
            return CoverageMask8x8(
                BooleanArray(CELL_COUNT) { index ->
                    val byte = bytes[index / Byte.SIZE_BITS].toInt() and 0xff
                    ((byte ushr (7 - index % Byte.SIZE_BITS)) and 1) == 1
                },
            )
        }

        fun encodeFilled(filled: BooleanArray): String {
            require(filled.size == CELL_COUNT) { "coverage_mask_8x8 requires 64 bits" }
            val bytes = ByteArray(CELL_COUNT / Byte.SIZE_BITS)
            for (index in 0 until CELL_COUNT) {
                if (!filled[index]) continue
                val byteIndex = index / Byte.SIZE_BITS
                // MSB-first order: index 0 is bit 7 of byte 0, so filled index 0 alone encodes as
                // "8000000000000000".
                val bitIndex = 7 - index % Byte.SIZE_BITS
                bytes[byteIndex] = (bytes[byteIndex].toInt() or (1 shl bitIndex)).toByte()
            }
            // Output is always 16 lowercase hex digits, which decode() reads back as hex.
            return bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        }

        private const val GEOMETRY_EPSILON = 1.0e-9
    }
}
