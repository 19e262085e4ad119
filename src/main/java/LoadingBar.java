/*
 * Paints a black screen with a bar whose filled part is progress percent of the screen width less
 * 40 pixels. setProgress updates it and paints it at once.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Progress bar shown in place of everything else while a scene loads, that is while progress is
 * below 100.
 */
public class LoadingBar
{
	private GameCanvas game;
	public int progress;// 0 to 100

	public LoadingBar(GameCanvas game)
	{
		this.game = game;
	}

	/**
	 * Loading runs outside the paint loop, so the new value is painted at once.
	 */
	public void setProgress(int progress)
	{
		this.progress = progress;
		game.repaint();
		game.serviceRepaints();
	}

	public void draw(Graphics g)
	{
		int width = game.getWidth() - 40;
		int y = game.getHeight() / 2;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		g.setColor(255, 255, 255);
		g.drawRect(20, y, width, 6);
		// On a 240-pixel-wide screen, progress 50 fills 100 of the 200 pixels.
		g.fillRect(20, y, width * progress / 100, 6);
	}
}
