package oracle.sdovis.util;

/**
 * Sends an XML request by HTTP POST on a thread of its own, so that the caller can wait for the
 * response at most a given time; it waits and reports as HttpGetThread does.
 */
public class HttpPostThread extends HttpGetThread
{
  private final String url;
  private final String parameterName;

  /**
   * @param url the service URL
   * @param request the XML request
   * @param parameterName the form parameter that carries the request, or null to send it as the
   *   body itself
   */
  public HttpPostThread(String url, String request, String parameterName)
  {
    super(request);
    this.url = url;
    this.parameterName = parameterName;
  }

  @Override
  protected String send() throws Exception
  {
    HttpConnection connection = new HttpConnection();
    connection.connect(url);
    connection.sendXMLRequest(parameterName, request);
    return connection.getXMLResponse();
  }
}
