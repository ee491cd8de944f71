/*
 * Property delegate holding a value, where a subclass can veto each write in beforeChange and
 * react to accepted ones in afterChange.
 */
package app.util.delegate

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class ObservableProperty<T>(var value: T) : ReadWriteProperty<Any?, T> {

    abstract fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean

    open fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) = Unit

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val oldValue = this.value
        // A false result drops the write: the old value stays and afterChange is skipped.
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }

}
