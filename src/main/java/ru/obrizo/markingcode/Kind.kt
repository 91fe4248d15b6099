/*
 * Marks a parsed code as UNIT (AIs 01 and 21, no 00) or AGGREGATE (00 only).
 */
package ru.obrizo.markingcode

enum class Kind {
  UNIT, AGGREGATE
}
