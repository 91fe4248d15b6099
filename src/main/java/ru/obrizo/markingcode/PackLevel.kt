/*
 * packLevelOfGtin gives UNIT for a leading 0 or 9 or for malformed input, otherwise BOX.
 */
package ru.obrizo.markingcode

enum class PackLevel {
  UNIT, BOX
}
