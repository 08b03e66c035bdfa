package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, random numbers, the text table, image loading and the drawing helpers.
 */
public final class Util
{
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	private static final Random RANDOM = new Random();
	private static String[] texts;

	public static int random(int n)
	{
		// >>> 1 clears the sign bit, so the result is in 0..n-1; n must be positive, and 0 throws
		// ArithmeticException.
		return (RANDOM.nextInt() >>> 1) % n;
	}

	/** Text id of /data/text.txt: line id, counted from 0. */
	public static String getText(int id)
	{
		// Read once on first use; if the file fails, the empty table stays and every id gives "".
		if (texts == null)
			texts = loadTexts("/data/text.txt");
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/** Fills each "%s" of text id in order with the values. */
	public static String format(int id, String[] values)
	{
		String text = getText(id);
		StringBuffer out = new StringBuffer();
		int from = 0;
		for (int i = 0; i < values.length; i++)
		{
			// Values beyond the placeholders are dropped; placeholders beyond the values stay as
			// "%s". "%s of %s" with {"2", "5"} gives "2 of 5".
			int at = text.indexOf("%s", from);
			if (at < 0)
				break;
			out.append(text.substring(from, at)).append(values[i]);
			from = at + 2;
		}
		return out.append(text.substring(from)).toString();
	}

	public static String format(int id, String value)
	{
		return format(id, new String[] { value });
	}

	public static String format(int id, int value)
	{
		return format(id, "" + value);
	}

	private static String[] loadTexts(String path)
	{
		Vector lines = new Vector();
		try
		{
			InputStream in = Util.class.getResourceAsStream(path);
			byte[] data = readAll(in);
			in.close();
			String all = new String(data, "UTF-8");
			int from = 0;
			// <= keeps a last line without a newline, and an empty entry after a trailing one, so
			// ids stay equal to line numbers.
			while (from <= all.length())
			{
				int end = all.indexOf('\n', from);
				if (end < 0)
					end = all.length();
				String line = all.substring(from, end);
				// Strips the CR of CRLF line ends so both kinds of file give the same text.
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				lines.addElement(line);
				from = end + 1;
			}
		}
		catch (Exception e)
		{
			logError(e, path);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Loads dir + name + ".png"; null where it is missing. */
	public static Image loadImage(String dir, String name)
	{
		try
		{
			// Any failure, a missing file included, is logged and gives null.
			return Image.createImage(dir + name + ".png");
		}
		catch (Exception e)
		{
			logError(e, dir + name);
			return null;
		}
	}

	/** Loads the images name0 .. name(n-1). */
	public static Image[] loadImages(String dir, String name, int n)
	{
		Image[] images = new Image[n];
		for (int i = 0; i < n; i++)
			images[i] = loadImage(dir, name + i);
		return images;
	}

	public static void drawImage(Graphics g, Image image, int x, int y)
	{
		if (image != null)
			g.drawImage(image, x, y, Consts.DEFAULT_ANCHOR);
	}

	/** Draws the part of the image that lies inside the region, so a region never reads past it. */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y)
	{
		if (image == null)
			return;
		// A negative source offset moves the destination by the same amount and shrinks the
		// region: srcX -5 and width 20 draw 15 pixels at x + 5.
		if (srcX < 0)
		{
			x -= srcX;
			width += srcX;
			srcX = 0;
		}
		if (srcY < 0)
		{
			y -= srcY;
			height += srcY;
			srcY = 0;
		}
		// Clamped to the image, since Graphics.drawRegion throws for a region outside its source.
		width = Math.min(width, image.getWidth() - srcX);
		height = Math.min(height, image.getHeight() - srcY);
		if (width > 0 && height > 0)
			g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Consts.DEFAULT_ANCHOR);
	}

	/** Draws text in the colour, with the given font or the default one. */
	public static void drawString(Graphics g, String text, int x, int y, int color, Font font)
	{
		// A null font means the default font.
		g.setFont(font == null ? Font.getDefaultFont() : font);
		g.setColor(color);
		g.drawString(text, x, y, Consts.DEFAULT_ANCHOR);
	}

	/** Fills the rectangle with its top left corner at x, y (anchor 0). */
	public static void fillRect(Graphics g, int x, int y, int width, int height, int color, int anchor)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static int textWidth(int id)
	{
		return Font.getDefaultFont().stringWidth(getText(id));
	}

	public static int fontHeight()
	{
		return Font.getDefaultFont().getHeight();
	}

	public static void logError(Throwable e, String where)
	{
		System.out.println(where + ": " + e);
	}

	public static void logValue(int value)
	{
		System.out.println(value);
	}
}
