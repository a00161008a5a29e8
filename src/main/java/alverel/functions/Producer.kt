package alverel.functions

/**
 * Zero-argument function type; the out variance lets a Producer of a subtype stand in for one of a
 * supertype.
 */
interface Producer<out R> : alverel.Function<R> {
    operator fun invoke(): R
}
