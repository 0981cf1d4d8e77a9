package oracle.sdovis.util;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gives the socket factory that an HTTPS connection to a host is opened with: the JVM's default
 * one, whose key and trust stores come from the javax.net.ssl.* system properties.
 */
public class SSLUtil
{
  public static SSLSocketFactory getSSLSocketFactory(String host)
  {
    return HttpsURLConnection.getDefaultSSLSocketFactory();
  }
}
