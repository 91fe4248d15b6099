package ru.obrizo.collector.task

import ru.obrizo.collector.data.TaskBindingEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity

/**
 * Определяет, какой строке задания сопоставлен ключ.
 *
 * Два уровня, приоритет всегда за локальным:
 *  1) серверный индекс ключей (TaskKeyEntity)
 *  2) локальные назначения (task_binding) — перебивают серверный ключ с тем же значением,
 *     если он привязан к другой строке
 *
 * Строка может иметь любое число ключей.
 */
class KeyResolver(
    lines: List<TaskLineEntity>,
    serverKeys: List<TaskKeyEntity>,
    bindings: List<TaskBindingEntity>,
) {
    /**
     * Keys and bindings for line numbers outside this task are dropped everywhere below.
     */
    private val lineNos: Set<Int> = lines.map { it.lineNo }.toSet()
    private val mine: Map<String, TaskBindingEntity> = bindings
        .filter { it.voidedAt == null && it.lineNo in lineNos }
        .sortedBy { it.boundAt }                      // при дубле — самое свежее назначение оператора
        .associateBy { it.key }
    /**
     * Локально отменённые привязки (пара ключ/строка): серверные ключи с source = "binding"
     * для этих пар не учитываются.
     */
    private val myVoided: Set<Pair<String, Int>> = bindings
        .filter { it.voidedAt != null && it.key !in mine.keys }
        .map { it.key to it.lineNo }
        .toSet()
    private val server: Map<String, TaskKeyEntity> = serverKeys
        .filter { it.lineNo in lineNos && !(it.source == "binding" && (it.key to it.lineNo) in myVoided) }
        // при дубле ключа выигрывает источник с меньшим рангом (onec → learned → прочие),
        // при равном ранге — меньший номер строки
        .sortedWith(compareBy({ sourceRank(it.source) }, { it.lineNo }))
        .distinctBy { it.key }
        .associateBy { it.key }

    /** Все ключи строки (1:N); локальная привязка заменяет серверный ключ с тем же значением. */
    private val byLine: Map<Int, List<LineKey>> = buildMap<Int, MutableList<LineKey>> {
        server.forEach { (k, sk) ->
            val myBind = mine[k]
            // A server key locally bound to another line is left out here, so the key moves to the
            // binding's line.
            if (myBind == null || myBind.lineNo == sk.lineNo)
                getOrPut(sk.lineNo) { mutableListOf() }.add(LineKey(sk.key, sk.barcode, sk.source, sk.device, null))
        }
        mine.forEach { (k, b) ->
            val list = getOrPut(b.lineNo) { mutableListOf() }
            // Replaces any server entry with the same value on this line, so each key appears once
            // per line.
            list.removeAll { it.key == k }
            list.add(LineKey(k, null, b.source, null, b.id))
        }
    }

    fun resolve(key: String): KeyRef? {
        // A local binding wins; without its own pack size it borrows the server key's
        // unitsPerPack, even when the server put that key on another line.
        mine[key]?.let { b ->
            return KeyRef(b.lineNo, b.unitsPerPack ?: server[key]?.unitsPerPack, b.source, b.id)
        }
        val sk = server[key] ?: return null
        return KeyRef(sk.lineNo, sk.unitsPerPack, sk.source)
    }

    fun keysOf(lineNo: Int): List<LineKey> = byLine[lineNo].orEmpty()

    private fun sourceRank(s: String) = when (s) { "onec" -> 0; "learned" -> 1; else -> 2 }
}
