/*
 * Handles clicks on settings preferences, picking one action from the integer mode given at
 * construction: an info dialog, a list of ad-removal choices, a feedback email carrying device and
 * app details, or a dialog that edits a numeric preference. Every branch casts owner to
 * SettingsFragment and uses its mActivity as the context, so owner must be that fragment. The two
 * numeric branches read the stored value from the default shared preferences and show the dialog.
 * They then hand saving to a click listener and checking to a text watcher, both of which get the
 * dialog and the preference.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.focus.R

/**
 * A new instance is made per preference, and mode fixes which branch runs. owner is typed Any and
 * cast inside each branch rather than once here.
 */
class PreferenceClickListener(@JvmField val mode: Int, @JvmField val owner: Any) : Preference.OnPreferenceClickListener {

    /**
     * The Boolean goes back to the preference framework; true tells it the click was handled here.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        return when (mode) {
            0 -> {
                // whats new dialog!
                val dialogView = View.inflate((owner as SettingsFragment).mActivity, R.layout.dialog_whats_new, null)
                // The positive button uses the shared DismissDialogListener.instance instead of
                // creating a new listener.
                val dialog = AlertDialog.Builder(owner.mActivity)
                        .setTitle("Whats New")
                        .setCancelable(true)
                        .setView(dialogView)
                        .setPositiveButton("Great!", DismissDialogListener.instance)

                dialog.create().show()

                true
            }

            1 -> {
                // ROM dialog!
                AlertDialog.Builder((owner as SettingsFragment).mActivity)
                        .setTitle("Custom OS Info.")
                        .setMessage("If you are using a Phone which runs on a Non Stock ROM like Xiaomi's MIUI or Oppo's ColorOS or any other ROM then there will be some chances that Focus App won't work as expected.\n" +
                                "\n" +
                                "For Example:\n" +
                                "On a Custom ROM device like MIUI, Focus won't start automatically if you Restart your Phone while the Timer was Active!\n" +
                                "For this to work for more efficient Productivity & Strictness, you will have to Enable the 'Auto-Start' option for FOCUS App from your Device's settings manually.\n" +
                                "\n" +
                                "As this Settings are changed by the Manufacturer, we have no control over this issue.\n" +
                                "\n" +
                                "Auto-Start Permission for an App can be generally found in App's Permission Screen in Settings.\n" +
                                "\n" +
                                "Thanks! :) ")
                        .setPositiveButton("Okay", null).create().show()

                // Returning false leaves the click unhandled, so the framework's default handling
                // for this preference still runs.
                false
            }

            2 -> {
                // remove ads dialog
                val fragment = owner as SettingsFragment
                // Reads "isRewardedActive" from the private "rewarded_stuff" file. A missing key
                // counts as false, so the choice list shows unless a reward was recorded there.
                if (!fragment.mActivity.getSharedPreferences("rewarded_stuff", Context.MODE_PRIVATE).getBoolean("isRewardedActive", false)) {
                    // The two rows are added in this order, so "forever" sits at position 0 and "3
                    // hours" at position 1 in the list passed to RewardAdClickListener.
                    val adapter = ArrayAdapter<String>(fragment.mActivity, R.layout.dialog_iap_settings)
                    adapter.add("Remove ads forever.")
                    adapter.add("Remove ads for 3 hours.")

                    AlertDialog.Builder(fragment.mActivity)
                            .setAdapter(adapter, RewardAdClickListener(fragment))
                            .show()
                } else {
                    // A reward is already recorded, so only a notice is shown and no choice is
                    // offered.
                    AlertDialog.Builder(fragment.mActivity)
                            .setMessage("Ads already removed for 3 hours. :)")
                            .setPositiveButton("Okay", null)
                            .show()
                }

                true
            }

            3 -> {
                // feedback email
                val to = arrayOf("feedback@mail.example")
                // The message/rfc822 type asks the chooser to offer apps that send email.
                val email = Intent(Intent.ACTION_SEND)

                email.type = "message/rfc822"
                email.putExtra(Intent.EXTRA_SUBJECT, "'Focus' Feedback")
                email.putExtra(Intent.EXTRA_EMAIL, to)

                val context = (owner as SettingsFragment).mActivity
                val body = StringBuilder()

                // Builds the device label from manufacturer and model. For example, "maker" and
                // "m1" give "maker m1", an empty manufacturer gives "m1", and an empty model keeps
                // just the manufacturer.
                var deviceName = Build.MANUFACTURER
                if (!TextUtils.isEmpty(Build.MODEL)) {
                    deviceName = if (TextUtils.isEmpty(deviceName)) {
                        Build.MODEL
                    } else {
                        "$deviceName ${Build.MODEL}"
                    }
                }

                body.append(String.format("Android Device: %1\$s (%2\$s)\n", deviceName, Build.VERSION.RELEASE))

                var versionName: String

                try {

                    // If the package lookup fails, the version name stays empty instead of
                    // aborting the email.
                    versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    versionName = ""
                }

                var versionCode: Number

                try {
                    // versionCode is used below API 28 (P), and longVersionCode from P on. The
                    // Number type lets the variable hold either the Int or the Long, and 0 marks a
                    // failed lookup.
                    versionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                    } else {
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    versionCode = 0
                }

                body.append(String.format("App Version: %1\$s (%2\$s) \n", versionName, versionCode))

                // Network
                var networkProvider: String
                try {
                    // Any exception while reading the operator name leaves it empty, and an empty
                    // name drops the network line from the body.
                    networkProvider = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
                } catch (e: Exception) {
                    networkProvider = ""
                }

                if (!TextUtils.isEmpty(networkProvider)) {
                    body.append(String.format("Network Provider: %1\$s\n", networkProvider))
                }

                // The separator closes the device details so the user's own text follows below it.
                body.append("\n=======================\n")
                email.putExtra(Intent.EXTRA_TEXT, body.toString())
                // The send intent is wrapped in a chooser and started through the fragment, with
                // the fragment as owner.
                owner.startActivity(Intent.createChooser(email, "Send Feedback via"))

                true
            }

            4 -> {
                // break limit dialog
                val alert: View = View.inflate((owner as SettingsFragment).mActivity, R.layout.dialog_edittext_preference, null)
                val editText = alert.findViewById<EditText>(R.id.ed_pref)
                val inputLayout = alert.findViewById<TextInputLayout>(R.id.input_layout_name)

                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(owner.mActivity)
                // The stored value is read under the preference's own key and defaults to 5 when
                // nothing is saved yet.
                val currentVal = prefs.getInt(preference.key, 5)

                editText.setText(currentVal.toString())
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                // The one-character limit with number input keeps entries to a single digit, 0 to
                // 9.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))

                val dialog = AlertDialog.Builder(owner.mActivity)
                        .setTitle("Break Limit")
                        .setView(alert)
                        .setPositiveButton("Done", null)
                        .setNegativeButton("Cancel", null).create()
                // The dialog is shown before getButton because its buttons exist only after show.
                // A custom click listener on the positive button replaces the default dismiss, so
                // SaveCountClickListener, which is given the dialog, decides when to close it.
                dialog.show()

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SaveCountClickListener(editText, prefs, preference, dialog))
                // CountInputWatcher receives the dialog and the input layout, so it can react to
                // each edit while the dialog is open.
                editText.addTextChangedListener(CountInputWatcher(dialog, inputLayout))

                true
            }

            5 -> {
                // break time dialog
                val alert: View = View.inflate((owner as SettingsFragment).mActivity, R.layout.dialog_edittext_preference, null)
                val editText = alert.findViewById<EditText>(R.id.ed_pref)
                val inputLayout = alert.findViewById<TextInputLayout>(R.id.input_layout_name)

                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(owner.mActivity)
                // Same flow as the break-limit branch, but the default is 30 when the key is
                // unset.
                val currentVal = prefs.getInt(preference.key, 30)

                editText.setText(currentVal.toString())
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                // The two-character limit allows values from 0 to 99.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))

                val dialog = AlertDialog.Builder(owner.mActivity)
                        .setTitle("Break Time")
                        .setView(alert)
                        .setPositiveButton("Done", null)
                        .setNegativeButton("Cancel", null).create()
                dialog.show()

                // As above, saving and closing go through SaveDurationClickListener, and
                // DurationInputWatcher watches the text.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SaveDurationClickListener(editText, prefs, preference, dialog))
                editText.addTextChangedListener(DurationInputWatcher(dialog, inputLayout))

                true
            }
            else -> throw NullPointerException()
        }
    }
}
