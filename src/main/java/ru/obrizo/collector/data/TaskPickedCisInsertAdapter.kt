/*
 * Writes picked codes into task_picked_cis with INSERT OR REPLACE, binding taskId, lineNo and cis
 * in column order.
 */
package ru.obrizo.collector.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TaskPickedCisInsertAdapter : EntityInsertAdapter<TaskPickedCisEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `task_picked_cis` (`taskId`,`lineNo`,`cis`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TaskPickedCisEntity) {
    statement.bindText(1, entity.taskId)
    statement.bindLong(2, entity.lineNo.toLong())
    statement.bindText(3, entity.cis)
  }
}
