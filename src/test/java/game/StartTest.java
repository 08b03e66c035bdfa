/*
 * Boots the game, checks that the canvas is 240 by 320, and checks that key 0 on the game screen
 * in state 1 reaches state 2 with the mainmenu panel visible.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void coverComesUpAndKeyZeroOpensTheMainMenu()
	{
		GameManager manager = boot();
		assertEquals(240, manager.getWidth());
		assertEquals(320, manager.getHeight());
		assertTrue(await(GameScreen.class, 1) instanceof GameScreen);
		press(Canvas.KEY_NUM0);
		await(GameScreen.class, 2);
		frames(3);
		assertTrue(screen().panel("mainmenu").isVisible());
	}
}
