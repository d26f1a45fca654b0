package ixsario.tachidesk.server.database

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.statements.BatchInsertStatement

/**
 * A batch insert rendered as one statement holding every row, each value written as a literal
 * through its column type, so the SQL can run as it is.
 */
class MyBatchInsertStatement(table: Table) : BatchInsertStatement(table) {
    override fun prepareSQL(transaction: Transaction): String {
        val rows = arguments!!
        val columns = rows.first().joinToString(", ", "(", ")") { transaction.identity(it.first) }
        val values = rows.joinToString(", ") { row ->
            row.joinToString(", ", "(", ")") { (column, value) -> column.columnType.valueToString(value) }
        }
        return "INSERT INTO ${transaction.identity(table)} $columns VALUES $values"
    }
}
