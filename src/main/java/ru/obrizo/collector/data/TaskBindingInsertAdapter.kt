/*
 * Binds one TaskBindingEntity into a positional INSERT OR ABORT on task_bindings, so a row that
 * breaks a constraint makes the statement fail instead of overwriting a stored binding.
 */
package ru.obrizo.collector.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TaskBindingInsertAdapter : EntityInsertAdapter<TaskBindingEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `task_bindings` (`id`,`taskId`,`lineNo`,`key`,`source`,`unitsPerPack`,`boundAt`,`voidedAt`,`syncState`,`syncError`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  /**
   * Parameters 1 to 10 follow the column list in createQuery; the nullable fields unitsPerPack,
   * voidedAt and syncError are written as SQL NULL when absent.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TaskBindingEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.taskId)
    statement.bindLong(3, entity.lineNo.toLong())
    statement.bindText(4, entity.key)
    statement.bindText(5, entity.source)
    val _tmpUnitsPerPack: Double? = entity.unitsPerPack
    if (_tmpUnitsPerPack == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpUnitsPerPack)
    }
    statement.bindLong(7, entity.boundAt)
    // A NULL voidedAt is what TaskDao's binding queries treat as an active, not voided, binding.
    val _tmpVoidedAt: Long? = entity.voidedAt
    if (_tmpVoidedAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpVoidedAt)
    }
    // syncState is stored as a plain integer, the same 0 to 3 values that TaskDao filters and
    // sets.
    statement.bindLong(9, entity.syncState.toLong())
    val _tmpSyncError: String? = entity.syncError
    if (_tmpSyncError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpSyncError)
    }
  }
}
