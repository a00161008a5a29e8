package app.updates

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.crashlytics.android.Crashlytics
import common.utils.ServerAddress
import org.json.JSONObject
import org.jsoup.Jsoup
import java.lang.ref.WeakReference

/**
 * The AsyncTask to check for updates.
 *
 * The task - fetch the current versionCode, get the latest versionCode
 *  Use JSoup to fetch the json data and get the info !
 */
class UpdateChecker(context: Context)
    : AsyncTask<Void, Void, Int>() {
    
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Read once at construction; the mirror index persists across checks.
     */
    private var urlIndex =
        context.getSharedPreferences("urlList", Context.MODE_PRIVATE).getInt("count", 0)

    private val prefs = context.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
    
    override fun doInBackground(vararg params: Void?): Int {
        return try {
            fetchRemoteVersion()
        } catch (exception: Exception) {
            // Any network or parse failure maps to 0, which onPostExecute treats as no result.
            0
        } // 0 is the fallback version...
    }

    override fun onPostExecute(result: Int) {
        // A screen that is gone by now ends the check; the next launch checks again.
        val context = contextRef.get() ?: return
        // if the available version code is greater than the current versionCode... update !
        val currentVersionCode: Int = try {
            // longVersionCode exists from API 28; toInt() drops the upper bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                context.packageManager.getPackageInfo(context.packageName,
                    0).longVersionCode.toInt()
            else
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // With 0 as the current code, any positive remote code is stored.
            0
        }
        
        // Only newer versions are stored; an older or equal remote version leaves the previous
        // value in place.
        if (result != 0 && result > currentVersionCode)
            prefs.edit().putInt("version_code", result).apply()

        // Set the last Update check time to now...
        context.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
            .edit().putLong("lastCheck", System.currentTimeMillis()).apply()

        // Clear the context reference... if not yet cleared...
        if (contextRef.get() != null) contextRef.clear()
    }

    private fun fetchRemoteVersion(): Int {
        val requestUrlList = arrayOf(
            "https://updates.example/app_updates/focus/updater.json",
            "https://updates-mirror.example/app_updates/focus/updater.json"
        )

        // Increment urlIndex after each check
        // When it == requestUrlList.size, reset it
        if (urlIndex >= requestUrlList.size) urlIndex = 0
        // The index is stored already incremented, so the next check tries the other mirror,
        // alternating 0, 1, 0.
        val requestUrl = ServerAddress.of(requestUrlList[urlIndex++])
        contextRef.get()!!.getSharedPreferences("urlList", Context.MODE_PRIVATE)
            .edit()
            .putInt("count", urlIndex).apply()

        Log.d("Focus", requestUrl)

        val doc = Jsoup.connect(requestUrl)
            .ignoreContentType(true)
            .timeout(5000)
            .header("Connection", "keep-alive")
            .header("Cache-Control", "max-age=0")
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
            .header("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.125 Safari/537.36")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Referer", "Focus (App)")
            .header("Accept-Encoding", "gzip,deflate,sdch")
            .header("Accept-Language", "en-US,en;q=0.8,ru;q=0.6")
            .get()
        // The page text is taken from the body, since Jsoup wraps the raw JSON in an HTML
        // document.
        val jsonText = doc.select("body").text()
        
        var version = 0
        try {
            val json = JSONObject(jsonText)
            // A missing or non-integer field leaves version at 0, which callers treat as failure.
            version = json.getInt("version_code")
        } catch (e: Exception) {
            Crashlytics.log("Exception when parsing JsonObject (parseJsonObject()) in ScanUrlTask: ${e.localizedMessage}")
        }

        Log.d("Focus", "Version: $version")
        return version
    }
}
