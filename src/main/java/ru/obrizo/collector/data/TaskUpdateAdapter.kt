/*
 * Overwrites every column of the tasks row whose id matches the entity; when no row has that id,
 * the UPDATE changes nothing.
 */
package ru.obrizo.collector.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TaskUpdateAdapter : EntityDeleteOrUpdateAdapter<TaskEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `tasks` SET `id` = ?,`title` = ?,`comment` = ?,`status` = ?,`warehouseName` = ?,`updatedAt` = ?,`etag` = ?,`fetchedAt` = ?,`linesTotal` = ?,`kind` = ?,`sourceTitle` = ?,`sourceBarcodes` = ? WHERE `id` = ?"

  /**
   * Parameters 1 to 12 set the columns in createQuery order, with nullable fields bound as SQL
   * NULL, so the id column is set to its own value.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    val _tmpComment: String? = entity.comment
    if (_tmpComment == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpComment)
    }
    statement.bindText(4, entity.status)
    val _tmpWarehouseName: String? = entity.warehouseName
    if (_tmpWarehouseName == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpWarehouseName)
    }
    statement.bindLong(6, entity.updatedAt)
    val _tmpEtag: String? = entity.etag
    if (_tmpEtag == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpEtag)
    }
    statement.bindLong(8, entity.fetchedAt)
    statement.bindLong(9, entity.linesTotal.toLong())
    statement.bindText(10, entity.kind)
    val _tmpSourceTitle: String? = entity.sourceTitle
    if (_tmpSourceTitle == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpSourceTitle)
    }
    val _tmpSourceBarcodes: String? = entity.sourceBarcodes
    if (_tmpSourceBarcodes == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpSourceBarcodes)
    }
    // The thirteenth parameter feeds the WHERE clause; left unbound it would be NULL, and id =
    // NULL matches no row.
    statement.bindText(13, entity.id)
  }
}
