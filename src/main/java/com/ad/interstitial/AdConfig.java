/*
 * Holds the SDK's settings as process-wide static fields, with defaults that apply until
 * parseConfig overwrites them from a string map. AdLoader feeds it first the bundled properties
 * asset and then the cached server response, so later sources win key by key. Other classes read
 * these fields directly: the dismiss timer reads grayBackSetting and the progress overlay reads
 * timeoutInterval.
 */
package com.ad.interstitial;

import java.util.HashMap;

final class AdConfig {

    /**
     * Set by AdLoader.loadSettings once a full load succeeds. While this is false, or while
     * enabled is false, the next load asks for the server settings again.
     */
    static boolean settingsLoaded = false;
    static boolean success = false;
    static boolean enabled = false;
    static int mediaCategoryId = 0;
    static int mediaFormatId = 0;
    static boolean movieEnabled = true;
    static boolean instreamEnabled = false;
    static boolean alertEnabled = false;
    static String pauseAppVersion = null;
    static int maxCount = 0;
    static int quietStart1 = 0;
    static int quietEnd1 = 0;
    static int quietStart2 = 0;
    static int quietEnd2 = 0;
    static boolean mondayFlag = false;
    static boolean tuesdayFlag = false;
    static boolean wednesdayFlag = false;
    static boolean thursdayFlag = false;
    static boolean fridayFlag = false;
    static boolean saturdayFlag = false;
    static boolean sundayFlag = false;
    static int frequency = 0;
    static int minExecCount = 0;
    static String adSpaceKey = null;
    static String environment = "REAL";
    /**
     * Delay in milliseconds before DismissTimer runs. parseConfig only accepts positive values, so
     * a 0 or negative entry keeps the previous value.
     */
    static int timeoutInterval = 5000;
    static String rotation = "AUTO";
    /**
     * DismissTimer hides the overlay only when this is exactly TRUE. The comparison is
     * case-sensitive, so true does not match.
     */
    static String grayBackSetting = "FALSE";
    static int placeholderCount = 0;
    static String uuid = null;
    static String advertisingId = null;
    static boolean limitAdTracking = false;
    static String impressionId = null;
    /**
     * Today's show count. AdLoader refreshes it from stored data and resets it to 0 when the
     * stored tag changes.
     */
    static int showCount = 0;
    static HashMap<String, Object> extraParams = new HashMap<String, Object>();
    static HashMap<String, Object> extraCache = new HashMap<String, Object>();
    /**
     * Copies each known key that is present into its field and leaves absent keys untouched, so a
     * map holding only env changes only environment. Booleans use Boolean.parseBoolean, so any
     * text other than true (in any case) becomes false. A non-numeric integer value throws, is
     * logged, and stops parsing at that key: earlier keys stay applied and later ones are skipped,
     * e.g. a bad mci leaves mfi through rotation unchanged. The result is always true.
     */
    static boolean parseConfig(HashMap<String, String> map) {
        try {
           String grayBack = null;
           if (map.get("success") != null) {
               success = Boolean.parseBoolean(map.get("success"));
           }
           if (map.get("enabled") != null) {
               enabled = Boolean.parseBoolean(map.get("enabled"));
           }
           if (map.get("mondayF") != null) {
               mondayFlag = Boolean.parseBoolean(map.get("mondayF"));
           }
           if (map.get("tuesdayF") != null) {
               tuesdayFlag = Boolean.parseBoolean(map.get("tuesdayF"));
           }
           if (map.get("wednesdayF") != null) {
               wednesdayFlag = Boolean.parseBoolean(map.get("wednesdayF"));
           }
           if (map.get("thursdayF") != null) {
               thursdayFlag = Boolean.parseBoolean(map.get("thursdayF"));
           }
           if (map.get("fridayF") != null) {
               fridayFlag = Boolean.parseBoolean(map.get("fridayF"));
           }
           if (map.get("saturdayF") != null) {
               saturdayFlag = Boolean.parseBoolean(map.get("saturdayF"));
           }
           if (map.get("sundayF") != null) {
               sundayFlag = Boolean.parseBoolean(map.get("sundayF"));
           }
           if (map.get("env") != null) {
               environment = map.get("env");
           }
           if (map.get("mci") != null) {
               mediaCategoryId = Integer.parseInt(map.get("mci"));
           }
           if (map.get("mfi") != null) {
               mediaFormatId = Integer.parseInt(map.get("mfi"));
           }
           if (map.get("movieF") != null) {
               movieEnabled = Boolean.parseBoolean(map.get("movieF"));
           }
           if (map.get("isF") != null) {
               instreamEnabled = Boolean.parseBoolean(map.get("isF"));
           }
           if (map.get("alertF") != null) {
               alertEnabled = Boolean.parseBoolean(map.get("alertF"));
           }
           if (map.get("maxCount") != null) {
               maxCount = Integer.parseInt(map.get("maxCount"));
           }
           if (map.get("pauseAppVer") != null) {
               pauseAppVersion = map.get("pauseAppVer");
           }
           if (map.get("fromHHMM1") != null) {
               quietStart1 = Integer.parseInt(map.get("fromHHMM1"));
           }
           if (map.get("toHHMM1") != null) {
               quietEnd1 = Integer.parseInt(map.get("toHHMM1"));
           }
           if (map.get("fromHHMM2") != null) {
               quietStart2 = Integer.parseInt(map.get("fromHHMM2"));
           }
           if (map.get("toHHMM2") != null) {
               quietEnd2 = Integer.parseInt(map.get("toHHMM2"));
           }
           if (map.get("freq") != null) {
               frequency = Integer.parseInt(map.get("freq"));
           }
           if (map.get("minExecCount") != null) {
               minExecCount = Integer.parseInt(map.get("minExecCount"));
           }
           if (map.get("sak") != null) {
               adSpaceKey = map.get("sak");
           }
           if (map.get("timeoutInterval") != null) {
               // A zero or negative timeout is ignored, so the default 5000 or the last good value
               // stays.
               int timeout = Integer.parseInt(map.get("timeoutInterval"));
               if (timeout > 0) {
                   timeoutInterval = timeout;
               }
           }
           if (map.get("showGrayBack") != null) {
               grayBack = map.get("showGrayBack");
               // An empty string is rejected, keeping the previous setting.
               if (grayBack != null && !"".equals(grayBack)) {
                   grayBackSetting = grayBack;
               }
           }

           if (map.get("rotation") != null) {
               rotation = map.get("rotation");
           }
        } catch (Exception e) {
            CacheHelper.logDebug("Exception:" + e);
        }
        return true;
    }

}
