/*
 * Keeps one process-wide, lazily loaded configuration object that holds a single server-controlled
 * flag saying whether logs should be sent. The first getCurrentConfig call restores the object
 * from the "game_config" file. When nothing is restored, it builds a fresh one and asks it to
 * update. performUpdate fetches the flag and writes the object back to the same file only after a
 * fully successful reply, so a failed fetch leaves the current value untouched.
 */
package com.syvavex.base;

import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.Serializer;
import com.zenberel.utils.SharedHTTPClient;
import com.zenberel.utils.Updatable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GameConfig extends Updatable {
	private boolean shouldSendLogs;
	
	private static final long serialVersionUID = 8976904034722024589L;
	
	private static GameConfig currentConfig;
	
	public static synchronized GameConfig getCurrentConfig() {
		if (currentConfig == null) {
			currentConfig = (GameConfig) Serializer.restoreFromFile(BaseApplication.getInstance(), "game_config");
			if (currentConfig == null) {
				currentConfig = new GameConfig();
				currentConfig.update();
			}
			Log.i("Current game config: " + currentConfig);
		}
		return currentConfig;
	}
	
	private GameConfig() {		
	}
	
	public boolean shouldSendLogs() {
		return shouldSendLogs;
	}
	
	private void save() {
		Serializer.serializeToFile(BaseApplication.getInstance(), GameConfig.this, "game_config");
	}

	@Override
	protected int performUpdate() {
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("json", "1"));
			parameters.add(new BasicNameValuePair("do", "conf"));
			parameters.add(new BasicNameValuePair("app", BaseApplication.getInstance().getPackageName()));
			HttpResponse response = SharedHTTPClient.executeGet("https://www.boardgames.example/cgi-bin/api.plx", parameters);
			
			if (response == null) {
				throw new Exception("Server haven't responded");
			}
			
			// Only 2xx statuses pass. For example, 204 continues, while 304 or 500 is thrown and
			// ends in the catch below.
			if (!(response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)) {
				throw new Exception("Server responded with code " + response.getStatusLine().getStatusCode());
			}
			
			String responseString = InputStreamUtils.toString(response.getEntity().getContent());
			Log.d("Server responded with string: " + responseString);
			JSONObject json = new JSONObject(responseString);
			// The JSON body must also carry code 0. A missing "code" or "should_send_logs" key
			// throws from the JSON library and, like every other failure here, is logged and ends
			// in the return of 0.
			if (json.getInt("code") != 0) {
				throw new Exception("Server responded with code " + json.getInt("code"));
			}
			
			shouldSendLogs = ParseUtils.objToBoolean(json.get("should_send_logs"));
			
			save();		
			return Integer.MIN_VALUE;
		} 
		catch (Exception e) {
			Log.e("Cannot update game config", e);
		}		
		return 0;
	}

	@Override
	public String toString() {
		return "GameConfig [shouldSendLogs=" + shouldSendLogs + "]";
	}

	/**
	 * 1000 × 60 × 60 × 8 = 28,800,000 ms, which still fits in an int before being widened to long.
	 */
	@Override
	protected long getTimeBetweenUpdates() {
		//8 hours
		return 1000 * 60 * 60 * 8;
	}

}
