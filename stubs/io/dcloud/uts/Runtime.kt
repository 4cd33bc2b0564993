// Stand-in for the uni-app host's UTS runtime types (the real ones ship only inside the host's
// vendor SDK): JS-style numbers, arrays, Math, Date and the callback that wraps a JS function.
package io.dcloud.uts

open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    open fun invoke(vararg args: Any?): Any? = body(args)
}

class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

object Math {
    fun max(vararg values: Number): Number = values.maxBy { it.toDouble() }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

fun Number.toString(radix: Int): String =
    if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toDouble().toString()
