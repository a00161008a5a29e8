/*
 * Checks a purchase off the main thread. doInBackground posts the JSON and signature as form
 * fields with a 10 s timeout and parses the reply. onPostExecute then reports, on the main thread,
 * either the caught error or the result.
 */
package billing.verifier

import android.os.AsyncTask
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Posts a purchase (its JSON and signature) to the purchase-check server, which answers
 * {"valid": true|false}.
 */
class PurchaseVerifier(
    private val url: String,
    private val json: String,
    private val signature: String,
    private val listener: VerificationListener
) : AsyncTask<Void, Void, Boolean?>() {

    private var error: Exception? = null

    override fun doInBackground(vararg params: Void?): Boolean? {
        return try {
            // Jsoup parses the reply as HTML, so the JSON is read back as the text of the body.
            // ignoreContentType keeps a JSON content type from being refused.
            val answer = Jsoup.connect(url)
                .ignoreContentType(true)
                .timeout(10000)
                .data("data", json)
                .data("signature", signature)
                .post()
                .select("body").text()
            val result = JSONObject(answer)
            // A reply without "valid" gives null, not false.
            if (result.has("valid")) result.getBoolean("valid") else null
        } catch (exception: Exception) {
            error = exception
            null
        }
    }

    override fun onPostExecute(result: Boolean?) {
        val exception = error
        if (exception != null) listener.onVerificationError(exception)
        else listener.onVerificationResult(result)
    }
}
