package alverel.text

/**
 * Adds no members; all behaviour comes from the superclass.
 */
open class StringsCommon : StringsBase()
