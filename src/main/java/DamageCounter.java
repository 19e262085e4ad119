/*
 * Keeps a running sum of damage that callers raise through add, and draw prints it right-aligned
 * at (x, y) after the label.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Adds up the damage dealt to enemies; GameCanvas draws the sum while showDamage is on.
 */
public class DamageCounter
{
	public int total;

	public void add(int damage)
	{
		total += damage;
	}

	public void draw(Graphics g, String label, int x, int y)
	{
		g.setColor(255, 255, 255);
		g.drawString(label + " " + total, x, y, Graphics.TOP | Graphics.RIGHT);
	}
}
