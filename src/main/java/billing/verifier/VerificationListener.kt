package billing.verifier

/**
 * Answer of the purchase check: a result (null when the server gave none) or the error that
 * stopped it.
 */
interface VerificationListener {
    /**
     * Called on the main thread from onPostExecute; null means the reply held no verdict.
     */
    fun onVerificationResult(isValid: Boolean?)

    fun onVerificationError(exception: Exception)
}
