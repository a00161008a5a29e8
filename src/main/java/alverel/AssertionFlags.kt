package alverel

/**
 * Holds whether assertions are enabled for this class.
 */
object AssertionFlags {
    /**
     * Read once when the object is initialised, so toggling assertions at runtime has no effect on
     * this flag.
     */
    @JvmField
    val ASSERTIONS_ENABLED = AssertionFlags::class.java.desiredAssertionStatus()
}
