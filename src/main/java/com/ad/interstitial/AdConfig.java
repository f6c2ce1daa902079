package com.ad.interstitial;

import java.util.HashMap;

final class AdConfig {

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
    static int timeoutInterval = 5000;
    static String rotation = "AUTO";
    static String grayBackSetting = "FALSE";
    static int placeholderCount = 0;
    static String uuid = null;
    static String advertisingId = null;
    static boolean limitAdTracking = false;
    static String impressionId = null;
    static int showCount = 0;
    static HashMap<String, Object> extraParams = new HashMap<String, Object>();
    static HashMap<String, Object> extraCache = new HashMap<String, Object>();
    static boolean parseConfig(HashMap<String, String> map) {
        try {
           String s = null;
           String s1 = null;
           if (map.get("success") != null) {
               success = Boolean.parseBoolean((String) map.get("success"));
           }
           if (map.get("enabled") != null) {
               enabled = Boolean.parseBoolean((String) map.get("enabled"));
           }
           if (map.get("mondayF") != null) {
               mondayFlag = Boolean.parseBoolean((String) map.get("mondayF"));
           }
           if (map.get("tuesdayF") != null) {
               tuesdayFlag = Boolean.parseBoolean((String) map.get("tuesdayF"));
           }
           if (map.get("wednesdayF") != null) {
               wednesdayFlag = Boolean.parseBoolean((String) map.get("wednesdayF"));
           }
           if (map.get("thursdayF") != null) {
               thursdayFlag = Boolean.parseBoolean((String) map.get("thursdayF"));
           }
           if (map.get("fridayF") != null) {
               fridayFlag = Boolean.parseBoolean((String) map.get("fridayF"));
           }
           if (map.get("saturdayF") != null) {
               saturdayFlag = Boolean.parseBoolean((String) map.get("saturdayF"));
           }
           if (map.get("sundayF") != null) {
               sundayFlag = Boolean.parseBoolean((String) map.get("sundayF"));
           }
           if (map.get("env") != null) {
               environment = (String) map.get("env");
           }
           if (map.get("mci") != null) {
               mediaCategoryId = Integer.parseInt((String) map.get("mci"));
           }
           if (map.get("mfi") != null) {
               mediaFormatId = Integer.parseInt((String) map.get("mfi"));
           }
           if (map.get("movieF") != null) {
               movieEnabled = Boolean.parseBoolean((String) map.get("movieF"));
           }
           if (map.get("isF") != null) {
               instreamEnabled = Boolean.parseBoolean((String) map.get("isF"));
           }
           if (map.get("alertF") != null) {
               alertEnabled = Boolean.parseBoolean((String) map.get("alertF"));
           }
           if (map.get("maxCount") != null) {
               maxCount = Integer.parseInt((String) map.get("maxCount"));
           }
           if (map.get("pauseAppVer") != null) {
               pauseAppVersion = (String) map.get("pauseAppVer");
           }
           if (map.get("fromHHMM1") != null) {
               quietStart1 = Integer.parseInt((String) map.get("fromHHMM1"));
           }
           if (map.get("toHHMM1") != null) {
               quietEnd1 = Integer.parseInt((String) map.get("toHHMM1"));
           }
           if (map.get("fromHHMM2") != null) {
               quietStart2 = Integer.parseInt((String) map.get("fromHHMM2"));
           }
           if (map.get("toHHMM2") != null) {
               quietEnd2 = Integer.parseInt((String) map.get("toHHMM2"));
           }
           if (map.get("freq") != null) {
               frequency = Integer.parseInt((String) map.get("freq"));
           }
           if (map.get("minExecCount") != null) {
               minExecCount = Integer.parseInt((String) map.get("minExecCount"));
           }
           if (map.get("sak") != null) {
               adSpaceKey = (String) map.get("sak");
           }
           if (map.get("timeoutInterval") != null) {
               int i = Integer.parseInt((String) map.get("timeoutInterval"));
               if (i > 0) {
                   timeoutInterval = i;
               }
           }
           if (map.get("showGrayBack") != null) {
               s = (String) map.get("showGrayBack");
               if (s != null && !"".equals(s)) {
                   grayBackSetting = s;
               }
           }

           if (map.get("rotation") != null) {
               s1 = (String) map.get("rotation");
               rotation = s1;
           }
        } catch (Exception e) {
            CacheHelper.logDebug("Exception:" + e);
        }
        return true;
    }

}
