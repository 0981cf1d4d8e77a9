package oracle.sdovis;

import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Loads one theme's data for a map request: the theme's producer fetches the
 * features inside the query window, they are post-processed, and the theme is
 * marked prepared. A failure is recorded in the context, which decides
 * whether the map request stops.
 */
public class LoadThemeData2 implements Runnable
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private final Theme theme;
  private final Rectangle2D window;
  private final VisContext context;

  public LoadThemeData2(Theme theme, Rectangle2D window, VisContext context)
  {
    this.theme = theme;
    this.window = window;
    this.context = context;
  }

  public void run()
  {
    try
    {
      int n = theme.prepareData(window, context);
      theme.getProducer().postPreparation(context);
      theme.getDecorator().setPrepared(true);
      log.finer("theme " + theme.getName() + ": " + n + " features prepared.");
    }
    catch (Exception e)
    {
      context.processDataError(e, log, "Error loading data for theme [" + theme.getName() + "]: " + e.getMessage());
    }
  }
}
