/*
 * Writes TaskLineEntity rows with INSERT OR ABORT, so a conflicting line makes the insert throw
 * instead of replacing stored data.
 */
package ru.obrizo.collector.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TaskLineInsertAdapter : EntityInsertAdapter<TaskLineEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `task_lines` (`taskId`,`lineNo`,`lineKey`,`name`,`article`,`characteristicName`,`expectedQty`,`unit`,`marked`,`pickedBarcodesQty`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TaskLineEntity) {
    statement.bindText(1, entity.taskId)
    statement.bindLong(2, entity.lineNo.toLong())
    statement.bindText(3, entity.lineKey)
    statement.bindText(4, entity.name)
    val _tmpArticle: String? = entity.article
    if (_tmpArticle == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpArticle)
    }
    val _tmpCharacteristicName: String? = entity.characteristicName
    if (_tmpCharacteristicName == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCharacteristicName)
    }
    // Quantities are bound as doubles, so fractional amounts are kept.
    statement.bindDouble(7, entity.expectedQty)
    statement.bindText(8, entity.unit)
    // SQLite has no boolean type, so marked is stored as 1 or 0; the task list query in TaskDao
    // tests marked = 1.
    val _tmp: Int = if (entity.marked) 1 else 0
    statement.bindLong(9, _tmp.toLong())
    statement.bindDouble(10, entity.pickedBarcodesQty)
  }
}
