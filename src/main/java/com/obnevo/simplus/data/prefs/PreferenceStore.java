/*
 * Persists account, bond, settings and last-call data in the "GlobalData" preferences file, and
 * DNS values in a separate "appDNSSetting" file read through a caller-supplied context. Callers
 * reach it through getInstance, whose first call builds the singleton and points the static prefs
 * field at GlobalData. Every method except the DNS ones reads that field. Bond and last-call data
 * are kept as JSON strings. Bond changes are reported to NIOLib with 1 when set and 0 when
 * cleared.
 */
package com.obnevo.simplus.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.util.JsonUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import com.obnevo.simplus.nio.NIOLib;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    private static PreferenceStore instance = null;
    /**
     * Static, but assigned only in the constructor, so it is null until getInstance has run once.
     */
    private static SharedPreferences prefs = null;

    /**
     * Synchronized so concurrent first calls build a single instance; PhoneUtils.getContext must
     * already return a usable context, because the constructor opens the preferences file with it.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore(PhoneUtils.getContext());
        }
        return instance;
    }

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("GlobalData", Context.MODE_PRIVATE);
    }

    /**
     * Reads from the appDNSSetting file, not GlobalData, and returns an empty string for an absent
     * key; every read logs the key and its value.
     */
    public String getAppDnsString(Context context, String key) {
        SharedPreferences storePref = context.getSharedPreferences("appDNSSetting", Context.MODE_PRIVATE);
        String str = storePref.getString(key, "");
        LogUtils.logWarning("GlobalShareData", "get store key:" + key + " " + str);
        return str;
    }

    public void setAppDnsString(Context context, String key, String value) {
        LogUtils.logWarning("GlobalShareData", "set store key:" + key + " " + value);
        SharedPreferences.Editor editor = context.getSharedPreferences("appDNSSetting", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns 1202 when the key has never been written, so a stored 1202 and a missing key read
     * back the same.
     */
    public int getAppDnsInt(Context context, String key) {
        SharedPreferences storePref = context.getSharedPreferences("appDNSSetting", Context.MODE_PRIVATE);
        return storePref.getInt(key, 1202);
    }

    public void setAppDnsInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("appDNSSetting", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse; otherwise it builds a
     * DeviceIdentity, marks it enabled, and then fills its fields from the JSON.
     */
    public DeviceIdentity getBondInfo() {
        JSONObject json = loadBondJson();
        DeviceIdentity info = null;
        if (json != null) {
            info = new DeviceIdentity();
            info.setEnabled(true);
            info.fromJson(json);
        }
        return info;
    }

    /**
     * A parse failure is printed and yields null, which getBondInfo treats the same as having no
     * bond.
     */
    private JSONObject loadBondJson() {
        String str = prefs.getString("bond_devices_key", null);
        JSONObject json = null;
        if (str != null) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Removes the bond and notifies NIOLib with 0, even when no bond was stored.
     */
    public void clearBondInfo() {
        prefs.edit().remove("bond_devices_key").apply();
        NIOLib.get().j2nBondUpdate(0);
    }

    /**
     * Compares the serialized JSON with the stored text, and writes and notifies NIOLib with 1
     * only when nothing was stored or the text differs; two calls with the same identity notify
     * once. A null identity clears the bond instead.
     */
    public void setBondInfo(DeviceIdentity identity) {
        if (identity != null) {
            String str = identity.toJson().toString();
            String curStr = prefs.getString("bond_devices_key", null);
            if (curStr == null) {
                prefs.edit().putString("bond_devices_key", str).apply();
                NIOLib.get().j2nBondUpdate(1);
            } else if (!curStr.equals(str)) {
                prefs.edit().putString("bond_devices_key", str).apply();
                NIOLib.get().j2nBondUpdate(1);
            }
        } else {
            clearBondInfo();
        }
    }

    public JSONObject getUserSettingJson() {
        String str = prefs.getString("user_setting_key", null);
        JSONObject json = null;
        if (str != null) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }


    /**
     * A null uid removes the key, so getUid returns null again; setPwd, setRawUid and setRawPwd
     * follow the same rule for their keys.
     */
    public void setUid(String uid) {
        if (uid == null) {
            prefs.edit().remove("uid_key").apply();
        } else {
            prefs.edit().putString("uid_key", uid).apply();
        }
    }

    public void setPwd(String pwd) {
        if (pwd == null) {
            prefs.edit().remove("pwd_key").apply();
        } else {
            prefs.edit().putString("pwd_key", pwd).apply();
        }
    }

    /**
     * Zero removes the key instead of storing it; because getAuthType defaults to 0, both cases
     * read back as 0.
     */
    public void setAuthType(int type) {
        if (type == 0) {
            prefs.edit().remove("auth_type_key").apply();
        } else {
            prefs.edit().putInt("auth_type_key", type).apply();
        }
    }

    public String getUid() {
        return prefs.getString("uid_key", null);
    }

    public String getPwd() {
        return prefs.getString("pwd_key", null);
    }

    public int getAuthType() {
        return prefs.getInt("auth_type_key", 0);
    }

    public void setRawUid(String uid) {
        if (uid == null) {
            prefs.edit().remove("raw_uid_key").apply();
        } else {
            prefs.edit().putString("raw_uid_key", uid).apply();
        }
    }

    public String getRawUid() {
        return prefs.getString("raw_uid_key", null);
    }

    public void setRawPwd(String pwd) {
        if (pwd == null) {
            prefs.edit().remove("raw_pwd_key").apply();
        } else {
            prefs.edit().putString("raw_pwd_key", pwd).apply();
        }
    }

    public String getRawPwd() {
        return prefs.getString("raw_pwd_key", null);
    }

    public void setUserAgreementChecked(boolean checked) {
        prefs.edit().putBoolean("user_agreement_checked", checked).apply();
    }

    public boolean isUserAgreementChecked() {
        return prefs.getBoolean("user_agreement_checked", false);
    }

    public void setUserSetting(JSONObject json) {
        prefs.edit().putString("user_setting_key", json.toString()).apply();
    }

    /**
     * All SIMs share one JSON object keyed by the SIM id as text, e.g. {"1":"100"}. Returns an
     * empty string when nothing is stored or the text fails to parse, but null when the object
     * exists without this SIM's key: simId 2 against that example gives null, and simId 1 gives
     * "100".
     */
    public String getLastCallNumber(int simId) {
        String str = prefs.getString("last_call_number_key", null);
        JSONObject json = null;
        String result = "";

        if (str != null) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json != null) {
            result = JsonUtils.getJsonString(json, String.valueOf(simId));
        }
        return result;
    }

    /**
     * A null number changes nothing. Otherwise the number is merged into the existing object,
     * replacing only this SIM's entry, so setting SIM 2 keeps SIM 1's number.
     */
    public void setLastCallNumber(int simId, String number) {
        String str = prefs.getString("last_call_number_key", null);
        JSONObject json = null;

        if (number != null) {
            if (str == null) {
                json = new JSONObject();
                try {
                    json.put(String.valueOf(simId), number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // If the stored text fails to parse, json stays null and nothing is written,
                    // so the old value stays in place.
                    json = new JSONObject(str);
                    json.put(String.valueOf(simId), number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (json != null) {
                prefs.edit().putString("last_call_number_key", json.toString()).apply();
            }
        }
    }

}
