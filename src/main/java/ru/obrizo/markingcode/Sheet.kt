package ru.obrizo.markingcode

/** Верхний предел количества, вводимого вручную (не более 6 цифр). */
const val MAX_TYPED_QUANTITY = 999_999

/**
 * Число экземпляров, введённое вручную: 1..[MAX_TYPED_QUANTITY], иначе null.
 * Нуль и пустой ввод тоже дают null.
 */
fun parseTypedQuantity(input: String): Int? =
    input.trim().takeIf { it.isNotEmpty() && it.length <= 6 && isDigits(it) }
        ?.toInt()
        ?.takeIf { it in 1..MAX_TYPED_QUANTITY }
