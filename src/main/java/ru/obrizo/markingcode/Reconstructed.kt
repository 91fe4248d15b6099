/*
 * The parsed elements, with reconstructed true only when reconstruct found a split.
 */
package ru.obrizo.markingcode

public class Reconstructed(public val elements: List<Element>, public val reconstructed: Boolean)
