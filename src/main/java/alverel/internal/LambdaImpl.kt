package alverel.internal

import java.io.Serializable

/**
 * The arity is fixed at construction and is exposed as a field so that the reflection renderer can
 * read it.
 */
abstract class LambdaImpl<out R>(@JvmField val arity: Int) : LambdaMarker<R>, Serializable {

    override fun toString(): String {
        return Reflection.renderLambdaToString(this)
    }
}
