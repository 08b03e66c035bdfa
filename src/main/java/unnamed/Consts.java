/*
 * Holds one shared constant: the top-left Graphics anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Consts
{
	public static final int DEFAULT_ANCHOR = Graphics.TOP | Graphics.LEFT;
}
