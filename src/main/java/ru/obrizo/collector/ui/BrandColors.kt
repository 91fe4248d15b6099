package ru.obrizo.collector.ui

import androidx.compose.ui.graphics.Color

/**
 * Brand palette.
 *
 * The lookup is exposed via [LocalBrand]; composables read it through
 * `Brand.colors.x`.
 */
data class BrandColors(
  val surface0: Color,
  val surface1: Color,
  val surface2: Color,
  val border: Color,
  val borderStrong: Color,
  val ink: Color,
  val inkMuted: Color,
  val inkSubtle: Color,
  val brand: Color,
  val verified: Color,
  val verifiedBg: Color,
  val verifiedText: Color,
  val warning: Color,
  val warningBg: Color,
  val warningText: Color,
  val danger: Color,
  val dangerBg: Color,
  val dangerText: Color,
  val info: Color,
  val infoBg: Color,
  val infoText: Color,
  val ai: Color,
  val aiBg: Color,
  val aiText: Color,
) {
  // Scan flash tokens are fixed and shared by every palette.
  val scanOk: Color = Color(0xFF157F56)
  /**
   * Declared in the body, not the constructor, so equals, hashCode, copy and toString ignore these
   * tokens.
   */
  val scanBarcode: Color = Color(0xFF1F5FBF)
  val scanDuplicate: Color = Color(0xFFE3A21A)
  val scanError: Color = Color(0xFFC2352B)

  // Content colours drawn on top of the scan flash fills.
  val onScan: Color = Color.White
  /**
   * The duplicate flash has its own content colour instead of onScan.
   */
  val onScanDuplicate: Color = Color(0xFF13233A)

  val checkOnDark: Color = Color(0xFF3DDC97)
}
