/*
 * Turns aggregated magnetic grid cells into the JSON text of a contribution package. The
 * model-based packageJson checks its preconditions first. It then writes fixed platform, grid and
 * privacy blocks, one entry per cell, and the package quality block, followed by the health,
 * anchor, movement and local-test blocks when the model supplies them. The parameter-based
 * overload fills in defaults and computes package quality through RecordingQuality. It then wraps
 * everything in a PackageBuildModel and delegates to the model-based overload. A fresh random
 * contribution id is drawn on each call, so identical inputs never produce identical text.
 */
package com.obvovan.fieldmonitor.core

import com.obvovan.fieldmonitor.AnchorObservation
import com.obvovan.fieldmonitor.CoverageMask8x8
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MagpkgWriter {
  const val VEHICLE_CELL_SIZE_DEG: Double = 0.001
  /**
   * WALKING_CELL_SIZE_M is declared further down, but as a const it is inlined at compile time, so
   * this initializer sees 8.0 rather than an unset 0.0; keep it const if the declarations are
   * reordered.
   */
  val WALKING_CELL_SIZE_DEG: Double = metersToCellSizeDeg(WALKING_CELL_SIZE_M)
  /**
   * Matches VEHICLE_CELL_SIZE_DEG at roughly 111,320 m per degree: 0.001 × 111,320 = 111.32. It is
   * above the 50 m vehicle threshold used in the parameter-based overload.
   */
  const val VEHICLE_CELL_SIZE_M: Double = 111.32
  const val WALKING_CELL_SIZE_M: Double = 8.0
  // Policy id for the per-subcell median values in the coverage block.
  const val SUBCELL_VALUE_POLICY: String = "actual_subcell_median_nt_nmin3_v1"
  const val NOTICE_POLICY_VERSION: String = "fieldmonitor_recording_notice_v1"
  /**
   * Default cutoff for localTestOnly: 4 cells gives true and 5 cells gives false.
   */
  const val MIN_PUBLIC_CELLS: Int = 5
  const val TARGET_MAGNITUDE_UT: Double = 45.0

  /**
   * The require checks run in order (cells, then acknowledgement, then version), so the first
   * failing one decides the IllegalArgumentException message, and nothing is built before all
   * three pass.
   */
  fun packageJson(model: PackageBuildModel): String {
    require(model.cells.isNotEmpty()) { "no aggregate cells to package" }
    require(model.noticeAcknowledged) { "recording notice was not acknowledged" }
    // Only an exact match passes, so any other version string is rejected as stale, including a
    // newer one.
    require(model.noticePolicyVersion == NOTICE_POLICY_VERSION) { "recording notice policy is missing or stale" }
    val root = JSONObject()
    root.put("schema_version", "1.8")
    root.put("package_type", "aggregated_geophysical_grid_contribution")
    root.put("contribution_id", UUID.randomUUID().toString())
    root.put("generated_at", model.generatedAt.toString())
    root.put("notice_ack", model.noticeAcknowledged)
    root.put("license", "CC0-1.0")
    root.put(
      "platform",
      JSONObject()
        .put("platform_type", "handheld")
        .put("declared_platform", "handheld")
        .put("contribution_mode", "crowd_contribution")
        .put("observation_level_kind", "street_level")
        .put("sensor_class", "phone_magnetometer")
        .put("calibration_ref", JSONObject.NULL)
        .put("mount_calibration_ref", JSONObject.NULL)
        .put("environment_note", "FieldMonitor Lab Android local aggregate; session-offset compensated")
    )
    // JSONObject.NULL is used because putting a Kotlin null into JSONObject removes the key; this
    // way cell_size_m stays present as an explicit JSON null.
    root.put(
      "grid",
      JSONObject()
        .put("cell_encoding", "obvovan_latlon_v1")
        .put("cell_size_deg", model.cellSizeDeg)
        .put("cell_size_m", model.cellSizeM ?: JSONObject.NULL)
        .put("crs", "EPSG:4326")
        .put("time_bucket_granularity", "month")
    )
    // Every privacy flag is a literal and none is read from the model, so changing what the
    // package contains does not update these claims.
    root.put(
      "privacy",
      JSONObject()
        .put("raw_track_included", false)
        .put("raw_timestamps_included", false)
        // PRIVACY NOTE: route order is dropped. Cells keep independent medians,
        // MAD, sample counts, and confidence breakdowns, but not the sequence in
        // which the device entered or left them.
        .put("route_order_included", false)
        .put("account_id_included", false)
        .put("device_identifier_included", false)
        .put("contributor_identity_included", false)
        .put("payment_identity_included", false)
        .put("geographic_leaderboard_included", false)
        .put("on_device_aggregation", true)
        .put("previewed_by_user", false)
    )
    // Each cell becomes one entry in list order. quality_flags is the same fixed single-element
    // list for every cell, whatever the grid size.
    root.put("cells", JSONArray(model.cells.map { cell ->
      JSONObject()
        .put("cell_id", cell.cellId)
        .put("median_nt", cell.medianNt)
        .put("sample_count", cell.sampleCount)
        .put("confidence", cell.confidence)
        .put("time_bucket", cell.timeBucket)
        .put("mad_nt", cell.madNt)
        .put(
          "confidence_breakdown",
          JSONObject()
            .put("sample_count", cell.sampleCount)
            .put("sample_count_score", cell.sampleCountScore)
            .put("in_cell_variance_nt2", cell.inCellVarianceNt2)
            .put("variance_penalty", cell.variancePenalty)
            .put("jump_penalty", cell.jumpPenalty)
            .put("filtered_fraction", cell.filteredFraction)
            .put("formula", "sample_count_score*(1-variance_penalty)*(1-jump_penalty)*(1-filtered_fraction)")
        )
        .put("quality_flags", JSONArray(listOf("walking_detected")))
        .also { entry ->
          cell.medianAltitudeM?.let {
            // Altitude keys appear only when a median altitude exists; a missing source alongside
            // it is written as an explicit JSON null.
            entry.put("median_altitude_m", it)
            entry.put("altitude_source", cell.altitudeSource ?: JSONObject.NULL)
          }
        }
        .also { entry ->
          val mask = cell.coverageMaskHex
          // Copied into a local so that, once it is checked for null, the comparison with 0 can
          // use the smart-cast value.
          val sampleCount = cell.coverageSampleCount
          // The coverage block is emitted only when all six conditions hold. For example, an
          // all-zero mask, a radius policy other than "fixed_2m_v1", or a sample count of 0 each
          // leaves the entry without a coverage key.
          if (
            mask != null &&
            mask != "0000000000000000" &&
            cell.coverageRadiusPolicy == "fixed_2m_v1" &&
            cell.haccBucket != null &&
            sampleCount != null &&
            sampleCount > 0
          ) {
            val coverage = JSONObject()
              .put("subgrid_size", CoverageMask8x8.RESOLUTION)
              .put("mask_hex", mask)
              .put("coverage_radius_policy", cell.coverageRadiusPolicy)
              .put("hacc_bucket", cell.haccBucket)
              .put("coverage_sample_count", sampleCount)
            // sortedBy is stable, so entries that share an index keep their original relative
            // order.
            val values = cell.subcellValues.sortedBy { it.index }
            // Coverage can be written without subcell values; the policy id and the values array
            // appear only together.
            if (values.isNotEmpty()) {
              // Ascending index.
              coverage.put("subcell_value_policy", SUBCELL_VALUE_POLICY)
              coverage.put("subcell_values", JSONArray(values.map { value ->
                JSONObject()
                  .put("i", value.index)
                  .put("median_nt", value.medianNt)
                  .put("sample_count", value.sampleCount)
                  .put("mad_nt", value.madNt)
              }))
            }
            entry.put("coverage", coverage)
          }
        }
    }))
    // Nullable median and solid-fraction values become explicit JSON nulls, so those keys are
    // always present.
    root.put(
      "package_quality",
      JSONObject()
        .put("verdict", model.packageQuality.verdict)
        .put("movement_class", model.packageQuality.movementClass)
        .put("median_ut", model.packageQuality.medianUt ?: JSONObject.NULL)
        .put("confidence_solid_fraction", model.packageQuality.confidenceSolidFraction ?: JSONObject.NULL)
        .put("confidence_threshold", model.packageQuality.confidenceThreshold)
        .put("reasons", JSONArray(model.packageQuality.reasons))
        .put("calibration_ref", model.packageQuality.calibrationRef)
    )
    root.put("limitations_notice", "Aggregated geophysical grid contribution only. No raw track. Not localization-ready.")
    // The parameter-based overload always supplies a RecordingHealth, so packages built through it
    // always carry this block, even with zero gaps.
    model.recordingHealth?.let { health ->
      root.put(
        "recording_health",
        JSONObject()
          .put("gap_count", health.gapCount)
          .put("longest_gap_s", health.longestGapS)
      )
    }
    // An empty anchor list leaves the key out entirely instead of writing an empty array.
    if (model.anchorObservations.isNotEmpty()) {
      root.put("anchor_observations", JSONArray(model.anchorObservations.map { it.toJson() }))
    }
    // The whole block is optional, but once it is present its nullable fields are written as
    // explicit nulls.
    model.movementSummary?.let { summary ->
      root.put(
        "movement_summary",
        JSONObject()
          .put(
            "speed_bucket_fractions",
            JSONObject()
              .put("0_1_mps", summary.speedBucketFractions.zeroToOneMps)
              .put("1_3_mps", summary.speedBucketFractions.oneToThreeMps)
              .put("3_8_mps", summary.speedBucketFractions.threeToEightMps)
              .put("8_plus_mps", summary.speedBucketFractions.eightPlusMps)
          )
          .put(
            "vertical_rate_bucket_fractions",
            JSONObject()
              .put("down_2_plus_mps", summary.verticalRateBucketFractions.downTwoPlusMps)
              .put("down_0_5_2_mps", summary.verticalRateBucketFractions.downHalfToTwoMps)
              .put("flat_0_5_mps", summary.verticalRateBucketFractions.flatHalfMps)
              .put("up_0_5_2_mps", summary.verticalRateBucketFractions.upHalfToTwoMps)
              .put("up_2_plus_mps", summary.verticalRateBucketFractions.upTwoPlusMps)
          )
          .put("step_rhythm_fraction", summary.stepRhythmFraction ?: JSONObject.NULL)
          .put("total_extent_m", summary.totalExtentM)
          .put("altitude_range_m", summary.altitudeRangeM ?: JSONObject.NULL)
          .put("cells_per_minute", summary.cellsPerMinute ?: JSONObject.NULL)
      )
    }
    // Written only when true, so an absent key means the package is not marked local-only.
    if (model.localTestOnly) {
      root.put("local_test_only", true)
    }
    // Pretty-printed with a two-space indent.
    return root.toString(2)
  }

  fun packageJson(
    cells: List<AggregateCell>,
    noticeAcknowledged: Boolean,
    noticePolicyVersion: String,
    generatedAt: Instant = Instant.now(),
    cellSizeDeg: Double = WALKING_CELL_SIZE_DEG,
    cellSizeM: Double? = WALKING_CELL_SIZE_M,
    localTestOnly: Boolean = cells.size < MIN_PUBLIC_CELLS,
    gapCount: Int = 0,
    longestGapS: Double = 0.0,
    movementSummary: MovementSummary? = null,
    anchorObservations: List<AnchorObservation> = emptyList(),
  ): String {
    // Repeated here because RecordingQuality runs before delegating; the notice acknowledgement
    // and version checks happen only later, inside the delegate.
    require(cells.isNotEmpty()) { "no aggregate cells to package" }
    // vehicleGrid is passed as true only when the cell size exceeds 50 m, so the default walking
    // size of 8 m reports false and the vehicle size of 111.32 m reports true. A null cellSizeM
    // counts as 0 and also gives false.
    val packageQuality = RecordingQuality.packageQuality(
      cells = cells,
      gapCount = gapCount,
      localTestOnly = localTestOnly,
      vehicleGrid = (cellSizeM ?: 0.0) > 50.0,
      movementSummary = movementSummary,
    )
    // RecordingHealth is built from gapCount and longestGapS, which default to 0 and 0.0 when the
    // caller supplies none.
    return packageJson(
      PackageBuildModel(
        cells = cells,
        generatedAt = generatedAt,
        noticeAcknowledged = noticeAcknowledged,
        noticePolicyVersion = noticePolicyVersion,
        cellSizeDeg = cellSizeDeg,
        cellSizeM = cellSizeM,
        localTestOnly = localTestOnly,
        packageQuality = packageQuality,
        recordingHealth = RecordingHealth(gapCount, longestGapS),
        movementSummary = movementSummary,
        anchorObservations = anchorObservations,
      ),
    )
  }
}
