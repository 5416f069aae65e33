/*
 * Answers device-state questions (screen off, own process not in the foreground) and formats
 * phone-related text. Numbers are normalised with libphonenumber, using the device country from
 * DeviceInfo. Carrier names come from a bundled JSON asset keyed by a numeric code, and SIM slots
 * map to string resources. Most methods take their Context from getContext, which prefers the
 * running SIMPlusService instance and falls back to the BaseApplication instance. Some results are
 * also logged through LogUtils.
 */
package com.obnevo.simplus.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.util.log.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneUtils {

    public static boolean isScreenLocked() {
        PowerManager pm = (PowerManager) PhoneUtils.getContext().getSystemService(Context.POWER_SERVICE);
        // A screen that is off counts as locked. No lock or keyguard state is queried.
        if (pm.isScreenOn()) {
            LogUtils.logTagged(LogUtils.getCallerInfo(), "处于非锁屏状态");
            return false;
        } else {
            LogUtils.logTagged(LogUtils.getCallerInfo(), "处于锁屏状态");
            return true;
        }
    }

    public static boolean isAppInBackground() {
        ActivityManager am = (ActivityManager) PhoneUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        // Only this app's own process, matched by package name, decides the result. Any importance
        // other than foreground counts as background, and finding no matching process returns
        // false.
        for (RunningAppProcessInfo task : tasks) {
            if (task.processName.equals(PhoneUtils.getContext().getPackageName())) {
                return task.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // Strip leading + sign if present.
    public static boolean isAlphanumeric(String str) {
        // The plus sign is removed before trimming, so "+ab12" passes while " +12" keeps its plus
        // and fails. Because the pattern uses *, an empty or all-blank string passes too.
        if (str.startsWith("+"))
            str = str.substring(1);
        str = str.trim();
        Pattern pat = Pattern.compile("[a-zA-Z0-9]*");
        Matcher m = pat.matcher(str);
        boolean b = m.matches();
        return b;
    }

    public static boolean isGlobalNumber(String paramString) {
        return PhoneNumberUtils.isGlobalPhoneNumber(paramString);
    }

    private static boolean startsWith(String str, String startSign) {
        boolean result = false;
        // A prefix longer than the string yields false rather than a substring exception.
        if (startSign.length() <= str.length()) {
            result = str.substring(0, startSign.length()).equals(startSign);
        }
        return result;
    }

    public static String getCountryCode(Context context) {
        return DeviceInfo.getInstance(context).getCountry();
    }

    public static String formatPhoneNumber(String phoneNumber) {
        Context mContext = getContext();
        if (mContext == null || phoneNumber == null)
            return phoneNumber;
        String country = getCountryCode(mContext);
        // 当手机号码以特定的106开头时跳过本地处理
        if (country.equals("CN") && startsWith(phoneNumber, "106")) {
            return phoneNumber;
        }
        // Keeps only the dialable characters of the input. If parsing throws below, this extracted
        // portion is what gets returned.
        String numberPortion = PhoneNumberUtils.extractNetworkPortion(phoneNumber);
        if (numberPortion != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto;
            try {
                phoneNumberProto = phoneUtil.parse(numberPortion, country);
                String countryCode = String.valueOf(phoneNumberProto.getCountryCode());
                String numberNational = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                String numberE164 = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                // When the E.164 digits after '+' begin with the parsed country code, the national
                // form is used. A CN number, for instance, has E.164 "+86…" and code "86", so its
                // spaced national form collapses to bare digits. Otherwise the E.164 string is
                // used. Only spaces are stripped, so other national-format punctuation such as
                // parentheses stays.
                if (numberE164 != null && countryCode != null && numberE164.length() > countryCode.length()
                        && countryCode.equals(numberE164.substring(1, countryCode.length() + 1))) {
                    numberPortion = numberNational.replaceAll(" ", "");
                } else {
                    if (numberE164 != null) {
                        numberPortion = numberE164.replaceAll(" ", "");
                    } else {
                        numberPortion = numberNational.replaceAll(" ", "");
                    }
                }
                LogUtils.logWarning("phonenumber", "formatNumber = " + numberPortion);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return numberPortion;
    }

    public static Spanned toSpanned(String htmlText) {
        if (htmlText == null)
            return new SpannableString("");
        // API 24 added the flags overload, and passing 0 asks for legacy mode, matching the older
        // single-argument call.
        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(htmlText, 0);
        return Html.fromHtml(htmlText);
    }

    public static String stripExtension(String pathname) {
        if (pathname != null && pathname.length() > 0) {
            // Cuts at the last dot, so "a.b.txt" becomes "a.b" and ".rc" becomes an empty string.
            // Names without a dot come back unchanged.
            int index = pathname.lastIndexOf('.');
            if (index > -1 && index < pathname.length()) {
                return pathname.substring(0, index);
            }
        }
        return pathname;
    }

    public static String getCarrierName(int phoneNumber) {
        String name = "";
        String key = String.valueOf(phoneNumber);
        String language = getContext().getResources().getConfiguration().locale.getLanguage();
        String country = getContext().getResources().getConfiguration().locale.getCountry();
        try {
            // The whole asset is read and parsed again on every call.
            InputStreamReader isr = new InputStreamReader(getContext().getAssets().open("json/MobileCarriers.json"),
                    "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            isr.close();
            JSONObject jsonObject = new JSONObject(sb.toString());
            // getJSONObject throws for a missing key, and the catch below turns that into an empty
            // result.
            JSONObject info = jsonObject.getJSONObject(key);
            if (info != null) {
                // "carrier" is the default name. An entry under the bare locale language (e.g.
                // "zh") wins over it; failing that, an entry under language-rCOUNTRY (e.g.
                // "zh-rCN") is used.
                name = info.getString("carrier");
                String newLanguage = language + "-r" + country;
                if (info.has(language)) {
                    name = info.getString(language);
                } else {
                    if (info.has(newLanguage)) {
                        name = info.getString(newLanguage);
                    }
                }
            }

        } catch (Exception ex) {
            // Any read or JSON error returns whatever name had been set before it, usually the
            // empty string.
            ex.printStackTrace();
        }
        return name;
    }

    /**
     * SIM ids 1 to 4 map to entries 0 to 3 of this table.
     */
    private final static int[] simResIds = {R.string.str_sim1, R.string.str_sim2, R.string.str_sim3, R.string.str_sim4};

    public static String getSimName(Context context, byte simID) {
        // Ids outside 1..4, including 0 and negative bytes, give an empty string. simID 2, for
        // example, reads str_sim2.
        if (simID <= 0 || simID > simResIds.length) {
            return "";
        }
        return context.getString(simResIds[simID - 1]);
    }

    public static Context getContext() {
        // The service instance is preferred when it exists, so strings and system services resolve
        // through it. Otherwise the application instance is used.
        Context context = SIMPlusService.getInstance();
        if (context == null) {
            return BaseApplication.getInstance();
        }
        return context;
    }

    public static Context getAppContext() {
        return BaseApplication.getInstance();
    }
}
