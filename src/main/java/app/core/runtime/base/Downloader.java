/*
 * Fetches the body of a URL by HTTP GET with optional progress reports, and percent-encodes text
 * for use in URLs.
 */
package app.core.runtime.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
* Fetches resources over HTTP.
**/
public final class Downloader
{
	private static final String HEX = "0123456789ABCDEF";

	// The body of an HTTP GET, or null when the answer is not 200.
	public static byte[] fetch(String url, DownloadListener listener) throws IOException
	{
		HttpConnection conn = (HttpConnection) Connector.open(url);
		try
		{
			int code = conn.getResponseCode();
			byte[] body = null;
			if (code == HttpConnection.HTTP_OK)
			{
				// getLength is -1 when the server sends no length, and then no progress is
				// reported.
				long length = conn.getLength();
				InputStream in = conn.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					if (listener != null && length > 0)
					{
						// Percent received, for example 512 of 2048 bytes gives 25.
						listener.setProgress((int) (out.size() * 100 / length));
					}
				}
				in.close();
				body = out.toByteArray();
			}
			// The listener hears the status code whether or not it was 200, and the finally block
			// closes the connection either way.
			if (listener != null)
			{
				listener.finishLoading(code);
			}
			return body;
		}
		finally
		{
			conn.close();
		}
	}

	// URL encoding of the text's UTF-8 bytes.
	public static String encode(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (IOException e)
		{
			// Falls back to the platform's default encoding when UTF-8 is not supported.
			bytes = s.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			// Letters, digits and - _ . * pass through and every other byte becomes %XX, so a
			// space gives %20 and a two-byte UTF-8 character gives two escapes.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
			{
				out.append((char) b);
			}
			else
			{
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return out.toString();
	}
}
