package oracle.sdovis;

import java.awt.Graphics2D;

/**
 * Draws one kind of theme onto a map: its features or images first (render), its labels after
 * every theme is drawn (label).
 */
public interface Renderer
{
  public void prepare();

  public void render(Graphics2D g, Theme theme, VisContext vc);

  public void label(Graphics2D g, Theme theme, VisContext vc);
}
