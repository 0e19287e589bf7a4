/*
 * Extension properties that attach a TableData, ColumnData or RowData to each OpenMapTable, column
 * and row, and a tip string to each cell, each built by its lambda.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.CellAttribute
import ai.torrovo.pulsar.common.ColumnAttribute
import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.RowAttribute
import ai.torrovo.pulsar.common.TableAttribute

var OpenMapTable.data by TableAttribute { TableData() }

var OpenMapTable.Column.data by ColumnAttribute { ColumnData() }

var OpenMapTable.Row.data by RowAttribute { RowData() }

var OpenMapTable.Cell.tip by CellAttribute { "" }
