package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A gauge: its image (or a bar) filled from the left in proportion to level / max (mode 0).
 */
public final class Widget extends Scene
{
	private byte mode;
	private int max = 1;
	private int level;

	public void setMode(byte value)
	{
		mode = value;
	}

	public void setMax(int value)
	{
		// max stays at least 1, so paint never divides by zero.
		max = value > 0 ? value : 1;
	}

	public void setLevel(int value)
	{
		// Clamped against the max set at this time; a later setMax does not clamp it again.
		level = value < 0 ? 0 : value > max ? max : value;
	}

	public void paint(Graphics g, int left, int top)
	{
		if (!isVisible())
			return;
		Util.fillRect(g, left + x, top + y, width, height, 0x404040, 0);
		// Width 100 and level 3 of max 4 fill 75 pixels; any other mode fills the whole width.
		int filled = mode == 0 ? width * level / max : width;
		Util.fillRect(g, left + x, top + y, filled, height, 0x00C0FF, 0);
	}
}
