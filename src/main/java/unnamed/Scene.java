package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A UI element: a panel or one of its children, laid out by /data/ui/panels.txt. A line there is
 * "name x y width height image", with " h" at the end for an element that starts hidden; children
 * are indented under their parent and placed relative to it. It draws its image layers (from its
 * source offset), a number from a digit strip, its text (wrapped, "\" breaks a line), then its
 * children. Names starting with "gl" are Menus, "gu" Widgets.
 */
public class Scene
{
	public String name;
	public Scene parent;
	protected int x, y, width, height;
	private final int[] frames = { -1, -1 };
	private int sourceX, sourceY;
	public String text;
	private int color = 0xFFFFFF;
	private int anchor = Graphics.TOP | Graphics.HCENTER;
	private boolean visible = true;
	private int interval;
	private int digitImage = -1;
	private String digits;
	private int digitWidth, digitHeight;
	protected final Vector children = new Vector();

	/** The top-level elements (panels) of a layout file, in file order. */
	public static Vector load(String path)
	{
		Vector panels = new Vector();
		// Latest element seen at each depth, so a line's parent is the last one a level shallower.
		// Depths past 15 throw, which ends loading.
		Scene[] open = new Scene[16];
		try
		{
			java.io.InputStream in = Scene.class.getResourceAsStream(path);
			String all = new String(Util.readAll(in), "UTF-8");
			in.close();
			int from = 0;
			while (from < all.length())
			{
				int end = all.indexOf('\n', from);
				if (end < 0)
					end = all.length();
				String line = all.substring(from, end);
				from = end + 1;
				int depth = 0;
				while (depth < line.length() && line.charAt(depth) == ' ')
					depth++;
				// Blank lines are skipped before they can reset any depth.
				if (line.trim().length() == 0)
					continue;
				Scene scene = parse(line.trim());
				// Two spaces per level: 4 spaces is depth 2, a child of the last depth-1 element;
				// 3 spaces count as depth 1.
				depth /= 2;
				open[depth] = scene;
				if (depth == 0)
					panels.addElement(scene);
				else
				{
					scene.parent = open[depth - 1];
					open[depth - 1].children.addElement(scene);
				}
			}
		}
		catch (Exception e)
		{
			// A missing file, a short or non-numeric line or an orphaned child stops loading; the
			// panels read so far are still returned.
			Util.logError(e, path);
		}
		return panels;
	}

	private static Scene parse(String line)
	{
		String[] words = new String[7];
		int count = 0;
		int from = 0;
		// At most seven words are kept; fewer than six makes parseInt fail.
		while (from < line.length() && count < words.length)
		{
			int end = line.indexOf(' ', from);
			if (end < 0)
				end = line.length();
			words[count++] = line.substring(from, end);
			from = end + 1;
		}
		// The type comes only from the name prefix; every other name is a plain Scene.
		Scene scene = words[0].startsWith("gl") ? new Menu() : words[0].startsWith("gu") ? new Widget() : new Scene();
		scene.name = words[0];
		scene.x = Integer.parseInt(words[1]);
		scene.y = Integer.parseInt(words[2]);
		scene.width = Integer.parseInt(words[3]);
		scene.height = Integer.parseInt(words[4]);
		// The file sets only layer 0; layer 1 stays -1 until setFrame.
		scene.frames[0] = Integer.parseInt(words[5]);
		// Any seventh word hides the element, not only "h".
		scene.visible = count < 7;
		return scene;
	}

	/** The direct child of the name. */
	public Scene child(String childName)
	{
		for (int i = 0; i < children.size(); i++)
		{
			Scene scene = (Scene)children.elementAt(i);
			if (scene.name.equals(childName))
				return scene;
		}
		return null;
	}

	public Scene childAt(int index)
	{
		return (Scene)children.elementAt(index);
	}

	public void setText(String value)
	{
		text = value;
	}

	public void setColor(int value)
	{
		color = value;
	}

	public void setAnchor(int value)
	{
		anchor = value;
	}

	public void setVisible(boolean value)
	{
		visible = value;
	}

	public boolean isVisible()
	{
		return visible;
	}

	/** Sets image layer 0 or 1 to the ImageBank id (-1 none). */
	public void setFrame(int layer, int image)
	{
		frames[layer] = image;
	}

	/** The offset into its images from which it draws. */
	public void setSourceOffset(int px, int py)
	{
		sourceX = px;
		sourceY = py;
	}

	public void setWidth(int value)
	{
		width = value;
	}

	public void setHeight(int value)
	{
		height = value;
	}

	/** Draws the number text from the digit strip image, a glyph w x h at x = digit * w. */
	public void setDigits(int image, String value, int w, int h)
	{
		digitImage = image;
		digits = value;
		digitWidth = w;
		digitHeight = h;
	}

	/** Blinks: shown for ms, hidden for ms. */
	public void setInterval(int ms)
	{
		interval = ms;
	}

	public void paint(Graphics g, int left, int top)
	{
		// With interval 500 it shows during even half-second periods of the clock and hides during
		// odd ones; 0 never blinks.
		if (!visible || (interval > 0 && System.currentTimeMillis() / interval % 2 == 1))
			return;
		left += x;
		top += y;
		// Both layers use the same source offset and size; a layer of -1 gets a null image and
		// draws nothing.
		for (int i = 0; i < frames.length; i++)
			Util.drawRegion(g, ImageBank.instance().image(frames[i]), sourceX, sourceY, width, height, 0, left, top);
		if (digits != null)
		{
			Image strip = ImageBank.instance().image(digitImage);
			for (int i = 0; i < digits.length(); i++)
				Util.drawRegion(g, strip, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, digitHeight, 0, left + i * digitWidth, top);
		}
		if (text != null)
			paintText(g, left, top);
		// Children come last, relative to this element's corner, so they draw over its own
		// content.
		paintChildren(g, left, top);
	}

	protected void paintChildren(Graphics g, int left, int top)
	{
		for (int i = 0; i < children.size(); i++)
			((Scene)children.elementAt(i)).paint(g, left, top);
	}

	private void paintText(Graphics g, int left, int top)
	{
		Font font = Font.getDefaultFont();
		int lineStart = 0;
		int lineTop = top;
		// i runs up to text.length() so the last line is drawn too.
		for (int i = 0; i <= text.length(); i++)
		{
			boolean end = i == text.length() || text.charAt(i) == '\\';
			// end is tested first, so substringWidth is never asked for a character past the text.
			if (end || font.substringWidth(text, lineStart, i + 1 - lineStart) > width)
			{
				String line = text.substring(lineStart, i);
				// Centred only when the anchor has HCENTER; otherwise lines start at the left
				// edge.
				int lineX = (anchor & Graphics.HCENTER) != 0 ? left + (width - font.stringWidth(line)) / 2 : left;
				Util.drawString(g, line, lineX, lineTop, color, font);
				lineTop += font.getHeight();
				// After a '\' the break character is skipped; after a width break character i
				// starts the next line.
				lineStart = end ? i + 1 : i;
			}
		}
	}
}
