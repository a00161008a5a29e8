package alverel.internal

/**
 * Marker interface only; it adds no members beyond the function supertype.
 */
interface LambdaMarker<out R> : alverel.Function<R>
