package ai.torrovo.pulsar.common

import kotlin.reflect.KProperty

/**
 * Property delegates that keep an extension property's value in the owner's attributes, under the
 * property's name. The first read stores and returns the default made by [initializer].
 */
abstract class AttributeDelegate<O, T>(private val initializer: () -> T) {
    protected abstract fun attributes(owner: O): MutableMap<String, Any?>

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: O, property: KProperty<*>): T {
        return attributes(thisRef).getOrPut(property.name) { initializer() } as T
    }

    operator fun setValue(thisRef: O, property: KProperty<*>, value: T) {
        attributes(thisRef)[property.name] = value
    }
}

class TableAttribute<T>(initializer: () -> T) : AttributeDelegate<OpenMapTable, T>(initializer) {
    override fun attributes(owner: OpenMapTable) = owner.attributes
}

class ColumnAttribute<T>(initializer: () -> T) : AttributeDelegate<OpenMapTable.Column, T>(initializer) {
    override fun attributes(owner: OpenMapTable.Column) = owner.attributes
}

class RowAttribute<T>(initializer: () -> T) : AttributeDelegate<OpenMapTable.Row, T>(initializer) {
    override fun attributes(owner: OpenMapTable.Row) = owner.attributes
}

class CellAttribute<T>(initializer: () -> T) : AttributeDelegate<OpenMapTable.Cell, T>(initializer) {
    override fun attributes(owner: OpenMapTable.Cell) = owner.attributes
}
