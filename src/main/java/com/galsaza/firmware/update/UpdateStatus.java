/*
 * Holds one parsed download-status reply from the device, with public fields filled from its JSON.
 */
package com.galsaza.firmware.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update status class.
 */
public class UpdateStatus {

	public int status;
	public int count;
	public int downloadCount;
	public int totalSize;
	public int downloadedSize;
	public int checkedSize;
	public int progress;
	public String name;
	public String version;
	public String newVersion;
	public int writtenSize;

	/**
	 * Each field is set only when its key is present, so a missing key leaves 0 or null. Several
	 * keys are abbreviated; for example, dcount fills downloadCount and tsize fills totalSize. Any
	 * JSONException, from malformed text or a value that cannot be read as an int, returns null
	 * instead of a partly filled object, and FirmwareUpdater treats null as an unknown command.
	 */
	public static UpdateStatus parse(String json) {
		UpdateStatus status = new UpdateStatus();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("status")) status.status = jsonObject.getInt("status");
			if (jsonObject.has("count")) status.count = jsonObject.getInt("count");
			if (jsonObject.has("dcount")) status.downloadCount = jsonObject.getInt("dcount");
			if (jsonObject.has("tsize")) status.totalSize = jsonObject.getInt("tsize");
			if (jsonObject.has("dsize")) status.downloadedSize = jsonObject.getInt("dsize");
			if (jsonObject.has("csize")) status.checkedSize = jsonObject.getInt("csize");
			if (jsonObject.has("progress")) status.progress = jsonObject.getInt("progress");
			if (jsonObject.has("name")) status.name = jsonObject.getString("name");
			if (jsonObject.has("ver")) status.version = jsonObject.getString("ver");
			if (jsonObject.has("new_ver")) status.newVersion = jsonObject.getString("new_ver");
			if (jsonObject.has("wsize")) status.writtenSize = jsonObject.getInt("wsize");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return status;
	}
}
