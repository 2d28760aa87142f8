/*
 * Singleton client for a remote JSON API that keeps a list of saved accounts, persisted by Java
 * serialization to the private file "myobject.data", plus a current account whose cookies go on
 * each request. instaLogin posts signed credentials, postData captures the Set-Cookie values of
 * every reply, and a successful login with saving stores the new User at index 0 and selects it.
 * An upload starts in prepareToUpload on a new thread: uploadPhoto sends a multipart form tagged
 * with an upload_id, then configureMedia posts the caption with that id and removes the queued
 * item from KeptListAdapter when the reply contains "ok". cookies, cookieArray and uploadID are
 * shared instance state overwritten by each call.
 */
package com.evvatix.rgpro.activity;

import android.content.Context;
import android.util.Log;

import com.evvatix.rgpro.sqlite.KeptListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InstaAPI {
	String loginErrMsg;
	UserEntity userEntity;
	String uploadID;
	User currentUser = null;
	boolean loggedIn = false;
	InstaAPI self = this;
	/**
	 * Rebuilt by every postData call, so they describe only the latest server reply; instaLogin
	 * copies them into the new User right after logging in.
	 */
	String cookies;
    String[] cookieArray;
	Context ctx;
	/**
	 * Static handoff from the caller to prepareToUpload; it is read once, when the upload thread
	 * is created.
	 */
	public static int currentItemID = 0;
	List<User> userArrayList;
	private static InstaAPI mInstance = null;
	
	/**
	 * Loads saved accounts and, if there is at least one, marks the client logged in with the
	 * first account current; any exception leaves an empty list and the client logged out.
	 */
	private InstaAPI(Context context){
		ctx = context;		

		try{
			userArrayList = new ArrayList<User>();
			userEntity = new UserEntity();
	        readUserList();
	        if(userArrayList.size() > 0){
	        	loggedIn = true;
	        	setCurrentUser(0);
	        }
			
		}catch(Exception ex){}	
	}
	
	/**
	 * Later calls ignore their argument and return the instance built on the first call, which
	 * keeps the application context rather than the caller's context.
	 */
	public static InstaAPI getInstance(Context ctx){
        if(mInstance == null)
        {
            mInstance = new InstaAPI(ctx.getApplicationContext());
        }
        return mInstance;
	}
	
	public void setContext(Context context){
		ctx = context;
	}
		
	/**
	 * Clears the in-memory list and overwrites the saved file with an empty UserEntity; the method
	 * returns false on every path.
	 */
	public boolean logoff(){ 
		loggedIn = false;
		try{
			userArrayList.clear();
			userEntity.setUserList(userArrayList);
			FileOutputStream f_out = ctx.openFileOutput("myobject.data", Context.MODE_PRIVATE);
			ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
			obj_out.writeObject(userEntity);
			obj_out.close();
			f_out.close();
			currentUser = null;
		}catch(Exception ex){}
		return false;
	}
		
	/**
	 * When the file is missing or holds something other than a UserEntity, userArrayList keeps its
	 * previous contents; the field userEntity is not replaced, and later saves refill it through
	 * setUserList.
	 */
	public void readUserList(){
		try{
			FileInputStream f_in = ctx.openFileInput("myobject.data");
			ObjectInputStream obj_in = new ObjectInputStream (f_in);
			Object obj = obj_in.readObject();			
			if (obj instanceof UserEntity)
			{
				UserEntity userEntity = (UserEntity) obj;
				userArrayList = userEntity.getUserList();
			}	        
		}catch(Exception ex){
			}
	}
	
	public boolean isLoggedIn(){
		return loggedIn;
	}
	
	/**
	 * An out-of-range position is caught and returns false, leaving currentUser unchanged.
	 */
	public boolean setCurrentUser(int pos){
		try{
			currentUser = userArrayList.get(pos);
			return true;
		}catch(Exception ex){};
		return false;
	}
	
	/**
	 * Returns a 35-character string, the random UUID text without its first character, e.g.
	 * "123e4567-e89b-..." becomes "23e4567-e89b-...".
	 */
	private String getUUID(Boolean now){
	     UUID uuid = UUID.randomUUID();
	     return uuid.toString().substring(1,36);
	}
	
	private String getDeviceID(Boolean now){
	     UUID uuid = UUID.randomUUID();
	     return uuid.toString().substring(1,36);
	}

    /** The API's address; the system property rgpro.api points it elsewhere (a stand-in server). */
    private static String apiBase() {
        return System.getProperty("rgpro.api", "https://i.instagram.com/api/v1/");
    }

    /**
     * Returns an unsent POST connection to apiBase() plus path, carrying the current account's
     * cookies when one is selected; on any failure it returns null, which makes postData fail and
     * return "".
     */
    private HttpsURLConnection buildRequest(String path, Boolean https){
            HttpsURLConnection conn = null;

            try {
                        URL base = new URL(apiBase() + path);

                        conn = (HttpsURLConnection) base.openConnection();
                        conn.setUseCaches(false);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        if(currentUser != null)
                                conn.setRequestProperty("Cookie", currentUser.cookies);
                        conn.setRequestProperty("User-Agent", "Instagram 7.3.0 (iPhone5,2; iPhone OS 8_1; en_NZ; en) AppleWebKit/420+");
                        conn.setRequestProperty("Host", "i.instagram.com");
                        return conn;

                } catch (Exception ex) {return null;
                }
        }

	/**
	 * Sends params as a form body of signed_body=<signature>.<params> plus a key-version field,
	 * reads the whole reply with each line followed by "\n", then replaces cookies and cookieArray
	 * from the reply's Set-Cookie headers. Reading the input stream is what sends the request, so
	 * headers are only available after it. text is set only at the end, so any exception makes the
	 * method return "".
	 */
	private String postData(HttpsURLConnection conn, String params) {
        String text = "";

		try {
            String data = URLEncoder.encode("signed_body", "UTF-8")
                    + "=" + URLEncoder.encode(generateSignature(params), "UTF-8");
            data += "&" + URLEncoder.encode("ig_sig_key_version", "UTF-8")
                    + "=" + URLEncoder.encode("5", "UTF-8");

            conn.setDoOutput(true);
			java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

            BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
			}
            reader.close();



			// collect the cookies sent back by the server
			Map<String, List<String>> headerFields = conn.getHeaderFields();
            Set<String> headerFieldsSet = headerFields.keySet();
            Iterator<String> headerFieldsIter = headerFieldsSet.iterator();
            // Reset on each call so stale cookies from an earlier reply never mix with the new
            // ones.
            cookies = "";
            int i=0;

            while ( headerFieldsIter.hasNext() ) {
                String headerFieldKey = headerFieldsIter.next();
                if ( "Set-Cookie".equalsIgnoreCase(headerFieldKey) ) {
					List<String> headerFieldValue = headerFields.get(headerFieldKey);
                    cookieArray = new String[headerFieldValue.size()];
                    for (String headerValue : headerFieldValue) {
                        // Only the name=value part before the first ";" is kept, e.g.
                        // "csrftoken=abc; Path=/" adds "csrftoken=abc;" to cookies and
                        // "csrftoken=abc" to cookieArray.
                        String cookieValue = headerValue.split(";")[0];
						cookies += cookieValue + ";";
                        cookieArray[i++] = cookieValue;
                    }
				}
			}
            text = sb.toString();



			return text;
		} catch (Exception e) {
			return text;
		}
	}

    /**
     * Computes an HMAC-SHA256 of msg, renders it as lowercase hex and returns "<hex>.<msg>"; on
     * failure it returns null, which makes the URL encoding in postData throw.
     */
    private String generateSignature(String msg){
        String key = "YOUR_SIGNATURE_KEY";
        String ret = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);

            byte[] digest = sha256_HMAC.doFinal(msg.getBytes());
            Log.d("",Arrays.toString(digest));

            BigInteger bigInt = new BigInteger(1,digest);
            Log.d("",bigInt.toString());
            // The width is digest.length << 1, i.e. 64 for a 32-byte digest, so leading zero bytes
            // that BigInteger would drop still appear as "0" digits.
            String hashtext = String.format("%0" + (digest.length<<1) + "x", bigInt);
            ret = hashtext + "." + msg;
        } catch (Exception ex) {
        }
        return ret;
    }
	
	/**
	 * Copies currentItemID before starting the thread, so a later change to the static value does
	 * not redirect this upload's database removal.
	 */
	public void prepareToUpload(String fileName, String caption){
        final int itemID = currentItemID;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                	uploadPhoto(fileName, caption, itemID);
                } catch (Exception ex){
                	ex.printStackTrace();
                }
            }
        });
		thread.start();
	}

    /**
     * Synchronized because uploadID is an instance field that configureMedia reads; concurrent
     * uploads run one after another instead of overwriting each other's id.
     */
    private synchronized void uploadPhoto(String fileName, String caption, int itemID){
        String charset = "UTF-8";
        File uploadFile = new File(fileName);
        try {
            String requestURL = apiBase() + "upload/photo/";
            // Uses the current account's cookies, or the cookies of the last reply when no account
            // is selected.
            MultipartUtility multipart = new MultipartUtility(requestURL, charset, currentUser != null ? currentUser.cookieArray : cookieArray);
            if(currentUser != null) {
                multipart.addFormField("_csrftoken", getCurrentUserCookie("csrftoken"));
            }
            // Seconds since the epoch as text, e.g. 12345678 ms gives "12345".
            uploadID = ""+(System.currentTimeMillis()/1000L);
            multipart.addFormField("upload_id", uploadID);
            multipart.addFilePart("photo", uploadFile);

            List<String> response = multipart.finish();

            System.out.println("SERVER REPLIED:");

            for (String line : response) {
                System.out.println(line);
            }
            // Runs whenever the multipart request finishes without an IOException; the printed
            // reply is not checked first.
            configureMedia(caption,itemID,false,false);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Returns the text after the first "=" of the first cookie containing the given name anywhere,
     * e.g. "csrftoken=abc" gives "abc", or "" when none matches; currentUser must be non-null.
     */
    private String getCurrentUserCookie(String cookie) {
        for(int i = 0; i < currentUser.cookieArray.length; i ++) {
            if(currentUser.cookieArray[i].indexOf(cookie) != -1) {
                int start = currentUser.cookieArray[i].indexOf("=") + 1;
                int end = currentUser.cookieArray[i].length();
                return currentUser.cookieArray[i].substring(start, end);
            }
        }
        
        return "";
    }

    /**
     * Builds the caption JSON for the upload_id set by uploadPhoto; if no account is selected, the
     * _csrftoken lookup throws and the account fields are left out, but the request is still sent.
     */
    private void configureMedia(String caption, int itemID,
            boolean shareTwitter,
			boolean shareFacebook){
        JSONObject json = new JSONObject();
        
        try{
            json.put("caption",caption);
            json.put("upload_id",uploadID);
            json.put("filter_type", 0);
            json.put("source_type", 3);

            json.put("_csrftoken", getCurrentUserCookie("csrftoken"));
            json.put("_uuid", currentUser.UUID);
            json.put("_uid",currentUser.userid);

        }catch(Exception ex){}

        try{
            HttpsURLConnection conn = buildRequest("media/configure/",true);
            String res = postData(conn, json.toString());
            // The item is removed only when "ok" appears after the first character of the reply,
            // e.g. {"status": "ok"} qualifies.
            if(res.indexOf("ok")> 0){
                KeptListAdapter dbHelper = KeptListAdapter.getInstance(RegrannPro.instance);
                dbHelper.remove(itemID);
            }

        }catch(Exception ex){}

    }
    
    
	/**
	 * Posts an empty signed JSON object to the timeline path; the reply is read but not used.
	 */
	public void fetchFeed(){
		JSONObject json = new JSONObject();
		try{
			HttpsURLConnection conn = buildRequest("feed/timeline/",true);
			String res = postData(conn, json.toString());
			if(res.length() > 0){
				
			}
		}catch(Exception ex){}
	}

    /**
     * Returns "" when not logged in.
     */
    public String getUserName(){
        return isLoggedIn() ? currentUser.username : "";
    }
	
	/**
	 * Each attempt uses a fresh UUID and device id; success means "logged_in_user" appears after
	 * the first character of the reply. On failure the raw reply is kept in loginErrMsg. Without
	 * saveUser, the client is marked logged in but currentUser stays as it was.
	 */
	public boolean instaLogin(String username, String password, boolean saveUser) {
		boolean result = false;
		JSONObject jsonObj = new JSONObject();
		
		String uuid = getUUID(false);
		String deviceId = getDeviceID(false);
		
		try {
			jsonObj.put("uuid", uuid);
			jsonObj.put("device_id", deviceId);
			jsonObj.put("username", username);
			jsonObj.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		String params = jsonObj.toString();

		try {
			HttpsURLConnection conn = buildRequest("accounts/login/",true);
			String res = postData(conn, params);
			if(res.indexOf("logged_in_user") > 0){
				if(saveUser){
					try{
						JSONObject jObject = new JSONObject(res);
						User newUser = new User();
						// Taken straight from the login reply, because postData refreshes these
						// fields on every request.
						newUser.cookies = cookies;
                        newUser.cookieArray = cookieArray;
						newUser.username = username;
						newUser.password = password;
						newUser.deviceID = deviceId;
						newUser.UUID = uuid;
						newUser.userid = new JSONObject(jObject.getString("logged_in_user")).getString("pk");
						// Inserting at index 0 is what lets setCurrentUser(0) select the new
						// account; logging in again with the same username adds another entry
						// rather than replacing the old one.
						userArrayList.add(0, newUser);
						userEntity.setUserList(userArrayList);
						FileOutputStream f_out = ctx.openFileOutput("myobject.data", Context.MODE_PRIVATE);
						ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
						obj_out.writeObject(userEntity);
						obj_out.close();
						f_out.close();							
						setCurrentUser(0);
					}catch(Exception ex){}
				}
				loggedIn = true;
				result = true;
			}else{
				loginErrMsg = res;
				return false;
			}
				
		} catch (Exception ex) {
			// Any exception here leaves result false.
			ex.getMessage();
		}
		
		return result;
	}
}
