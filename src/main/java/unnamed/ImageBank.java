package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The numbered images of /data/gfx (id.png), each loaded once.
 */
public final class ImageBank
{
	private static ImageBank instance;
	private final Hashtable images = new Hashtable();

	public static ImageBank instance()
	{
		if (instance == null)
			instance = new ImageBank();
		return instance;
	}

	/** The image of the id, or null for -1 or a missing one. */
	public Image image(int id)
	{
		if (id < 0)
			return null;
		Integer key = new Integer(id);
		Image image = (Image)images.get(key);
		// Only successful loads are cached, so a missing id is tried again, and logged again, on
		// every call.
		if (image == null)
		{
			image = Util.loadImage("/data/gfx/", "" + id);
			if (image != null)
				images.put(key, image);
		}
		return image;
	}
}
