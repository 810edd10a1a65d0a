/*
 * Sends HTTPS requests to one base URL and gives the caller the response of the last request. Call
 * initialize first to set the base URL. Each request method opens a new connection to base + "/" +
 * resource, sets the User-Agent, the timeout and the stored headers, sets the method and writes
 * any body. The response getters then read status, headers or body from that same connection, as
 * text or parsed with SnakeYAML. DownloadFile opens its own separate connection to a full URL and
 * saves the bytes to a file.
 */
package tw.com.velrenia.net;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.util.HelperUtil;

public class AnyRestClient
{
	private final String _LOG_TAG = "AnyRestClient";
	/**
	 * Set by initialize; _openClientConn calls toString on it, so a request made before initialize
	 * throws a NullPointerException.
	 */
	private URL _restServer;
	/**
	 * Only the most recent request's connection is kept; each new request replaces it, and every
	 * getter reads from whichever request came last.
	 */
	private HttpsURLConnection clientConn;

	/**
	 * Static, so all instances share these two fields, and each new constructor call replaces
	 * them.
	 */
	private static HostnameVerifier _hostnameVerifier;
	private static Yaml _yaml;
	/**
	 * Headers kept across requests and added to every later request; a second addHeader with the
	 * same name replaces the stored value.
	 */
	private Map<String, String> _headers;

	/**
	 * Multipart framing for postFile; the boundary must match the one sent in its Content-Type
	 * header.
	 */
	private final String lineEnd = "\r\n";
	private final String twoHyphens = "--";
	private final String boundary = "*****";
	
	// Largest chunk in bytes read from an uploaded file at a time
	private final int FileSizeLimit = 10*1024*1024; //10MB

	/**
	 * Size in chars of the read buffer in getBody; it does not cap the body length, because the
	 * loop reads until the stream ends.
	 */
	public static final int BODY_MESSAGE_MAX_LEN = 1024;
	// Connection time out setup
	private int TimeOutSec = -1;
	
	private Context mContext;
	
	/**
	 * Passing null to init uses the default key managers, trust managers and random source.
	 * Setting the default socket factory changes every HttpsURLConnection the process opens
	 * afterward, not just this client's.
	 */
	public AnyRestClient(Context context)
			throws NoSuchAlgorithmException, KeyManagementException
	{
		// Default trust managers of the platform
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		_hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		_yaml = new Yaml();
		_headers = new HashMap<String, String>();
		// -1 is the sentinel for leaving the platform timeouts unchanged.
		TimeOutSec = -1;
		
		mContext = context;
	}

	/**
	 * The timeout is set before the URL is parsed, so a MalformedURLException still leaves the new
	 * timeout in place.
	 */
	public void initialize(String server, int timeOutSec)
			throws MalformedURLException
	{
		SetTimeout(timeOutSec);
		_restServer = new URL(server);
	}
	
	/**
	 * Leaves any timeout set earlier unchanged.
	 */
	public void initialize(String server) throws MalformedURLException
	{
		
		_restServer = new URL(server);
	}

	public void SetTimeout(int timeOutSec)
	{
		// Seconds to milliseconds; for example 30 becomes 30000, which is used for both the
		// connect and read timeouts.
		TimeOutSec = timeOutSec * 1000;
	}

	private void _openClientConn(String resource) throws IOException
	{
		this.clientConn = null;
		URL loc = new URL((new StringBuilder(_restServer.toString())).append('/').append(resource).toString());

		clientConn = (HttpsURLConnection) loc.openConnection();
		String version = "";
		try {
			version = GetUserAgent(mContext);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If no user agent could be built, the header is sent with an empty string.
		clientConn.setRequestProperty("User-Agent", version);

		if(TimeOutSec != -1)
		{
			clientConn.setReadTimeout(TimeOutSec);
			clientConn.setConnectTimeout(TimeOutSec);
		}

		// addRequestProperty appends rather than replaces, so a stored "User-Agent" header adds a
		// second value next to the one set above.
		for (Map.Entry<String, String> x : _headers.entrySet())
			clientConn.addRequestProperty(x.getKey(), x.getValue());

		clientConn.setHostnameVerifier(_hostnameVerifier);
		// Redirects are not followed; a 3xx status reaches the caller, and the Location header can
		// be read through getHeaderFields.
		clientConn.setInstanceFollowRedirects(false);
	}

	private void _writeRequestBody(Object message) throws IOException
	{
		// A String is written as UTF-8; any other object is dumped as YAML text and encoded with
		// the platform default charset.
		if (message instanceof String)
		{
			DataOutputStream stream = new DataOutputStream(clientConn.getOutputStream());
	        stream.write(((String)message).getBytes("UTF-8"));
	        stream.flush();
		}
		else
		{
			OutputStream _body = clientConn.getOutputStream();
			_body.write(_yaml.dump(message).getBytes());
		}
	}
	
	/**
	 * Calls toString on the message, so a null message throws a NullPointerException.
	 */
	private void _writeRequestBodyUTF8(Object message) throws IOException
	{
		OutputStream _body = clientConn.getOutputStream();
		_body.write(message.toString().getBytes("UTF-8"));
	}
	
	private void _writeRequestBodyPure(Object message) throws IOException
	{
		OutputStream _body = clientConn.getOutputStream();
		_body.write(message.toString().getBytes("UTF-8"));
	}
	
	private void _writeRequestFile(String file) throws IOException
	{
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		
		FileInputStream in = new FileInputStream(new File(file));
		
        DataOutputStream stream = new DataOutputStream(clientConn.getOutputStream());
	    stream.writeBytes(twoHyphens + boundary + lineEnd);
		// Takes the filename after the last separator; if the path has none, lastIndexOf returns
		// -1, so the whole path is used.
		stream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" 
	            + file.substring(file.lastIndexOf(System.getProperty("file.separator"))+1, file.length()) +"\"" 
	            + lineEnd);
	    stream.writeBytes(lineEnd);

	    // Read file
	    bytesAvailable = in.available();

	    // Example with a 25 MB file: the buffer is 10 MB, the reads return 10, 10 and 5 MB, then
	    // available() is 0, a zero-length read returns 0, and the loop ends. An empty file writes
	    // no data but still gets the closing boundary.
	    bufferSize = Math.min(bytesAvailable, FileSizeLimit);
	    buffer = new byte[bufferSize];

	    // Read file and write it into form...
	    bytesRead = in.read(buffer, 0, bufferSize);
	     
	    while (bytesRead > 0)
	    {
	      stream.write(buffer, 0, bytesRead);
	      bytesAvailable = in.available();
	      bufferSize = Math.min(bytesAvailable, FileSizeLimit);
	      bytesRead = in.read(buffer, 0, bufferSize);   
	    }
	    stream.writeBytes(lineEnd);
	    // The closing boundary has a trailing "--" to end the multipart body.
	    stream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	    
	    Log.e("Debug","File is written");
	    in.close();
	    stream.flush();
	    // Closing the stream completes the body before the caller reads the response.
	    stream.close();
	}

	public void get(String resource) throws IOException
	{
		_openClientConn(resource);

		// No body is sent; the request goes out when a getter such as getHttpStatusCode first
		// needs the response.
		clientConn.setDoOutput(false);
		clientConn.setRequestMethod("GET");
	}
	
	/**
	 * Capitalized Delete sends no body; lowercase delete(resource, message) writes one.
	 */
	public void Delete(String resource) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(false);
		clientConn.setRequestMethod("DELETE");
	}

	/**
	 * Writes a String body as is, any other object serialized.
	 * @param resource
	 * @param message
	 * @throws IOException
	 */
	public void post(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("POST");
		_writeRequestBody(message);
	}
	
	/**
	 * Support Json format. {"key":"value"}
	 * @param resource
	 * @param message
	 * @throws IOException
	 */
	public void postJSON(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("POST");
		// putJSON sends "application/json" without a charset, though both write the body as UTF-8.
		clientConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		_writeRequestBodyUTF8(message);
	}
	
	/**
	 * Writes message.toString() as UTF-8 body without a content type.
	 * @param resource
	 * @param message
	 * @throws IOException
	 */
	public void postPure(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("POST");
		_writeRequestBodyPure(message);
	}
	
	public void postFile(String resource, String filePath) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setDoInput(true); 
		clientConn.setUseCaches(false); 
		
		clientConn.setRequestMethod("POST");
		clientConn.setRequestProperty("Connection", "Keep-Alive");	  
		// The boundary here must be the same as the one _writeRequestFile writes.
		clientConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		
		_writeRequestFile(filePath);
	}

	/**
	 * Writes a String body as is, any other object serialized.
	 * @param resource
	 * @param message
	 * @throws IOException
	 */
	public void put(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("PUT");
		_writeRequestBody(message);
	}
	
	/**
	 * Support Json format. {"key":"value"}
	 * @param resource
	 * @param message
	 * @throws IOException
	 */
	public void putJSON(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("PUT");
		clientConn.setRequestProperty("Content-Type", "application/json");
		_writeRequestBodyUTF8(message);
	}
	
	public void delete(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("DELETE");
		_writeRequestBody(message);
	}

	public Map<String, List<String>> getHeaderFields()
	{
		// Like the other getters, this sends the pending request if it has not gone out yet.
		return clientConn.getHeaderFields();
	}

	public int getHttpStatusCode() throws IOException
	{
		return clientConn.getResponseCode();
	}
	
	public String getContentType()
	{
		return clientConn.getContentType();
	}

	/**
	 * getInputStream throws IOException for error statuses, so the body is read from the error
	 * stream instead; if that is null, "" is returned.
	 */
	public String getBody() throws IOException
	{
		InputStreamReader reader = null;

		try
		{
			try{
				reader = new InputStreamReader(clientConn.getInputStream());
			}
			catch(IOException e)
			{
				HelperUtil.LogD(_LOG_TAG, "getBody()- e = " + e);
				InputStream errorStream = clientConn.getErrorStream();
				if (errorStream == null)
					return "";
				reader = new InputStreamReader(errorStream);
			}		
			char[] buffer = new char[BODY_MESSAGE_MAX_LEN];
			StringBuffer retBuf = new StringBuffer();
			int read;
	
			// Characters are decoded with the platform default charset and appended chunk by chunk
			// until read returns -1.
			while ((read = reader.read(buffer)) > 0)
				retBuf.append(new String(buffer, 0, read));
	
			return retBuf.toString();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Uses a full URL, not the base URL, and a plain HttpURLConnection, so the stored headers and
	 * hostname verifier are not applied here.
	 */
	public void DownloadFile(String _RESOURCE_URL, String cookie, 
			String version, String savedPath) throws IOException
	{
        HttpURLConnection conn = null;
        URL url = null;

        url = new URL(_RESOURCE_URL);
        conn = (HttpURLConnection) url.openConnection();
        
        if(TimeOutSec != -1)
        {
        	conn.setReadTimeout(TimeOutSec);
        	conn.setConnectTimeout(TimeOutSec);
        }

        conn.setDoInput(true); 
        conn.setUseCaches(false); 
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        
        if (version != null)
        	conn.setRequestProperty("User-Agent", version);
        
        conn.setRequestProperty("Cookie", cookie);

        // For an error status this throws, and no file is written.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count;
        while ((count = in.read(data)) != -1){
          buffer.write(data, 0, count);
        }
        
        // The whole response is held in memory and then written to savedPath in one call,
        // replacing any existing file.
        FileOutputStream fos = new FileOutputStream(savedPath);
        fos.write(buffer.toByteArray());
        
        in.close();
        buffer.close();
        fos.close();
        
        conn.disconnect();
	}
	
	public InputStream getInputStream() throws IOException
	{
		return clientConn.getInputStream();
	}
	
	public InputStream getErrorStream() throws IOException
	{
		return clientConn.getErrorStream();
	}

	/**
	 * Parses the body with the shared YAML parser, falling back to the error stream when the
	 * status makes getInputStream throw.
	 */
	public Object getDeserializedObject() throws IOException
	{
		InputStream _is = null;
		assert _yaml != null;

		try {
			_is = clientConn.getInputStream();

			return _yaml.load(_is);
		} catch (IOException e) {
			_is = clientConn.getErrorStream();

			return _yaml.load(_is);
		} finally {
			if (_is != null)
				_is.close();
		}
	}
	
	public Object getDeserializedObject(Class<?> theClass) throws IOException
	{
		InputStream _is = null;
		// This local parser hides the static _yaml field and builds results as instances of
		// theClass.
		Yaml _yaml = new Yaml(new Constructor(theClass, new LoaderOptions()));
		try {
			_is = clientConn.getInputStream();
			String rawData = convertStreamToString(_is);
			
			JSONObject json;
			try {
				json = new JSONObject(rawData);
				// If the body is a JSON object, its "socialNetwork" key is removed before parsing.
				// If it is not JSON, the exception is printed and the raw text is parsed
				// unchanged.
				if(json.has("socialNetwork"))
				{
					json.remove("socialNetwork");
					rawData = json.toString();
					rawData = rawData.replaceAll("\\\\/","/");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return _yaml.load(rawData);
			
		} catch (IOException e) {
			_is = clientConn.getErrorStream();

			// On the error path the error stream's text is parsed, or "" when there is no error
			// stream.
			return _yaml.load(_is == null ? "" : convertStreamToString(_is));
		} finally {
			if (_is != null)
				_is.close();
		}
	}
	
	/**
	 * readLine strips line breaks and the lines are joined with nothing between them, so "a\nb"
	 * becomes "ab".
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
	    StringBuilder sb = new StringBuilder();
	    String line=null;

	    while ((line = reader.readLine()) != null) {
	        sb.append(line);
	    }
	    return sb.toString();
	}

	/**
	 * Applies only to connections opened after this call.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		_headers.put(headerName, headerValue);
	}

	/**
	 * Safe to call before any request, since clientConn is checked for null first.
	 */
	public void disconnect() {
		if (clientConn != null)
			clientConn.disconnect();
	}
	
	/*
	 * User-Agent from package name, device model, app name,
	 * version code, version name, SDK level and locale.
	 */
	private String GetUserAgent(Context context) throws PackageManager.NameNotFoundException
	{
		String version = "";

		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;

			// Position of the first '.' in the version name
			int index = 0;
			for(index = 0;index < versionName.length();index ++)
			{
				String str = versionName.substring(index,index + 1);
				if(str.equalsIgnoreCase("."))
				{
					break;
				}
			}

			Resources resources = context.getResources();
			// Looks up the "app_name" string resource by name. If it does not exist, getIdentifier
			// returns 0 and getText throws Resources.NotFoundException, which this catch does not
			// handle.
			CharSequence AppName = resources.getText(resources.getIdentifier("app_name", "string", context
					.getPackageName()));

			// Gives text such as "Android Login com.example.app <model> <app name> r12 V1.2.3 (34;
			// en_US)".
			version = "Android Login " + context.getApplicationContext().getPackageName() + " "
					+ android.os.Build.MODEL + " " + AppName + " r"
					+ versionCode + " V" + versionName + " ("
					+ android.os.Build.VERSION.SDK_INT + "; " + Locale.getDefault().toString() + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Stays "" if the package info lookup failed.
		return version;
	}
}
