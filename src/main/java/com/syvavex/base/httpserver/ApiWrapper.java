/*
 * Wraps the game server's form-posted API as static calls that share one user name and session id
 * held in static fields. requestAction is the main path: it posts an action with those
 * credentials, reads the reply as a JSON object and flattens its top-level keys into a string map,
 * and getCaptchaUrl builds on it. changePassword goes to its own endpoint through the private
 * request helper, while uploadImage sends a multipart body through the shared client directly. The
 * credentials start null until setUser and setSession are called.
 */
package com.syvavex.base.httpserver;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiWrapper {
        
    public static final String BG_A1_SERVER = "https://www.playhub.example/cgi-bin/api.plx";    

    static final String BG_URL_CHANGE_PASSWORD_POST = "https://secure2.www.playhub.example/exec/chg.plx";
    
    static final String CAPTCHA_URL = "https://secure2.playhub.example/exec/getimage.plx?key=";

    private static final String DESCRIPTION = "descr";
    
    /**
     * Exact server text that requestAction swaps for the localized session-expired string; any
     * other wording passes through unchanged.
     */
    private static final String SESSION_EXPIRED = "session expired";    
    
    /**
     * Written by setSession and setUser, which HTTPClient calls whenever its own copies change.
     */
    private static String session;
    private static String user;
    
    private ApiWrapper() {
    
    }
    
    public static void setSession(String session) {
        ApiWrapper.session = session;
    }
    
    public static String getSession() {
    	return session;
    }
    
    public static void setUser(String user) {
        ApiWrapper.user = user;
    }
    
    public static String getUser() {
    	return user;
    }
    
    /**
     * Turns each map entry into a form field in the map's iteration order; a null map sends an
     * empty form.
     */
    private static HttpResponse request(String url, Map<String, String> params) {
        List<NameValuePair> nvPair = new ArrayList<NameValuePair>(1);
        if(params != null) {
            for(String key : params.keySet()) nvPair.add(new BasicNameValuePair(key, params.get(key)));
        }
        
        return SharedHTTPClient.executePost(url, nvPair);
    }
    
    public static Map<String, String> requestAction(String action, Map<String, String> params) throws Exception {
    	
        List<NameValuePair> nvPair = new ArrayList<NameValuePair>(1);
        nvPair.add(new BasicNameValuePair("do", action));
        // Credentials are attached only when both are set; with just one of them, neither is sent.
        if ((user != null) && (session != null)) {
        	nvPair.add(new BasicNameValuePair("usr", user));
        	nvPair.add(new BasicNameValuePair("sid", session));
        }
        
        if(params != null) {
            for(String key : params.keySet()) nvPair.add(new BasicNameValuePair(key, params.get(key)));
        }       
        
        HttpResponse response = SharedHTTPClient.executePost(BG_A1_SERVER, nvPair);
        
        Map<String, String> responseMap = new HashMap<String, String>();
        
        StringBuilder result = new StringBuilder();
        
        // A null response or any status other than 200 throws with the localized try-again text,
        // so callers never receive a map for a failed request.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));             
            String line = null;     
            while((line = reader.readLine()) != null) result.append(line);
            reader.close();
            is.close();
            
            final String json = result.toString();
            
            if(Log.LOG_ENABLED) Log.d("Server responded with: " + json);
            
            // Text that is not a JSON object makes this throw, and the exception reaches the
            // caller.
            final JSONObject jsonObject = new JSONObject(json);
            final Iterator<String> iter = jsonObject.keys();
            while(iter.hasNext()) {
                final String key = iter.next();
                // getString turns every value into text, so a reply of {"code":0,"key":"ab"}
                // becomes code="0" and key="ab".
                String value = jsonObject.getString(key);
                if(key.equals(DESCRIPTION) && value.equals(SESSION_EXPIRED)) {
                    value = BaseApplication.getInstance().getString(R.string.session_expired);
                }
                    
                responseMap.put(key, value);
            }           
       } else {
           throw new Exception(BaseApplication.getInstance().getString(R.string.try_again));
       }
       
       return responseMap;
    }
    
    public static BasicNameValuePair getCaptchaUrl() throws Exception {
        Map<String, String> responseMap = ApiWrapper.requestAction("get_captcha", null);
                             
        // A missing or non-numeric code makes parseInt throw; a nonzero code throws with the
        // server's descr text as the message.
        final Integer code = Integer.valueOf(Integer.parseInt(responseMap.get("code")));
        if(code != 0) {
            final String description = responseMap.get("descr");
            throw new Exception(description);
        } else {
            final String key = responseMap.get("key");            
            // The pair's name is the bare key and its value is the image URL ending in that key.
            return new BasicNameValuePair(key, CAPTCHA_URL + key);
        }        
    }
    
    /**
     * Posts the old password, the new one twice and the current user and session under a_usr and
     * a_sid. It returns true on status 200 and false otherwise; the body is read and closed, but
     * its content does not affect the result.
     */
    public static boolean changePassword(String oldPassword, String newPassword, String confirmation) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("partner", "GC");
        params.put("mode", "psw");
        params.put("a_usr", user);
        params.put("a_sid", session);
        params.put("submit", "Submit");
        
        params.put("oldPassword", oldPassword);
        params.put("newPassword1", newPassword);
        params.put("newPassword2", confirmation); 
        
        HttpResponse response = request(BG_URL_CHANGE_PASSWORD_POST, params);       
       
        StringBuilder result = new StringBuilder();
        
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));             
            String line = null;     
            while((line = reader.readLine()) != null) result.append(line);
            reader.close();
            is.close();
                       
           return true;            
       } else {
           return false;
       }
    }
    
    /**
     * The image part is named after imageType with file name imageType + ".jpg", alongside text
     * parts for user, session and action.
     */
    public static HttpResponse uploadImage(String action, String imageType, byte[] image) throws Exception {
        HttpPost httppost = new HttpPost(BG_A1_SERVER);	
	
        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentBody body = new ByteArrayBody(image, "image/jpeg", imageType + ".jpg" );
        mpEntity.addPart(imageType, body);
        mpEntity.addPart("usr", new StringBody(user));
        mpEntity.addPart("sid", new StringBody(session));
        mpEntity.addPart("do", new StringBody(action)); 
        httppost.setEntity(mpEntity);
        
        HttpResponse response = null;
        // An IOException leaves the response null, so the check below reports transport failures
        // and bad statuses the same way.
        try {
    	    response = SharedHTTPClient.getSharedClient().execute(httppost);    	    
        } catch (IOException ioe) {
            // silent catch because of error cases below
        }
        
        // Any status outside 200–299 fails; on success the entity is returned unread for the
        // caller to consume.
        if(response == null || response.getStatusLine().getStatusCode() < HttpStatus.SC_OK || response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) throw new Exception("cannot upload image to " + ApiWrapper.BG_A1_SERVER + "?action=change_face");
        
        return response;	
    }

}
