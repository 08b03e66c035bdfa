/*
 * From GameScreen state 2, moves two steps left and fires, then expects reflection to find
 * GameManager's private thread field null.
 */
package game;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest extends GameTestBase
{
	@Test
	public void exitEntryEndsTheGame() throws Exception
	{
		boot();
		press(Canvas.KEY_NUM0);
		await(GameScreen.class, 2);
		move(Canvas.LEFT);
		move(Canvas.LEFT);
		fire();
		java.lang.reflect.Field thread = GameManager.class.getDeclaredField("thread");
		thread.setAccessible(true);
		assertNull(thread.get(GameManager.get()));
	}
}
