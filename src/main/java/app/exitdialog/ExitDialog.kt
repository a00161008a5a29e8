/*
 * Builds and shows the confirmation dialog that appears when the user leaves a TabActivity.
 * showExitDialog uses the native ad path only when nativeAdView was assigned beforehand. If
 * nativeAdView is null, or showing that dialog throws, it falls back to showHouseAdDialog. That
 * dialog either promotes one not-installed app, rotating through the candidates with a counter
 * kept in preferences, or shows a plain confirmation. In both dialogs "Exit" finishes the host
 * activity. "Stay" notifies the ExitListener and may request an interstitial from the host. The
 * dark_theme preference is read once per instance and picks both the dialog style and the colors.
 */
package app.exitdialog

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import app.rewards.RewardedStore

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.button.MaterialButton
import com.brarelix.focus.R
import com.brarelix.focus.activities.TabActivity

@SuppressLint("InflateParams")
class ExitDialog(private val context: TabActivity, private val listener: ExitListener) {

    /**
     * Read only at construction, so a later theme change does not reach an existing ExitDialog.
     */
    private val darkTheme = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("dark_theme", false)

    /**
     * Not cancelable, so only the two buttons can close the dialog. The builder is public and is
     * reused by every showExitDialog call.
     */
    val builder = AlertDialog.Builder(ContextThemeWrapper(context,
        if (darkTheme) R.style.NativeAdAlertDialog else R.style.NativeAdAlertDialogLight)).apply {
        setMessage("Sure to Exit?")
        setCancelable(false)
    }

    fun showExitDialog() {
        val primaryColor = if (darkTheme) Color.WHITE else getColorPrimary()

        // Buttons are set on the shared builder on each call, so calling again replaces the
        // previous listeners.
        builder.setPositiveButton("Exit", PremiumClickListener(0,
            this))
        builder.setNegativeButton("Stay", PremiumClickListener(1,
            this))

        val dialog = builder.create()
        // Used as the call-to-action background: gray in the dark theme, otherwise the saved
        // primary color.
        val negate = if (darkTheme) Color.GRAY else getColorPrimary()

        nativeAdView?.let {
            (it.headlineView as TextView).setTextColor(primaryColor)
            (it.bodyView as TextView).setTextColor(primaryColor)
            it.callToActionView.setBackgroundColor(negate)

            // Buttons are styled after show() because AlertDialog.getButton returns null until the
            // dialog has been shown. Any exception here switches to the house ad dialog.
            try {
                dialog.show()
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(primaryColor)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
            } catch (adapterNotSetException: Exception) {
                adapterNotSetException.printStackTrace()
                showHouseAdDialog()
            }
        } ?: showHouseAdDialog()

    }

    /**
     * Type 0 dismisses the dialog and finishes the host activity. Type 1 dismisses it, requests an
     * interstitial only for users without premium or an active reward, and always calls
     * newAdLoaded. Any other type throws.
     */
    internal class PremiumClickListener(private val type: Int,
                                        private val dialog: ExitDialog
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            when (type) {
                0 -> {
                    dialogInterface.dismiss()
                    dialog.context.finish()
                }
                1 -> {
                    dialogInterface.dismiss()
                    val isPurchase = dialog.context.getBillingProcessor()
                        .isPurchased(dialog.context.getString(R.string.sku_premium))

                    // Short-circuits, so RewardedStore is read only when premium was not
                    // purchased.
                    if (!isPurchase && !RewardedStore(dialog.context).isRewardActive()) dialog.context.loadInterstitialAd()
                    dialog.listener.newAdLoaded()
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * House Ad Dialog:-
     * Recommends one of the apps that are not installed yet, if recommendations are enabled,
     * else it just asks to confirm the exit.
     *
     */

    lateinit var appDescription: String
    /**
     * Filled by showHouseAdDialog only when a recommendation is shown. Reading these lateinit
     * fields before that throws.
     */
    lateinit var appName: String
    lateinit var drawable: Drawable
    /**
     * Also colors the button text in both house dialog branches, so each branch must set it before
     * show().
     */
    var accentColor = 0

    private fun showHouseAdDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context,
            if (darkTheme) R.style.NativeAdAlertDialog else R.style.NativeAdAlertDialogLight))

        builder.setCancelable(false)
        builder.setPositiveButton("Exit", ExitClickListener(0,
            this))
        builder.setNegativeButton("Stay", ExitClickListener(1,
            this))

        // Holds the candidate packages in a fixed order, and the persisted counter indexes into
        // that order.
        val arrayList = ArrayList<String>()
        val dialog = builder.create()

        val recommendations = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("recommendations", true)

        // A package becomes a candidate only if getPackageInfo fails, i.e. it is not installed.
        if (!context.packageManager.isAppInstalled("com.brarelix.tex"))
            arrayList.add("com.brarelix.tex")

        if (!context.packageManager.isAppInstalled("com.brarelix.saveit"))
            arrayList.add("com.brarelix.saveit")

        if (!context.packageManager.isAppInstalled("com.brarelix.instadp"))
            arrayList.add("com.brarelix.instadp")

        // Recommendations default to on when the preference has never been saved.
        if (arrayList.isNotEmpty() && recommendations) {
            val sharedPreferences = context.getSharedPreferences("randomCount", Context.MODE_PRIVATE)
            var randomCount = sharedPreferences.getInt("count", 0)

            dialog.setTitle("Sure to Exit?")
            dialog.setMessage(null)
            val inflater = View.inflate(context, R.layout.dialog_backpress_house_ad, null)

            // Advances before use and wraps at the end. With three candidates, a stored 0 becomes
            // 1, 1 becomes 2, and 2 becomes 0, so the first ever showing picks index 1. If
            // installs shrink the list to two, a stored 2 meets 2 >= 1 and resets to 0, which
            // keeps the index in range.
            randomCount = if (randomCount >= arrayList.size - 1) 0 else ++randomCount
            sharedPreferences.edit().putInt("count", randomCount).apply()

            val packageName = arrayList[randomCount]

            // The list only ever holds these three names, so exactly one branch runs and sets all
            // four fields.
            if (packageName == "com.brarelix.tex") {
                appName = "TexWalls!"
                appDescription = "Just Write, Customise and set Wallpaper! \n\nInstall Now!"
                drawable = ContextCompat.getDrawable(context, R.drawable.texwalls_app_logo)!!
                accentColor = Color.parseColor("#3F51B5")
            }

            if (packageName == "com.brarelix.saveit") {
                appName = "Status Saver"
                appDescription = "Save all the Statuses posted by your friends anf family on WA! \n\nInstall Now!"
                drawable = ContextCompat.getDrawable(context, R.drawable.status_saver_logo)!!
                accentColor = Color.parseColor("#00897A")
            }

            if (packageName == "com.brarelix.instadp") {
                appName = "InSaver - Save DPs"
                appDescription = "Save 'any' Instagram User's Profile Picture in full Resolution! \n\nInstall Now!"
                drawable = ContextCompat.getDrawable(context, R.drawable.insaver_app_logo)!!
                accentColor = Color.parseColor("#FF4081")
            }

            val appNameLabel = inflater.findViewById<TextView>(R.id.app_name)
            val appDescriptionLabel = inflater.findViewById<TextView>(R.id.app_description)
            val appIconImage = inflater.findViewById<ImageView>(R.id.app_icon)
            val cta = inflater.findViewById<MaterialButton>(R.id.call_to_action)

            appNameLabel.text = appName
            appDescriptionLabel.text = appDescription
            appIconImage.setImageDrawable(drawable)

            cta.backgroundTintList = ColorStateList.valueOf(accentColor)
            // Dismisses the dialog and notifies the listener before launching the store. If no app
            // handles the market URI, it shows a toast and opens the web page instead.
            cta.setOnClickListener {
                try {
                    dialog.dismiss()
                    listener.newAdLoaded()
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (exc: ActivityNotFoundException) {
                    Toast.makeText(context, "PlayStore not Installed or is Disabled!", Toast.LENGTH_SHORT).show()
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }

            // The custom view is attached to the already-created dialog, which works because it
            // has not been shown yet.
            dialog.setView(inflater)
        } else {
            // Plain confirmation: the button color comes from the theme's colorAccent attribute
            // instead of a recommended app's color.
            val typedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
            accentColor = typedValue.data

            dialog.setTitle(null)
            dialog.setMessage("Sure to Exit?")
        }

        // Styling happens after show() for the same reason as in showExitDialog: the buttons do
        // not exist before it.
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Treats NameNotFoundException as "not installed"; any successful lookup counts as installed.
     */
    private fun PackageManager.isAppInstalled(packageName: String): Boolean {
        return try {
            getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Same codes as PremiumClickListener, but "Stay" always requests an interstitial, with no
     * premium or reward check, and it notifies the listener first.
     */
    internal class ExitClickListener(private val type: Int,
                                     private val dialog: ExitDialog
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            when (type) {
                0 -> {
                    dialogInterface.dismiss()
                    dialog.context.finish()
                }
                1 -> {
                    dialogInterface.dismiss()
                    dialog.listener.newAdLoaded()
                    dialog.context.loadInterstitialAd()
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Must be assigned by the caller before showExitDialog; while null, only the house ad dialog
     * appears.
     */
    var nativeAdView: UnifiedNativeAdView? = null

    /**
     * Returns the color stored in the "colorPrimary" preferences, or the colorPrimary resource if
     * none was saved.
     */
    private fun getColorPrimary(): Int {
        return context.getSharedPreferences("colorPrimary", Context.MODE_PRIVATE)
            .getInt("colorPrimary", ContextCompat.getColor(context, R.color.colorPrimary))
    }

    /**
     * Notified when the user chooses to stay or taps a recommended app's call-to-action.
     */
    interface ExitListener {
        fun newAdLoaded()
    }
}
