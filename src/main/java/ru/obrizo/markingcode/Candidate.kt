package ru.obrizo.markingcode

/** Кандидат реконструкции: длина серийника + оставшийся хвост после него. */
internal class Candidate(val serialLen: Int, val tail: List<Element>)
