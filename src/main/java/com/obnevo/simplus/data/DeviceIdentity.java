/*
 * Describes a device by IMEI and client id, with signal strength, name and an enabled flag. Every
 * constructor first resets the strings to empty and enabled to false, then overwrites the fields
 * it takes. Only imei and clientId travel through JSON, under the keys "imei" and "cid"; rssi,
 * deviceName and enabled stay local to the object.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.obnevo.simplus.util.JsonUtils;

public class DeviceIdentity implements Serializable {

	private String imei;
	private String clientId;
	private int rssi;
	private String deviceName;
	private boolean enabled;

	public DeviceIdentity(String imei, String clientId, int rssi, String deviceName) {
		initDefaults();

		this.imei = imei;
		this.clientId = clientId;
		this.rssi = rssi;
		this.deviceName = deviceName;
	}

	public DeviceIdentity() {
		initDefaults();
	}

	/**
	 * deviceName and rssi keep their defaults.
	 */
	public DeviceIdentity(String imei, String clientId, boolean enabled) {
		initDefaults();

		this.imei = imei;
		this.clientId = clientId;
		this.enabled = enabled;
	}

	/**
	 * Leaves rssi untouched, so it keeps the int default of 0 unless the first constructor sets
	 * it.
	 */
	private void initDefaults() {
		imei = "";
		clientId = "";
		deviceName = "";
		enabled = false;
	}

	/**
	 * A null field is left out rather than written; a JSONException is printed and the object
	 * built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject item = new JSONObject();
		try {
			if (imei != null)
				item.put("imei", imei);
			if (clientId != null)
				item.put("cid", clientId);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public void fromJson(JSONObject jo) {
		if (jo != null) {
			imei = JsonUtils.getJsonString(jo, "imei");
			clientId = JsonUtils.getJsonString(jo, "cid");
		}
	}

	public String getImei() {
		return imei;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getRssi() {
		return rssi;
	}
}
