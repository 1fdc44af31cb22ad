/*
 * One sheet of a spreadsheet: its name, the cell text of each row, and a column count.
 */
package com.torrobex.reader.engine

data class SheetData(val name: String, val rows: List<List<String>>, val columnCount: Int)
