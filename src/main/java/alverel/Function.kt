package alverel

/**
 * Base of the runtime's function types; R is the result type.
 */
interface Function<out R>
