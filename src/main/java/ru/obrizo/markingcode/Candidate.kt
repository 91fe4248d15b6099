package ru.obrizo.markingcode

/** Кандидат реконструкции: длина серийника + оставшийся хвост после него. */
private class Candidate(val serialLen: Int, val tail: List<Element>)
