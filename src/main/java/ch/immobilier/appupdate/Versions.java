package ch.immobilier.appupdate;

public class Versions
{
    public static class Android
    {
        /**
         * The minimum version the user needs to use we still support.
         */
        public String minimumVersion;

        /**
         * Below this version the app still works, but we warn the user they should update.
         */
        public String toleredVersion;

        /**
         * Min OS version the user needs to have for the app to run.
         */
        public int minOsVersionCodeSupported;

        /**
         * How long in minutes after the user declined at optional update before we bother them again?
         */
        public int minutesBeforeOptionalUpdateReminder;

        /**
         * Messages to the user per language; english is the fallback.
         */
        public VersionsTexts en;
        public VersionsTexts de;
        public VersionsTexts fr;
    }


    public static class VersionsTexts
    {
        /**
         * Mandatory update title and message.
         */
        public String forcedUpdateTitle;
        public String forcedUpdateMessage;
        public String forcedUpdateButtonText;

        /**
         * Optional update title and message.
         */
        public String optionalUpdateTitle;
        public String optionalUpdateMessage;
        public String optionalUpdateAcceptButtonText;
        public String optionalUpdateRefuseButtonText;
    }

    /**
     * The versions data when running on Android.
     */
    public Android android;

}
