/*
 * Four kinds of brief on-screen message that a Flash carries.
 */
package ru.obrizo.collector.ui

internal enum class FlashKind { OK, BARCODE, ATTENTION, ERROR }
