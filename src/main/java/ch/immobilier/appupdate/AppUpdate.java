package ch.immobilier.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.ixlanex.immobilier.BuildConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUpdate
{
    private static final String TAG = "AppUpdate";

    private static final int APP_UPDATE_REQUEST_CODE = 2000;


    public interface VersionsInfoConsumer
    {
        void versionsInfos(Versions versions);
    }

    public interface DialogResult
    {
        void updateAccepted(boolean accepted);
    }



    /**
     * Retrieve the minimum version of the app we support and if we display a warning
     * if the user has an outdated version (not forcing the update).
     * The above information are the "Versions" infos
     */
    public static void retrieveVersionsInfos(VersionsInfoConsumer versionsInfoConsumer)
    {
        // the retrieval is done off the calling thread
        new Thread(() ->
        {
            try
            {
                List<String> params = new ArrayList<>();
                params.add("currentAppVersion=" + BuildConfig.VERSION_NAME);
                params.add("androidVersionCode=" + Build.VERSION.SDK_INT);

                // The system property immobilier.versionsUrl points the check at another server
                URL url = new URL(System.getProperty("immobilier.versionsUrl", "https://updates.app-versions.example/versions.json") + "?" + String.join("&", params));
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                versionsInfoConsumer.versionsInfos(objectMapper.readValue(url, Versions.class));
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error while retrieving versions infos", e);
            }
        }).start();
    }

    /**
     * Return the VersionsTexts matching the system's languages, or english.
     */
    public static Versions.VersionsTexts versionsTexts(Versions versions)
    {
        LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        for (int i = 0; i < locales.size(); i++)
        {
            String language = locales.get(i).getLanguage();

            if ("fr".equals(language))
            {
                return versions.android.fr;
            }
            else if ("de".equals(language))
            {
                return versions.android.de;
            }
            else if ("en".equals(language))
            {
                return versions.android.en;
            }
        }

        return versions.android.en;
    }

    /**
     * Should the use be forced to update?
     */
    public static boolean shouldForceUpdate(String currentVersion, String minimumVersion)
    {
        return compareVersions(currentVersion, minimumVersion) < 0;
    }

    /**
     * Should we propose the user to update?.
     */
    public static boolean shouldProposeUpdate(Context context, String currentVersion, String toleredVersion, int minutesBeforeOptionalUpdateReminder)
    {
        return compareVersions(currentVersion, toleredVersion) < 0 &&
                isOptionalUpdateReminderDue(context, minutesBeforeOptionalUpdateReminder);
    }

    /**
     * Compare two dotted version strings part by part as numbers; missing parts count as 0.
     */
    public static int compareVersions(String version1, String version2)
    {
        String[] version1Parts = version1.split("\\.");
        String[] version2Parts = version2.split("\\.");
        int maxLength = Math.max(version1Parts.length, version2Parts.length);

        for (int i = 0; i < maxLength; i++)
        {
            int v1 = (i < version1Parts.length) ? Integer.parseInt(version1Parts[i]) : 0;
            int v2 = (i < version2Parts.length) ? Integer.parseInt(version2Parts[i]) : 0;

            int compare = Integer.compare(v1, v2);
            if (compare != 0)
            {
                // versions are not equal
                return compare;
            }
        }

        // versions are equal
        return 0;
    }

    /**
     * Show the user he needs to update.
     */
    public static void showForceUpdateDialog(Context context, Versions.VersionsTexts versionsTexts, DialogResult dialogResult)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert);
        builder.setTitle(versionsTexts.forcedUpdateTitle);
        builder.setMessage(versionsTexts.forcedUpdateMessage);
        builder.setPositiveButton(versionsTexts.forcedUpdateButtonText, (dialog, which)
                -> dialogResult.updateAccepted(true));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Ask the user if they want to update, or later.
     */
    public static void showOptionalUpdateDialog(Context context, Versions.VersionsTexts versionsTexts, DialogResult dialogResult)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert);
        builder.setTitle(versionsTexts.optionalUpdateTitle);
        builder.setMessage(versionsTexts.optionalUpdateMessage);
        builder.setPositiveButton(versionsTexts.optionalUpdateAcceptButtonText, (dialog, which) ->
                dialogResult.updateAccepted(true));
        builder.setNegativeButton(versionsTexts.optionalUpdateRefuseButtonText, (dialog, which) ->
        {
            // store the fact the user refused to update
            refuseOptionalUpdate(context);
            dialogResult.updateAccepted(false);
        });
        builder.setCancelable(false);
        builder.show();

    }


    /**
     * Store the current time.
     */
    private static void refuseOptionalUpdate(Context c)
    {
        setTimeOfLastOptionalUpdateRefusedByUser(c, System.currentTimeMillis());
    }

    /**
     * Return true if the user's last refusal of the optional update (if any) is far enough back
     * that we may propose it again.
     */
    private static boolean isOptionalUpdateReminderDue(Context c, int minutesBeforeOptionalUpdateReminder)
    {
        long timeOfLastOptionalUpdateRefusedByUser = timeOfLastOptionalUpdateRefusedByUser(c);
        long timeDiffMs = System.currentTimeMillis() - timeOfLastOptionalUpdateRefusedByUser;
        return timeDiffMs > (minutesBeforeOptionalUpdateReminder * 60 * 1000L);
    }


    /**
     * Return the time when the optional update was last refused to be accepted by the user.
     */
    private static long timeOfLastOptionalUpdateRefusedByUser(Context c)
    {
        SharedPreferences prefs = sharedPreferences(c);
        return prefs.getLong("timeOfLastOptionalUpdateRefusedByUser", 0);
    }

    /**
     * Update the time when the optional update was last refused to be accepted by the user.
     */
    private static void setTimeOfLastOptionalUpdateRefusedByUser(Context c, long time)
    {
        SharedPreferences prefs = sharedPreferences(c);
        prefs.edit().putLong("timeOfLastOptionalUpdateRefusedByUser", time).apply();
    }


    private static SharedPreferences sharedPreferences(Context c)
    {
        return c.getSharedPreferences("ch.immobilier.appupdates", Context.MODE_PRIVATE);
    }

    /**
     * Start an immediate Play Store update when one is available or already in progress.
     */
    public static void checkAndInstallPlayStoreUpdates(Activity activity)
    {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo ->
        {
            try
            {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                {
                    // Request the update.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), APP_UPDATE_REQUEST_CODE);
                }
                else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                {
                    // Resume the update already in progress.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), APP_UPDATE_REQUEST_CODE);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error in app updates", e);
            }
        });
    }

}
