/*
 * Writes TaskKeyEntity rows with INSERT OR REPLACE, the policy TaskDao.insertKeys also declares,
 * so a row that hits a unique constraint deletes the stored row and takes its place.
 */
package ru.obrizo.collector.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TaskKeyInsertAdapter : EntityInsertAdapter<TaskKeyEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `task_keys` (`taskId`,`lineNo`,`key`,`barcode`,`unitsPerPack`,`source`,`device`) VALUES (?,?,?,?,?,?,?)"

  /**
   * barcode, unitsPerPack and device are optional and become SQL NULL; source is always text, the
   * value TaskDao compares with 'CI' and 'GTIN'.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TaskKeyEntity) {
    statement.bindText(1, entity.taskId)
    statement.bindLong(2, entity.lineNo.toLong())
    statement.bindText(3, entity.key)
    val _tmpBarcode: String? = entity.barcode
    if (_tmpBarcode == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpBarcode)
    }
    val _tmpUnitsPerPack: Double? = entity.unitsPerPack
    if (_tmpUnitsPerPack == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpUnitsPerPack)
    }
    statement.bindText(6, entity.source)
    val _tmpDevice: String? = entity.device
    if (_tmpDevice == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpDevice)
    }
  }
}
