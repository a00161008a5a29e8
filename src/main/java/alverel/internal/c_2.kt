package alverel.internal

/**
 * Null checks called from Java: a() throws for a value already found null, a(value, name) checks
 * one.
 */
object c_2 {
    @JvmStatic
    fun a(): Nothing = throw NullPointerException()

    @JvmStatic
    fun a(value: Any?, name: String) {
        if (value == null) throw NullPointerException("$name must not be null")
    }
}
