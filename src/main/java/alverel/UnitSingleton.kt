package alverel

/** A singleton whose string form is `kotlin.Unit`. */
object UnitSingleton {
    /**
     * Callers that print this object get the text "kotlin.Unit", so changing it changes any logged
     * or compared output.
     */
    override fun toString(): String = "kotlin.Unit"
}
