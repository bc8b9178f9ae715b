package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.fenlabex.utils.Utils;
import com.global.context.helper.GlobalContextHelper;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the app's chosen language, stored under "app_laguage" in shared preferences, and applies
 * the matching Locale to resources. "system" or no stored value means follow the device locale.
 */
public final class SysConfigManager {

    /**
     * Cached stored language. Null means not read yet or nothing stored; in the latter case every
     * getAppLang call reads preferences again.
     */
    private static String mLang;
    /**
     * Locale applied to resources. It is built lazily on the first setDefaultLocale and replaced
     * by switchLanguage and configurationChanged.
     */
    private static Locale sysLocale;

    /**
     * Always returns a concrete code. With nothing or "system" stored, it derives one from the
     * device locale and also writes "system", so an empty setting gets persisted as "system".
     */
    public static String getAppLanguage() {
        String language = SysConfigManager.getAppLang();
        if (Utils.isEmpty(language)
                || language.equals("system")) {
            language = getDefaultLang();
            SysConfigManager.setAppLang("system");
        }
        return language;
    }

    /**
     * Falls back to "en" when the device reports no language.
     */
    public static String getSysLan() {
        String lanKey = "";
        if (Utils.isEmpty(lanKey)) {
            lanKey = Locale.getDefault().getLanguage();
            if (Utils.isEmpty(lanKey)) {
                lanKey = "en";
            }
        }
        return lanKey;
    }

    /**
     * Falls back to "US" when the device reports no country.
     */
    public static String getSysCountry() {
        String countryKey = Locale.getDefault().getCountry();
        if (Utils.isEmpty(countryKey)) {
            countryKey = "US";
        }
        return countryKey;
    }

    /**
     * Updates only when the resources locale differs from sysLocale, so repeated calls cost one
     * comparison. The system resources get the same configuration as the context's.
     */
    private static void setDefaultLocale(Context context) {

        if (sysLocale == null) {
            String language = SysConfigManager.getAppLanguage();
            sysLocale = getLocale(language);
        }
        Locale local = context.getResources().getConfiguration().locale;
        if (!sysLocale.equals(local)) {
            Resources resources = context.getResources();
            Configuration configuration = new Configuration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            configuration.locale = sysLocale;
            resources.updateConfiguration(configuration, dm);
            // also update the system resources
            Resources.getSystem().updateConfiguration(configuration, dm);
        }
    }

    /**
     * Stores the choice first. For "system" or empty, getLocale receives the resolved device
     * language, never "system" itself.
     */
    public static void switchLanguage(Context context, String language) {
        setAppLang(language);
        sysLocale = getLocale(Utils.isEmpty(language)
                || language.equals("system") ? getDefaultLang() : language);
        setDefaultLocale(context);
    }


    /**
     * Device locale changes apply only while following the system. An explicit app language keeps
     * its own locale.
     */
    public static void configurationChanged(Context context, Locale locale) {
        String language = SysConfigManager.getAppLang();
        if (Utils.isEmpty(language)
                || language.equals("system")) {
            sysLocale = locale;
            setDefaultLocale(context);
        }
    }

    public static Context initLocalParam(Context context) {
        setDefaultLocale(context);
        return context;
    }

    /**
     * Applies the app locale before the lookup, so the text comes from the chosen language rather
     * than the device one.
     */
    public static String getString(Context context, int resId) {
        setDefaultLocale(context);
        return context.getString(resId);
    }

    public static String getString(int resId) {
        return getGlobalContext().getString(resId);
    }

    /**
     * Every call reapplies the locale to the global context before returning it.
     */
    public static Context getGlobalContext() {
        Context globalContext = GlobalContextHelper.getContext();
        return initLocalParam(globalContext);
    }


    /**
     * "zh_TW" and "zh_HK" both map to Taiwan. Plain codes match case-insensitively and are kept as
     * given, and anything unlisted falls back to English.
     */
    private static Locale getLocale(String language) {
        if(language.equals("zh_TW")||language.equals("zh_HK")){
            return Locale.TAIWAN;
        }
        else if(language.equals("en")){
            return Locale.ENGLISH;
        }
        else if(language.equals("zh_CN")){
            return Locale.CHINA;
        }
        else if(language.equalsIgnoreCase("fr")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("de")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("es")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ar")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("th")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("fa")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ru")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ca")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("cs")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("el")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("iw")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("hr")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("hu")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("in")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("it")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ja")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ko")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ms")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("nb")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("nl")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("pt")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("pl")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("sv")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("tr")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("uk")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("vi")){
            return new Locale(language);
        }
        else if (language.equalsIgnoreCase("da")){
            return  new Locale(language);
        }
        else if(language.equalsIgnoreCase("fi")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("ro")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("sk")){
            return new Locale(language);
        }
        else if(language.equalsIgnoreCase("system")){
            return new Locale(Locale.getDefault().getLanguage());
        }
        else
        {
            return Locale.ENGLISH;
        }
    }

    /**
     * Builds "language_country" only to tell Chinese variants apart, e.g. zh with HK gives
     * "zh_TW". Other languages match by language alone, and an unsupported one gives "en".
     */
    private static String getDefaultLang() {
        String lanKey = Locale.getDefault().getLanguage().trim();

        if (lanKey.equals("en")) {
            return "en";
        }
        else{
            String localCountry = Locale.getDefault().getLanguage().trim()
                    + "_" + Locale.getDefault().getCountry().trim();
            if (localCountry.equals("zh_TW")||localCountry.equals("zh_HK")) {
                return "zh_TW";
            }
            else if(localCountry.equals("zh_CN")){
                return "zh_CN";
            }
            else if(lanKey.equals("fr")){
                return "fr";
            }
            else if(lanKey.equals("de")){
                return "de";
            }
            else if(lanKey.equals("es")){
                return "es";
            }
            else if(lanKey.equals("ar")){
                return "ar";
            }
            else if(lanKey.equals("es")){
                return "es";
            }
            else if(lanKey.equals("th")){
                return "th";
            }
            else if(lanKey.equals("fa")){
                return "fa";
            }
            else if(lanKey.equals("ru")){
                return "ru";
            }
            else if(lanKey.equals("ca")){
                return "ca";
            }
            else if(lanKey.equals("cs")){
                return "cs";
            }
            else if(lanKey.equals("el")){
                return "el";
            }
            else if(lanKey.equals("iw")){
                return "iw";
            }
            else if(lanKey.equals("hr")){
                return "hr";
            }
            else if(lanKey.equals("hu")){
                return "hu";
            }
            else if(lanKey.equals("in")){
                return "in";
            }
            else if(lanKey.equals("it")){
                return "it";
            }
            else if(lanKey.equals("ja")){
                return "ja";
            }
            else if(lanKey.equals("ko")){
                return "ko";
            }
            else if(lanKey.equals("ms")){
                return "ms";
            }
            else if(lanKey.equals("nb")){
                return "nb";
            }
            else if(lanKey.equals("nl")){
                return "nl";
            }
            else if(lanKey.equals("pt")){
                return "pt";
            }
            else if(lanKey.equals("pl")){
                return "pl";
            }
            else if(lanKey.equals("sv")){
                return "sv";
            }
            else if(lanKey.equals("tr")){
                return "tr";
            }
            else if(lanKey.equals("uk")){
                return "uk";
            }
            else if(lanKey.equals("vi")){
                return "vi";
            }
            else if (lanKey.equals("da")){
                return  "da";
            }
            else if(lanKey.equals("fi")){
                return "fi";
            }
            else if(lanKey.equals("ro")){
                return "ro";
            }
            else if(lanKey.equals("sk")){
                return "sk";
            }
            return "en";
        }
    }


    /**
     * Keys are the codes taken by switchLanguage and stored by setAppLang; values are display
     * names. A new map is built on every call.
     */
    public static HashMap<String, String> getLangMap() {
        HashMap<String, String> multiLanMap = new HashMap<String, String>();
        multiLanMap.put("en", "English");
        multiLanMap.put("fr", "Français");
        multiLanMap.put("de", "Deutsch");
        multiLanMap.put("es", "Español");
        multiLanMap.put("ar", "العربية");
        multiLanMap.put("fa", "فارسی");
        multiLanMap.put("zh_CN", "简体中文");
        multiLanMap.put("zh_TW", "繁体中文");
        multiLanMap.put("th","ภาษาไทย");
        multiLanMap.put("ru","русский");
        multiLanMap.put("ca","Català");
        multiLanMap.put("cs","čeština");
        multiLanMap.put("el","ελληνικά");
        multiLanMap.put("iw","עברית");
        multiLanMap.put("hr", "Hrvatski");
        multiLanMap.put("hu", "Magyar");
        multiLanMap.put("in", "Indonesia");
        multiLanMap.put("it", "Italiano");
        multiLanMap.put("ja", "日本語");
        multiLanMap.put("ko", "한국의");
        multiLanMap.put("ms", "Melayu");
        multiLanMap.put("nb", "Norsk (Bokmål)");
        multiLanMap.put("nl", "Nederlands");
        multiLanMap.put("pt", "Português");
        multiLanMap.put("pl", "Polski");
        multiLanMap.put("sv", "Svenska");
        multiLanMap.put("tr", "Türk");
        multiLanMap.put("uk", "Українськa");
        multiLanMap.put("vi", "Tiếng Việt");
        multiLanMap.put("da","Dansk");
        multiLanMap.put("fi","Suomi");
        multiLanMap.put("ro","Romanian");
        multiLanMap.put("sk","Slovak");

        return multiLanMap;
    }

    /**
     * Returns null when nothing has been stored.
     */
    public static String getAppLang() {
        if (mLang == null) {
            SharedPreferences mSp;
            Context context = GlobalContextHelper.getContext();
            mSp = context.getSharedPreferences("app_laguage",
                    Context.MODE_PRIVATE);

            mLang = mSp.getString("app_laguage", null);
        }
        return mLang;
    }

    /**
     * commit writes synchronously, so the value is stored before switchLanguage applies the
     * locale.
     */
    private static void setAppLang(String lang) {
        mLang = lang;
        Context context = GlobalContextHelper.getContext();
        SharedPreferences mSp = context.getSharedPreferences("app_laguage",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSp.edit();
        edit.putString("app_laguage", mLang);
        edit.commit();
    }
}
