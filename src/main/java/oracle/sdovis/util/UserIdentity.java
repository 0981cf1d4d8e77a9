package oracle.sdovis.util;

import java.util.Hashtable;

/**
 * Who the web user of a request is: one user name per kind of web user
 * (for example the container-authenticated J2EE user). A database data
 * source picks the name of the kind it is set to use.
 */
public class UserIdentity
{
  /** The kind of web user the servlet container authenticated. */
  public static final String J2EE_USER = "J2EE_USER";

  private final Hashtable userNames = new Hashtable();

  /** The user names, keyed by kind of web user. */
  public Hashtable getUserNames()
  {
    return userNames;
  }
}
