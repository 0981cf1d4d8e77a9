package oracle.sdovis.util;

/**
 * Sends an XML request by HTTP POST on a thread of its own, so that the caller can wait for the
 * response at most a given time.
 */
public class HttpPostThread extends Thread
{
  private final String url;
  private final String request;
  private final String parameterName;
  private String response = null;
  private Exception exception = null;
  /** Set only when the response has been read. */
  private volatile boolean completed = false;

  /**
   * @param url the service URL
   * @param request the XML request
   * @param parameterName the form parameter that carries the request, or null to send it as the
   *   body itself
   */
  public HttpPostThread(String url, String request, String parameterName)
  {
    this.url = url;
    this.request = request;
    this.parameterName = parameterName;
    setDaemon(true);
  }

  @Override
  public void run()
  {
    try
    {
      HttpConnection connection = new HttpConnection();
      connection.connect(url);
      connection.sendXMLRequest(parameterName, request);
      response = connection.getXMLResponse();
      completed = true;
    }
    catch (Exception e)
    {
      exception = e;
    }
  }

  /** Waits at most timeout milliseconds for the response. */
  public void checkTimeout(long timeout)
  {
    try
    {
      join(timeout);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public boolean isCompleted()
  {
    return completed;
  }

  /** The exception that ended the request, or null. */
  public Exception getException()
  {
    return exception;
  }

  public String getResponse()
  {
    return response;
  }
}
