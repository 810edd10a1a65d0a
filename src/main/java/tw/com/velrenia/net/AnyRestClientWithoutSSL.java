/*
 * Sends one HTTP request at a time to a base URL set by initialize, over HttpURLConnection. Each
 * request method opens a new connection to the base URL plus "/" plus the resource, applies the
 * stored headers and timeout, sets the method and writes any body. getHttpStatusCode,
 * getHeaderFields and getBody then read the response of the last connection opened. initialize
 * must run before any request, and addHeader and SetTimeout affect only connections opened after
 * them.
 */
package tw.com.velrenia.net;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.velrenia.util.HelperUtil;

/**
 * AnyRestClient over plain HttpURLConnection, for http:// servers.
 */
public class AnyRestClientWithoutSSL
{
	private final String _LOG_TAG = "AnyRestClientWithoutSSL";
	private URL _restServer;
	private HttpURLConnection clientConn;
	private Map<String, String> _headers;

	private final String lineEnd = "\r\n";
	private final String twoHyphens = "--";
	private final String boundary = "*****";

	/**
	 * Caps the size of one read buffer during an upload, not the total file size.
	 */
	private final int FileSizeLimit = 10*1024*1024; //10MB

	public static final int BODY_MESSAGE_MAX_LEN = 1024;
	/**
	 * -1 means no timeout is set, leaving HttpURLConnection's defaults; SetTimeout stores
	 * milliseconds, so 30 becomes 30000.
	 */
	private int TimeOutSec = -1;

	public AnyRestClientWithoutSSL(Context context)
	{
		_headers = new HashMap<String, String>();
	}

	public void initialize(String server) throws MalformedURLException
	{
		_restServer = new URL(server);
	}

	public void SetTimeout(int timeOutSec)
	{
		TimeOutSec = timeOutSec * 1000;
	}

	private void _openClientConn(String resource) throws IOException
	{
		this.clientConn = null;
		// The resource is appended after a slash to the base URL text: a base ending in /api and
		// the resource users give .../api/users, while a base already ending in a slash yields a
		// double slash.
		URL loc = new URL((new StringBuilder(_restServer.toString())).append('/').append(resource).toString());

		clientConn = (HttpURLConnection) loc.openConnection();

		if(TimeOutSec != -1)
		{
			clientConn.setReadTimeout(TimeOutSec);
			clientConn.setConnectTimeout(TimeOutSec);
		}

		for (Map.Entry<String, String> x : _headers.entrySet())
			clientConn.addRequestProperty(x.getKey(), x.getValue());

		// Redirects are not followed, so a 3xx status and its headers are returned to the caller.
		clientConn.setInstanceFollowRedirects(false);
	}

	private void _writeRequestBodyUTF8(Object message) throws IOException
	{
		OutputStream _body = clientConn.getOutputStream();
		// The body is message.toString() encoded as UTF-8; the stream is not closed here.
		_body.write(message.toString().getBytes("UTF-8"));
	}

	private void _writeRequestFile(String file) throws IOException
	{
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;

		FileInputStream in = new FileInputStream(new File(file));

		DataOutputStream stream = new DataOutputStream(clientConn.getOutputStream());
		stream.writeBytes(twoHyphens + boundary + lineEnd);
		// The file name is the text after the last platform separator; with no separator,
		// lastIndexOf gives -1 and the whole path is used.
		stream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
				+ file.substring(file.lastIndexOf(System.getProperty("file.separator"))+1, file.length()) +"\""
				+ lineEnd);
		stream.writeBytes(lineEnd);

		// Each read is sized by available(). A read of length 0 returns 0, so the loop ends as
		// soon as available() reports 0, and for an empty file no bytes are copied.
		bytesAvailable = in.available();
		bufferSize = Math.min(bytesAvailable, FileSizeLimit);
		buffer = new byte[bufferSize];
		bytesRead = in.read(buffer, 0, bufferSize);

		while (bytesRead > 0)
		{
			stream.write(buffer, 0, bytesRead);
			bytesAvailable = in.available();
			bufferSize = Math.min(bytesAvailable, FileSizeLimit);
			bytesRead = in.read(buffer, 0, bufferSize);
		}
		stream.writeBytes(lineEnd);
		// The closing boundary carries two trailing hyphens, ending the multipart body after its
		// single file part.
		stream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		in.close();
		stream.flush();
		stream.close();
	}

	public void get(String resource) throws IOException
	{
		_openClientConn(resource);

		// No body is written, so the request goes out when the status or body is first read.
		clientConn.setDoOutput(false);
		clientConn.setRequestMethod("GET");
	}

	public void postJSON(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("POST");
		clientConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		_writeRequestBodyUTF8(message);
	}

	public void postFile(String resource, String filePath) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setDoInput(true);
		clientConn.setUseCaches(false);

		clientConn.setRequestMethod("POST");
		clientConn.setRequestProperty("Connection", "Keep-Alive");
		clientConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

		_writeRequestFile(filePath);
	}

	public void putJSON(String resource, Object message) throws IOException
	{
		_openClientConn(resource);

		clientConn.setDoOutput(true);
		clientConn.setRequestMethod("PUT");
		clientConn.setRequestProperty("Content-Type", "application/json");
		_writeRequestBodyUTF8(message);
	}

	public Map<String, List<String>> getHeaderFields()
	{
		return clientConn.getHeaderFields();
	}

	public int getHttpStatusCode() throws IOException
	{
		return clientConn.getResponseCode();
	}

	public String getBody() throws IOException
	{
		InputStreamReader reader = null;

		try
		{
			try{
				// For an error status getInputStream throws, and the error stream is read instead,
				// so getBody returns the server's error body. The exception is rethrown only when
				// there is no error stream, and the reader decodes with the platform default
				// charset.
				reader = new InputStreamReader(clientConn.getInputStream());
			}
			catch(IOException e)
			{
				HelperUtil.LogD(_LOG_TAG, "getBody()- e = " + e);
				InputStream errStream = clientConn.getErrorStream();
				if (errStream == null)
					throw e;
				reader = new InputStreamReader(errStream);
			}
			char[] buffer = new char[BODY_MESSAGE_MAX_LEN];
			StringBuffer retBuf = new StringBuffer();
			int read;

			// Reads in chunks of BODY_MESSAGE_MAX_LEN characters until end of stream; the constant
			// sizes the buffer, not the length of the result.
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

	public void addHeader(String headerName, String headerValue)
	{
		_headers.put(headerName, headerValue);
	}
}
