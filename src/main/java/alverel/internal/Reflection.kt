package alverel.internal

/**
 * Renders lambdas for their toString.
 */
object Reflection {
    @JvmStatic
    fun renderLambdaToString(lambda: LambdaImpl<*>): String = "lambda/${lambda.arity}"
}
