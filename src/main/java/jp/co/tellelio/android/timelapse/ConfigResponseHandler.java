/*
 * Parses the server's configuration JSON and copies it into Preferences: invitation and serial
 * code lists, ad-network choices for default and Japan locales across four ad kinds, app version
 * numbers, welcome and supporters URLs, and per-index sale flags. Sections are read in a fixed
 * order, so a missing key or wrong type throws JSONException and stops everything after it.
 * Sections already written before that point stay stored. MainActivity.onConfigParsed is called
 * afterwards whether or not parsing finished, so it runs on whatever preferences exist by then.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.api.UserUpdater;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigResponseHandler implements UserUpdater.JsonCallback {
	
	/**
	 * Supplies the Context for every preference write and is the argument passed to
	 * onConfigParsed.
	 */
	final MainActivity activity;
	
	ConfigResponseHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(JSONObject object) {
	    
        try
        {
            // "invitation" must be an array and each element needs both "code" and "expire"
            // strings. Entries go under index-suffixed keys such as invitation_code_0 and
            // invitation_expire_0.
            JSONArray invitationArray = object.getJSONArray("invitation");
            // code and exp are shared by both loops and only hold the latest entry; the stored
            // preferences carry the data.
            String code = null;
            String exp = null;
            int invCount = 0;
            for (int i = 0; i < invitationArray.length(); i++)
            {
                JSONObject invObj = invitationArray.getJSONObject(i);
                code = invObj.getString("code");
                exp = invObj.getString("expire");
                Preferences.putString(activity.context, "invitation_code_" + i, code);
                Preferences.putString(activity.context, "invitation_expire_" + i, exp);
                Logger.debug("invitationCode   : [" + i + "] " + code);
                Logger.debug("invitationExpire : [" + i + "] " + exp);
                invCount++;
            }
            // invCount ends equal to the array length, so an empty array stores 0. Readers should
            // loop below this size, because keys with higher indices left by an earlier, longer
            // list are not removed here.
            Preferences.putInt(activity.context, "invitation_code_size", invCount);

            JSONArray serialArray = object.getJSONArray("serial");
            // The counter is reset so serial_code_size counts only serial entries and not the
            // invitations.
            invCount = 0;
            for (int i = 0; i < serialArray.length(); i++)
            {
                JSONObject invObj = serialArray.getJSONObject(i);
                code = invObj.getString("code");
                exp = invObj.getString("expire");
                Preferences.putString(activity.context, "serial_code_" + i, code);
                Preferences.putString(activity.context, "serial_expire_" + i, exp);
                Logger.debug("serialCode   : [" + i + "] " + code);
                Logger.debug("serialExpire : [" + i + "] " + exp);
                invCount++;
            }
            Preferences.putInt(activity.context, "serial_code_size", invCount);

            // Each of the four ad-network objects must hold "local_default" and "local_japan"
            // strings. They are stored under the section name plus _local_default or _local_japan.
            JSONObject useAdNetObj = object.getJSONObject("use_ad_network");
            String default_ = useAdNetObj.getString("local_default");
            String japan_ = useAdNetObj.getString("local_japan");
            Preferences.putString(activity.context, "use_ad_network_local_default", default_);
            Preferences.putString(activity.context, "use_ad_network_local_japan", japan_);
            Logger.debug("use_ad_network_local_default : " + default_);
            Logger.debug("use_ad_network_local_japan   : " + japan_);


            useAdNetObj = object.getJSONObject("use_ad_network_verify");
            default_ = useAdNetObj.getString("local_default");
            japan_ = useAdNetObj.getString("local_japan");
            Preferences.putString(activity.context, "use_ad_network_verify_local_default", default_);
            Preferences.putString(activity.context, "use_ad_network_verify_local_japan", japan_);
            Logger.debug("use_ad_network_verify_local_default : " + default_);
            Logger.debug("use_ad_network_verify_local_japan   : " + japan_);


            useAdNetObj = object.getJSONObject("use_ad_network_interstitial");
            default_ = useAdNetObj.getString("local_default");
            japan_ = useAdNetObj.getString("local_japan");
            Preferences.putString(activity.context, "use_ad_network_interstitial_local_default", default_);
            Preferences.putString(activity.context, "use_ad_network_interstitial_local_japan", japan_);
            Logger.debug("use_ad_network_interstitial_local_default : " + default_);
            Logger.debug("use_ad_network_interstitial_local_japan   : " + japan_);


            useAdNetObj = object.getJSONObject("use_ad_network_interstitial_verify");
            default_ = useAdNetObj.getString("local_default");
            japan_ = useAdNetObj.getString("local_japan");
            Preferences.putString(activity.context, "use_ad_network_interstitial_verify_local_default", default_);
            Preferences.putString(activity.context, "use_ad_network_interstitial_verify_local_japan", japan_);
            Logger.debug("use_ad_network_interstitial_verify_local_default : " + default_);
            Logger.debug("use_ad_network_interstitial_verify_local_japan   : " + japan_);

            JSONObject applicationInfo = object.getJSONObject("app_version");
            int versionCode = 0;
            int versionCodePro = 0;
            int versionCodeLite = 0;
            String date = null;
            // The package name selects which version code applies to the running build.
            String pkgName = AppUtils.getAppPackageName(activity.context);
            // version_code is read first for every package. It must therefore exist even when the
            // timelapse2 package replaces it with version_code2 below.
            versionCode = applicationInfo.getInt("version_code");
            if (pkgName.equals("jp.co.tellelio.android.timelapse2"))
            {
                versionCode = applicationInfo.getInt("version_code2");
            }
            versionCodePro = applicationInfo.getInt("version_code_pro");
            versionCodeLite = applicationInfo.getInt("version_code_lite");
            // "update" is stored as-is under app_version_date, with no date parsing.
            date = applicationInfo.getString("update");
            Preferences.putInt(activity.context, "app_version_code", versionCode);
            Preferences.putInt(activity.context, "app_version_code_pro", versionCodePro);
            Preferences.putInt(activity.context, "app_version_code_lite", versionCodeLite);
            Preferences.putString(activity.context, "app_version_date", date);
            Logger.debug("app_version_code      : " + versionCode);
            Logger.debug("app_version_code_pro  : " + versionCodePro);
            Logger.debug("app_version_code_lite : " + versionCodeLite);
            Logger.debug("app_version_date      : " + date);
            
            // The welcome page address is kept as a raw string with no URL validation.
            JSONObject welcomeObj = object.getJSONObject("welcome_site");
			String url = welcomeObj.getString("url");
			Preferences.putString(activity.context, "welcome_site", url);
			Logger.debug("welcome_site : " + url);

            JSONObject saleObj = object.getJSONObject("sale");
			String saleFlag = saleObj.getString("flag");
			// A comma list gives one flag per position. For example "1,0,1" stores count 3 and
			// flags true, false, true. An empty string splits to one empty element, giving count 1
			// and flag false.
			String[] flags = saleFlag.split(",");
			Preferences.putInt(activity.context, "sale_flag_count", flags.length);
			Logger.debug("sale flag count=" + flags.length);
			for (int i = 0; i < flags.length; i++) {
				// Only an exact "1" counts as true, so " 1" or "true" store false.
				Preferences.putBoolean(activity.context, "sale_flag_" + i, flags[i].equals("1"));
				Logger.debug("sale flag[" + i + "] " + flags[i]);
			}

            JSONObject supportersObj = object.getJSONObject("supporters");
			String supportersUrl = supportersObj.getString("url");
			Preferences.putString(activity.context, "supporters_site", supportersUrl);
			Logger.debug("supporters_site : " + supportersUrl);
			Logger.debug("sale supporters_site=" + supportersUrl);
        }
        catch (JSONException e)
        {
            // The failure is only printed; nothing records which section stopped the parse.
            e.printStackTrace();
        }

        // Sits outside the try, so it runs after a full parse and also after a JSONException.
        MainActivity.onConfigParsed(activity);
	}

}
