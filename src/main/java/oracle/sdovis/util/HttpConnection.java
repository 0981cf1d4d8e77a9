package oracle.sdovis.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP POST exchange of XML with a web service: connect to the URL, send the XML request,
 * read the XML response.
 */
public class HttpConnection
{
  private HttpURLConnection conn = null;
  private String contentType = null;

  /** Opens a POST connection to the URL. */
  public void connect(String url) throws IOException
  {
    if (url == null)
      throw new IOException("no URL to connect to");
    conn = (HttpURLConnection)new URL(url).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
  }

  /**
   * Sends the XML document as the body of the request: as it is when the parameter name is null
   * or empty, otherwise as the value of that form parameter.
   */
  public void sendXMLRequest(String parameterName, String xml) throws IOException
  {
    if (conn == null)
      throw new IOException("not connected");
    byte[] body;
    if (parameterName == null || parameterName.length() == 0)
    {
      conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      body = xml.getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      body = (parameterName + "=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.US_ASCII);
    }
    try (OutputStream out = conn.getOutputStream())
    {
      out.write(body);
    }
  }

  /**
   * The body of the response as text, in the character set the response names (UTF-8 if none).
   * The body of an error status is returned too, as a service sends its exception reports so.
   */
  public String getXMLResponse() throws IOException
  {
    byte[] body = getResponseBytes();
    return new String(body, charset(contentType));
  }

  /** The body of the response (of an error status too). */
  public byte[] getResponseBytes() throws IOException
  {
    if (conn == null)
      throw new IOException("not connected");
    try
    {
      int status = conn.getResponseCode();
      contentType = conn.getContentType();
      InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      if (in == null)
        throw new IOException("HTTP status " + status + " without a body");
      try (InputStream is = in)
      {
        return is.readAllBytes();
      }
    }
    finally
    {
      conn.disconnect();
      conn = null;
    }
  }

  private static Charset charset(String contentType)
  {
    if (contentType != null)
    {
      int i = contentType.toLowerCase().indexOf("charset=");
      if (i >= 0)
      {
        String name = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
        try
        {
          return Charset.forName(name);
        }
        catch (Exception e)
        {
          // unknown character set: fall back to UTF-8
        }
      }
    }
    return StandardCharsets.UTF_8;
  }
}
