package com.app.slh.web;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;

public class WebHelper {
	
	public static final String baseUrlHttps = "https://api.songbook.example/";
	public static final String baseUrlHttp = "http://api.songbook.example/";
	public static final String baseDebugUrl = "http://192.168.1.25/";
		
	public static final String tokenUrl = "token";
	public static final String registerUrl = "api/Register";
	public static final String accountUrl = "api/Account";
	public static final String artistUrl = "api/v2.0/Artist";
	public static final String genreUrl = "api/v2.0/Genre";
	public static final String songsUrl = "api/v2.0/song";
	public static final String songsCountUrl = "api/v2.0/song?action=count";
	public static final String setlistUrl = "api/v2.0/setlist";
	public static final String setlistSongUrl = "api/v2.0/SetlistSong";
	public static final String tagUrl = "api/v2.0/Tag";
	public static final String tagSongUrl = "api/v2.0/TagSong";
	public static final String deviceSettingsUrl = "api/v2.0/DeviceSettings";
	public static final String purchaseUrl = "api/v2.0/Purchase";
		
	public static String convertStreamToString(InputStream is)
	        throws IOException {
	    //
	    // Read the stream line by line, appending a newline after each line.
	    // A read error stops reading and is thrown; the stream is always closed.
	    //
	    StringBuilder builder = new StringBuilder();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            builder.append(line + "\n");
	        }
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    }
	    finally {
	    	try
	    	{
	    		is.close();
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		throw e;
	    	}
	    }
	        
	    return builder.toString();
	}

	
	/**
	 * Decrypt the base URL
	 * 
	 * @param context Application context
	 * @param useHTTPs Use HTTPS version of URL
	 * @return
	 */
	static public String decryptBaseUrl(Context context, Boolean useHTTPs)
	{
		String rv;
		// Setting "sync_server_url" (unset by default) points the app at another server, e.g. stubs/syncserver
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("sync_server_url", "");
		
		if( !server.isEmpty() )
			rv = server;
		else if( useHTTPs.equals(true) )
			rv = baseUrlHttps;
		else
			rv = baseUrlHttp;
			
		return rv;
		
	}
	
	/**
	 * Returns the passed in URL unchanged
	 * 
	 * @param url - URL to look up
	 * @return - Returns the URL
	 */
	static public String decryptUrl(Context context, String url)
	{
		String rv = url;
		
        return rv;
	}
	
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");
	        if( entry.getKey() != null && entry.getValue() != null )
	        {
	        	result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        	result.append("=");
	        	result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	        }
	    }
	    
	    return result.toString();
	}	
		
	/**
	 * 
	 * @param context
	 * @param userName
	 * @param password
	 * @param deviceID - Optional
	 * @param osVersion - Optional
	 * @param isTablet
	 * @param useHTTPs - Use HTTPS version of URL
	 * @return - Result from service, or empty string on failure
	 * @throws IOException
	 */
	static public String loginUser(
					Context context,
					String userName,
					String password,
					String deviceID,
					String osVersion,
					boolean  isTablet,
					boolean useHTTPs)
					throws IOException
	{
        String location = decryptBaseUrl(context, useHTTPs) + decryptUrl(context, WebHelper.tokenUrl);
 
        URL url = new URL(location);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();             
        String postData = null;
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        try
        {
        	// Define post data to send	        
        	postData = "grant_type=" + "password"; 
        	postData += "&" + "username=" + URLEncoder.encode(userName, "UTF-8");
        	postData += "&" + "password=" + URLEncoder.encode(password, "UTF-8");
        	// Setup post properties
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setUseCaches (false);
	        connection.setDefaultUseCaches(false);
	        connection.setRequestProperty ("Pragma", "no-cache");
	        connection.setRequestProperty ("Cache-Control", "no-cache");
	        connection.setRequestProperty ("Expires", "-1");	        
	        // Send post data
	        OutputStream outputStream = connection.getOutputStream ();
	        outputStream.write(postData.getBytes("UTF-8"));
	        outputStream.close ();
	        // Return the response body only on success
	        int statusCode = connection.getResponseCode();
	        if ( statusCode == HttpURLConnection.HTTP_OK )
	        {	 	       		          
	        	return IOUtils.toString(new BufferedInputStream(connection.getInputStream()), "UTF-8");
	        }
	        else
	        	return "";
	        	
        }
        catch(Exception e )
        {
        	e.printStackTrace();
        }
        
    	return "";
	}	
	
	static public String readSetlistHelperService(
					String url,
					String authorization)
					throws Exception
	{
		String rv = "";
		HttpURLConnection connection = null;
		int status;
		
		try
		{
	        // Setup service URL
			URL serviceUrl = new URL (url);	        
	        // Setup to GET with service
	        connection = (HttpURLConnection) serviceUrl.openConnection();
	        connection.setRequestMethod("GET");
	        connection.setRequestProperty("Content-Type", "application/json");
	        connection.setRequestProperty("Accept", "application/json");
	        connection.setRequestProperty("Authorization", "Bearer " + authorization);
	        connection.setUseCaches (false);
	        // If bad status code throw error, else convert stream to string and return.
	        status = connection.getResponseCode();
	        if ( status != HttpURLConnection.HTTP_OK )
	        {
	        	throw new Exception("Bad status code. Status code:" + status);
	        }
	        else
	        	rv = IOUtils.toString(new BufferedInputStream(connection.getInputStream()), "UTF-8");
	        
		}
		catch( ClientProtocolException e)
		{
			e.printStackTrace();
			throw e;
			
		}
		catch( IOException e)
		{
			e.printStackTrace();
			throw e;
		}

        return rv;      
	}

	
	/**
	 * 
	 * @param context
	 * @param email
	 * @param userName
	 * @param password
	 * @param deviceID
	 * @param useHTTPs - Use HTTPS version of URL
	 * @return - HTTP status code of the service response
	 * @throws IOException 
	 */
	static public String registerUser(
					Context context,
					String email, 
					String userName, 
					String password, 
					String deviceID,
					boolean useHTTPs)
					throws IOException
	{
		HttpURLConnection connection = null;
		String rv = "";
		
        String location = decryptBaseUrl(context, useHTTPs) + decryptUrl(context, WebHelper.registerUrl);
 
        URL url = new URL(location);
        connection = (HttpURLConnection) url.openConnection();             
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        OutputStream os;
        BufferedWriter writer;
        HashMap<String, String> postDataParams;
        int status;
        

        try
        {        	      	
        	postDataParams = new HashMap<String, String>(7);
            postDataParams.put("email",email);
            postDataParams.put("userName",userName);
            postDataParams.put("password",password);
            postDataParams.put("confirmPassword",password);
            postDataParams.put("passwordQuestion",password);
            postDataParams.put("passwordAnswer",password);
            postDataParams.put("deviceId",deviceID);
		       
		    os = connection.getOutputStream();
		    writer = new BufferedWriter(
		            new OutputStreamWriter(os, "UTF-8"));
		    writer.write(getPostDataString(postDataParams));	
		    writer.flush();
		    writer.close();
		    os.close();
		    status = connection.getResponseCode();
		    if ( status == HttpURLConnection.HTTP_CREATED)
		    {
		    	// Response body is read but not used
		    	IOUtils.toString(new BufferedInputStream(connection.getInputStream()), "UTF-8");
		    }
		    rv = String.format("%d", status);
		    
		    return rv;
        
        }
        catch( ClientProtocolException e)
		{
			throw e;			
		}
		catch( IOException e)
		{
			throw e;
		}

		
	}
}
