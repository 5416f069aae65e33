/*
 * Holds the signed-in account and the user's settings in one process-wide instance. On first use
 * it restores a SimAccount from the stored uid, password and auth type, and loads the settings
 * JSON from PreferenceStore, creating and saving defaults when none is stored. Settings live in
 * one in-memory JSONObject read from the store only at construction; getters read that object and
 * setters change it and write the whole object back. Account changes go to PreferenceStore and are
 * announced with an ACTION_LOGIN_CHANGED broadcast.
 */
package com.obnevo.simplus.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.util.PhoneUtils;

public class SettingsManager {

	/**
	 * Fields shared by account kinds; type 1 is the only kind the constructor can restore.
	 */
	public abstract static class AccountInfo {
		public int type;
		public String name;
		public String credential;
		public String label;
		public Bitmap avatar;
	}

	public static class SimAccount extends AccountInfo {

		/**
		 * Uses the name as the label too, sets type 1 and leaves the avatar null.
		 */
		public SimAccount(String name, String credential) {
			this.name = name;
			this.type = 1;
			this.credential = credential;
			this.label = name;
			this.avatar = null;
		}
	}

	/**
	 * Null unless a type 1 account was restored at construction or one was set later.
	 */
	private AccountInfo account;
	private JSONObject prefs;

	/**
	 * The holder class is initialized on the first call, so the constructor runs once and lazily,
	 * with the JVM making that initialization thread-safe.
	 */
	public static synchronized SettingsManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * An account is restored only when uid and password are both non-empty and the auth type is 1;
	 * otherwise account stays null.
	 */
	private SettingsManager() {
		String name = PreferenceStore.getInstance().getUid();
		String credential = PreferenceStore.getInstance().getPwd();
		int type = PreferenceStore.getInstance().getAuthType();

		if (name != null && credential != null && !name.isEmpty()
				&& !credential.isEmpty()
				&& type == 1) {
			account = new SimAccount(name, credential);
		}

		loadPrefs();
	}

	public AccountInfo getAccount() {
		return account;
	}

	/**
	 * Null clears uid, password and auth type; otherwise only values that differ from the stored
	 * ones are written. Either way a broadcast carries isLogin true or false so listeners learn of
	 * the change.
	 */
	public void setAccount(AccountInfo newAccount) {
		account = newAccount;
		if (account == null) {
			PreferenceStore.getInstance().setUid(null);
			PreferenceStore.getInstance().setPwd(null);
			PreferenceStore.getInstance().setAuthType(0);
		} else {
			String name = PreferenceStore.getInstance().getUid();
			String cred = PreferenceStore.getInstance().getPwd();
			int type = PreferenceStore.getInstance().getAuthType();

			if (!account.name.equals(name))
				PreferenceStore.getInstance().setUid(account.name);

			if (!account.credential.equals(cred))
				PreferenceStore.getInstance().setPwd(account.credential);

			if (account.type != type)
				PreferenceStore.getInstance().setAuthType(account.type);
		}

		Intent intent = new Intent("ACTION_LOGIN_CHANGED");
		if (account == null) {			
			intent.putExtra("isLogin", false);
		} else {			
			intent.putExtra("isLogin", true);
		}

		Context context = PhoneUtils.getContext();
		context.sendBroadcast(intent);
	}

	private void loadPrefs() {
		prefs = PreferenceStore.getInstance().getUserSettingJson();
		if (prefs == null)
			createDefaults();
	}

	/**
	 * Both tones come from asset folders and may be null; the new object is saved at once so later
	 * starts load it instead of rebuilding defaults.
	 */
	private void createDefaults() {
		try {
			prefs = new JSONObject();
			prefs.put("ringtone", defaultRingtone());
			prefs.put("texttone", defaultTexttone());
			prefs.put("vibrate", true);
			prefs.put("display_carrier", true);
			prefs.put("mute_keyboard", true);
			prefs.put("mute_ring", false);
			prefs.put("show_sms_content", true);
			prefs.put("language_index", 0);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or unreadable value is printed and read as false; isMuteKeyboard and
	 * isShowSmsContent fall back to true instead.
	 */
	public boolean isVibrate() {
		try {
			return prefs.getBoolean("vibrate");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
	}

	/**
	 * Each setter changes the shared object and saves all settings, not just this key.
	 */
	public void setVibrate(boolean vibrate) {
		try {
			prefs.put("vibrate", vibrate);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isMuteRing() {
		try {
			return prefs.getBoolean("mute_ring");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setMuteRing(boolean mute) {
		try {
			prefs.put("mute_ring", mute);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isDisplayCarrier() {
		try {
			return prefs.getBoolean("display_carrier");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setDisplayCarrier(boolean display) {
		try {
			prefs.put("display_carrier", display);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isMuteKeyboard() {
		try {
			return prefs.getBoolean("mute_keyboard");
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
	}

	public void setMuteKeyboard(boolean mute) {
		try {
			prefs.put("mute_keyboard", mute);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isShowSmsContent() {
		try {
			return prefs.getBoolean("show_sms_content");
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		} 
	}

	public void setShowSmsContent(boolean show) {
		try {
			prefs.put("show_sms_content", show);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getLanguageIndex() {
		try {
			return prefs.getInt("language_index");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void setLanguageIndex(int index) {
		try {
			prefs.put("language_index", index);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}	    
	}

	/**
	 * Index is 1-based into a JSON array stored as a string, with a two-name default when nothing
	 * is stored. For example, index 2 with nothing stored reads element 1, "SIM 2"; index 3 throws
	 * inside the try and yields "", as does an empty stored name.
	 */
	public String getCustomSimName(int index) {
		try {
			String jsonStr = prefs.optString("custom_sim_name");
			if (jsonStr == null || jsonStr.length() == 0)
				jsonStr = defaultSimNames();

			JSONArray array = new JSONArray(jsonStr);
			String name = array.getString(index - 1);
			if (!name.isEmpty()) {
				return name;
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setCustomSimName(int index, String name) {
		try {
			String jsonStr = null;
			try {
				// getString throws on a missing key, which is caught so the default names are used
				// below.
				jsonStr = prefs.getString("custom_sim_name");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (jsonStr == null || jsonStr.length() == 0)
				jsonStr = defaultSimNames();

			JSONArray array = new JSONArray(jsonStr);
			// JSONArray pads with nulls when index - 1 lies past the end; an index below 1 throws
			// and is caught, leaving the settings unchanged.
			array.put(index - 1, name);
			prefs.put("custom_sim_name", array.toString());
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "0/" plus the first name listed in the ringtones asset folder, or null when the
	 * folder is empty or cannot be read.
	 */
	private String defaultRingtone() {
		Context ctx = PhoneUtils.getContext();
		AssetManager assets = ctx.getAssets();
		try {
			String[] list = assets.list("ringtones");
			if (list != null && list.length > 0) {
				return "0/" + list[0];				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String defaultTexttone() {
		Context ctx = PhoneUtils.getContext();
		AssetManager assets = ctx.getAssets();
		try {
			String[] list = assets.list("texttones");
			if (list != null && list.length > 0) {
				return "0/" + list[0];				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing key is printed and, like an empty value, replaced by the asset default, which is
	 * not saved.
	 */
	public String getRingtone() {
		String name = null;
		try {
			name = prefs.getString("ringtone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (name == null || name.length() == 0) {
			name = defaultRingtone();
		}
		return name;
	}

	public void setRingtone(String name) {
		try {
			// Null is replaced by the asset default before saving.
			if (name == null)
				name = defaultRingtone();
			prefs.put("ringtone", name);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same fallback as getRingtone, drawn from the texttones folder.
	 */
	public String getTexttone() {
		String name = null;
		try {
			name = prefs.getString("texttone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (name == null || name.length() == 0) {
			name = defaultTexttone();
		}
		return name;
	}

	public void setTexttone(String name) {
		try {
			if (name == null)
				name = defaultTexttone();
			prefs.put("texttone", name);
			PreferenceStore.getInstance().setUserSetting(prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 

	private String defaultSimNames() {
		return "[\"SIM 1\", \"SIM 2\"]";
	}

	private static class InstanceHolder {
		static final SettingsManager instance = new SettingsManager();
	}
}
