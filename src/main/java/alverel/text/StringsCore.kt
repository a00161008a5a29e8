package alverel.text

/**
 * Root of the runtime's string helpers; it adds no members.
 */
open class StringsCore
