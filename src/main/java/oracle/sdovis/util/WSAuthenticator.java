package oracle.sdovis.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The process-wide authenticator for protected web services (WFS, WMS servers): it holds a user
 * name and password for each registered URL and answers a server's request for credentials with
 * those of the longest registered URL that the requested URL starts with.
 */
public class WSAuthenticator extends Authenticator
{
  private static WSAuthenticator instance = null;

  /** URL prefix to {user name, password}. */
  private final Hashtable protectedURLs = new Hashtable();

  private WSAuthenticator()
  {
  }

  /** The authenticator, installed as the default one on first use. */
  public static synchronized WSAuthenticator getInstance()
  {
    if (instance == null)
    {
      instance = new WSAuthenticator();
      Authenticator.setDefault(instance);
    }
    return instance;
  }

  /** Registers the credentials for requests to the URL and to addresses below it. */
  public void addProtectedURL(String url, String userName, String password)
  {
    if (url == null || userName == null)
      return;
    protectedURLs.put(url.trim(), new String[] {userName, password == null ? "" : password});
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    URL requested = getRequestingURL();
    if (requested == null)
      return null;
    String url = requested.toString();
    String best = null;
    for (Enumeration e = protectedURLs.keys(); e.hasMoreElements(); )
    {
      String prefix = (String)e.nextElement();
      if (url.startsWith(prefix) && (best == null || prefix.length() > best.length()))
        best = prefix;
    }
    if (best == null)
      return null;
    String[] credentials = (String[])protectedURLs.get(best);
    return new PasswordAuthentication(credentials[0], credentials[1].toCharArray());
  }
}
