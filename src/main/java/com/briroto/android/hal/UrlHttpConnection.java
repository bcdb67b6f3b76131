/*
 * Wraps HttpURLConnection behind the GHttpConnection interface. A caller first calls setUrl, which
 * checks connectivity and creates the connection object. The setters for method, headers, timeouts
 * and redirects then act on that object and do nothing while it is null. establish() streams any
 * request body. The response getters read the body lazily, once, through readResponse, falling
 * back to the error stream and unwrapping gzip. close() disconnects, handing that work to the
 * shared thread pool when it is called on the main thread.
 */
package com.briroto.android.hal;

import android.os.Looper;

import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

class UrlHttpConnection implements GHttpConnection
{
	public UrlHttpConnection()
	{
		m_connection = null;
		m_url = null;
		// Default method code 1 matches the GET branch of setRequestMethod, so methodType()
		// reports GET until another method is set.
		m_method = 1;
		m_responseData = null;
		m_responseString = null;
	}

	// GHttpConnection
	@Override
	public void close()
	{
		if (null != m_connection)
		{
			try
			{
				// Disconnecting must not happen on the main thread.
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					// CloseTask calls close() again from a pool thread, where the Looper check
					// fails and the disconnect below runs.
					BrirotoThreadPool.instance().submit(new CloseTask());
					return;
				}
			}
			catch (Throwable tag)
			{
				// Ignore...
			}

			try
			{
				m_connection.disconnect();
			}
			catch (Throwable tag)
			{
				// Ignore...
			}
			// Cleared so a second close() is a no-op and the setters and getters treat the
			// connection as gone.
			m_connection = null;
		}
	}

	@Override
	public void establish()
	{
		// Make sure we have a valid connection already.
		if (null == m_connection)
		{
			return;
		}

		DebugBase.logMemory(null);

		// Ensure we have data to send.
		int requestLength = m_requestLength;
		// Only a positive request length sends a body; with zero or negative length nothing is
		// written and no output stream is opened.
		if (requestLength > 0)
		{
			OutputStream output = null;
			try
			{
				if (null != m_connection)
				{
					// Fixed-length streaming mode must be set before getOutputStream opens the
					// request, so this order cannot be swapped.
					m_connection.setFixedLengthStreamingMode(requestLength);
				}

				output = openOutputStream();
				if (null != output)
				{
					// Writes only the first m_requestLength bytes, so a byte array passed to
					// setRequestData may be larger than the body.
					output.write(m_requestData, 0, m_requestLength);
					output.flush();
				}
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
			finally
			{
				if (null != output)
				{
					try
					{
						output.close();
					}
					catch (Throwable tag)
					{
						Debug.ex(tag, false);
					}
				}
			}
		}
	}

	@Override
	public String getCookie(String name)
	{
		Helpers.logTODO();
		return null;
	}

	@Override
	public int getResponseCode()
	{
		Throwable ex = null;
		if (null != m_connection)
		{
			try
			{
				return m_connection.getResponseCode();
			}
			catch (Throwable tag)
			{
				// Fall back to the "status" header.
				try
				{
					// Fallback takes the first space-separated token of the status header, so "401
					// Unauthorized" yields 401; a token that parses to zero or below is not used.
					String status = m_connection.getHeaderField("status");
					if (!Helpers.isEmpty(status))
					{
						int code = Helpers.parseInt(Helpers.strSplit(status, ' ').elementAt(0));
						if (code > 0)
						{
							return code;
						}
					}
				}
				catch (Throwable tag2)
				{
					Debug.ex(tag2, false);
				}

				ex = tag;
			}
		}

		if (null != ex)
		{
			// This exact IOException message is mapped to 401 Unauthorized rather than treated as
			// an unknown failure.
			if (  ex.getClass().equals(IOException.class) &&
				 (Helpers.safeEquals(ex.getMessage(), "Received authentication challenge is null")) )
			{
				return HttpURLConnection.HTTP_UNAUTHORIZED;
			}
			else
			{
				Debug.log(4, "BrirotoHttpConnection.getResponseCode() threw " + ex.getMessage());
			}
		}
		// Zero means no connection or no code could be obtained.
		return 0;
	}

	@Override
	public byte[] getResponseData()
	{
		// The body is read at most once; later calls return the cached array, which stays null if
		// the read failed or the body was empty.
		if (!m_responseRead)
		{
			readResponse();
		}
		return m_responseData;
	}

	@Override
	public int getResponseDataLength()
	{
		try
		{
			byte[] data = getResponseData();
			if (null != data)
			{
				return data.length;
			}
			else if (null != m_connection)
			{
				// Without a body, reports the server's declared length, which HttpURLConnection
				// gives as -1 when unknown.
				return m_connection.getContentLength();
			}
		}
		catch (Throwable ex)
		{
			Debug.ex(ex, false);
		}

		return 0;
	}

	@Override
	public String getResponseDataString()
	{
		if (null != m_responseString)
		{
			return m_responseString;
		}

		byte[] data = getResponseData();
		if (null != data)
		{
			// Decodes with the platform default charset and caches the string, so later calls skip
			// decoding.
			m_responseString = new String(data);
			return m_responseString;
		}

		return null;
	}

	@Override
	public String getResponseHeader(String name)
	{
		try
		{
			return (null != m_connection)
				? m_connection.getHeaderField(name)
				: null;
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
		return null;
	}

	@Override
	public String getUrl()
	{
		return m_url;
	}

	@Override
	public int methodType()
	{
		return m_method;
	}

	@Override
	public void setConnectTimeout(int timeout)
	{
		try
		{
			if (null != m_connection)
			{
				m_connection.setConnectTimeout(timeout);
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	@Override
	public void setCookie(String name, String value)
	{
		Helpers.logTODO();
		// TODO: Handle cookies...
	}

	@Override
	public void setFollowRedirects(boolean follow)
	{
		try
		{
			if (null != m_connection)
			{
				m_connection.setInstanceFollowRedirects(follow);
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	@Override
	public void setReadTimeout(int timeout)
	{
		try
		{
			if (null != m_connection)
			{
				m_connection.setReadTimeout(timeout);
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	@Override
	public void setRequestData(String data)
	{
		m_requestData = null;
		m_requestLength = 0;
		if (null != data)
		{
			try
			{
				// String bodies are sent as UTF-8 and their length is the encoded byte count, not
				// the character count.
				m_requestData = data.getBytes("UTF-8");
				m_requestLength = m_requestData.length;
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}
	}

	@Override
	public void setRequestData(byte[] data, int length)
	{
		// Keeps the caller's array and length as given; establish() reads from this array when it
		// sends.
		m_requestData = data;
		m_requestLength = length;
	}

	@Override
	public void setRequestHeader(String key, String value)
	{
		try
		{
			if (null != m_connection)
			{
				m_connection.setRequestProperty(key, value);
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	@Override
	public void setRequestMethod(int method)
	{
		try
		{
			if (null != m_connection)
			{
				// The method is recorded only when a connection exists, so setUrl must come before
				// setRequestMethod. Codes 2, 3 and 4 select POST, PUT and DELETE; any other code
				// selects GET.
				m_method = method;
				m_connection.setDoInput(true);
				if (2 == method)
				{
					m_connection.setDoOutput(true);
					m_connection.setRequestMethod("POST");
				}
				else if (3 == method)
				{
					m_connection.setDoOutput(true);
					m_connection.setRequestMethod("PUT");
				}
				else if (4 == method)
				{
					m_connection.setDoOutput(false);
					m_connection.setRequestMethod("DELETE");
				}
				else
				{
					m_connection.setDoOutput(false);
					m_connection.setRequestMethod("GET");
				}
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	@Override
	public void setUrl(String urlString)
	{
		try
		{
			Debug.log(1, "URL: \"" + urlString + "\"");

			// Make sure we're connected...
			if (!ConnectivityChecker.isConnected())
			{
				Debug.log(1, "[BrirotoHttpConnection.setUrl] Not connected");
				// Returns early, leaving m_connection and m_url as they were before this call.
				return;
			}

			URL url = new URL(urlString);
			// openConnection only builds the connection object; the network request happens later,
			// when streams or the response code are first requested.
			m_connection = (HttpURLConnection)url.openConnection();
			if (null != m_connection)
			{
				applyHostnameVerifier(url, m_connection);
			}
			m_url = urlString;
		}
		catch (Throwable ex)
		{
			m_connection = null;
		}

		if (null == m_connection)
		{
			Debug.log(5, "Failed to open URL: \"" + urlString + "\"");
		}
	}

	public static void applyHostnameVerifier(URL url, HttpURLConnection connection)
	{
		String protocol = url.getProtocol();
		// Only https URLs get the verifier; for them openConnection returns an HttpsURLConnection,
		// so the cast holds.
		if (protocol.equalsIgnoreCase("https"))
		{
			// Cast to HttpsURLConnection.
			HttpsURLConnection sslConnection = (HttpsURLConnection)connection;

			// Use browser-compatible host name verification.
			sslConnection.setHostnameVerifier(new BrowserCompatHostnameVerifier());
		}
	}

	private void readResponse()
	{
		// Ensure there's a connection and we haven't already attempted to read the response.
		if ( (null == m_connection) || m_responseRead )
		{
			return;
		}
		// Flag is set before reading so a failed read is not retried by later getter calls.
		m_responseRead = true;

		InputStream input = null;
		try
		{
			// Nothing to read if the server reports a content-length of 0.
			int contentLength = m_connection.getContentLength();
			Debug.log(1, "Response content-length: " + contentLength);
			// Only an explicit zero skips reading; -1, meaning unknown length, still reads the
			// stream.
			if (0 == contentLength)
			{
				return;
			}

			// Open the input stream and read data from the server.
			input = openInputStream();
			if (null != input)
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int bytesRead;

				// Based on previous content-length, determine buffer size.
				int bufferSize = (contentLength <= 512) ? 1024 : Math.min(8192, 2 * contentLength);
				byte[] data = new byte[bufferSize];
				while (true)
				{
					// Read from stream.
					bytesRead = input.read(data, 0, bufferSize);
					if (bytesRead < 0)
					{
						// No more data, break out of the loop.
						break;
					}

					// Add to output buffer.
					buffer.write(data, 0, bytesRead);
				}

				Debug.log(1, "Response bytes read: " + buffer.size());

				// Set the final buffer.
				m_responseData = buffer.toByteArray();
				return;
			}
		}
		catch (Throwable tag)
		{
			Debug.ex(tag, false);
		}
		finally
		{
			if (null != input)
			{
				try
				{
					input.close();
				}
				catch (Throwable ex3)
				{
					Debug.ex(ex3, false);
				}
			}
		}
	}

	private InputStream openInputStream()
	{
		InputStream input = null;
		if (null != m_connection)
		{
			// Try to get the standard input stream.
			try
			{
				input = m_connection.getInputStream();
			}
			catch (Throwable tag)
			{
				Debug.ex(tag, false);
			}

			// If we didn't get an input stream, try to pull the response error stream.
			if (null == input)
			{
				Debug.log(4, "Failed to get input stream.  Attempting to get error stream.");
				try
				{
					// HttpURLConnection throws from getInputStream for error statuses, so the
					// error stream carries the body of, for example, a 404 response.
					input = m_connection.getErrorStream();
					Debug.log(4, "Error stream: " + ((null == input) ? "null" : "not null"));
				}
				catch (Throwable tag)
				{
					Debug.ex(tag, false);
				}
			}

			// Now see if we're dealing with gzipped content.
			try
			{
				String encoding = m_connection.getHeaderField("Content-Encoding");
				if (!Helpers.isEmpty(encoding))
				{
					if (encoding.equalsIgnoreCase("gzip"))
					{
						// Wraps the stream so callers receive decompressed bytes when the server
						// reports gzip encoding.
						input = new GZIPInputStream(input);
					}
				}
			}
			catch (Throwable tag)
			{
				Debug.ex(tag, false);
			}
		}

		return input;
	}

	private OutputStream openOutputStream()
	{
		if (null != m_connection)
		{
			try
			{
				return m_connection.getOutputStream();
			}
			catch (Throwable ex)
			{
				Debug.ex(ex, false);
			}
		}

		return null;
	}

	private class CloseTask implements Runnable
	{
		@Override
		public void run()
		{
			close();
		}
	}

	private HttpURLConnection m_connection;
	private String m_url;
	private int m_method;
	private int m_requestLength;
	private byte[] m_requestData;
	private byte[] m_responseData;
	private boolean m_responseRead;
	private String m_responseString;
}
