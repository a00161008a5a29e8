package app.exitdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public final class RateDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;


    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                try {
                    Toast.makeText(((ActivityConfig) this.target).activity, "Thank You", Toast.LENGTH_SHORT).show();

                    ActivityConfig activityConfig = (ActivityConfig) this.target;
                    activityConfig.prefs = activityConfig.activity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);

                    SharedPreferences sharedPreferences = ((ActivityConfig) this.target).prefs;
                    if (sharedPreferences == null) {
                        throw new NullPointerException();
                    }
                    // neverRate is saved before the store intent starts, so it stays set even when
                    // the launch below throws ActivityNotFoundException.
                    sharedPreferences.edit().putBoolean("neverRate", true).apply();

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + ((ActivityConfig) this.target).activity.getPackageName()));
                    ((ActivityConfig) this.target).activity.startActivity(intent);
                    // Reached only when startActivity returns normally; on failure the dialog
                    // stays open and a toast explains why.
                    dialogInterface.dismiss();
                } catch (ActivityNotFoundException localActivityNotFoundException) {
                    Toast.makeText(
                            ((ActivityConfig) this.target).activity,
                            "Ehh!, Seems like PlayStore is Disabled or is not Found",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return;

            // Mode 1 records the same flag but opens nothing and shows no message.
            case 1:
                ActivityConfig activityConfig = (ActivityConfig) this.target;
                activityConfig.prefs = activityConfig.activity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);

                SharedPreferences sharedPreferences = ((ActivityConfig) this.target).prefs;
                if (sharedPreferences == null) {
                    throw new NullPointerException();
                }
                sharedPreferences.edit().putBoolean("neverRate", true).apply();
                dialogInterface.dismiss();
                return;

            // Modes other than 0 and 1 throw NullPointerException.
            default:
                throw new NullPointerException();
        }
    }

    /**
     * The target is cast to ActivityConfig only when a click arrives, so a wrong type fails then
     * rather than here.
     */
    public RateDialogListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
