/*
 * Drives the main menu (GameScreen state 2) and the screens it opens by keys and taps.
 * NAME_ASCENDING fixes the order a, b, c, and the tests share one booted game. Each therefore
 * starts at the selection the one before left, and c, which ends the game, must run last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Util;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase
{
	static BaseScreen mainMenu()
	{
		boot();
		// State 1 is left by a tap at (120, 270); otherwise the menu is already showing.
		if (screen().state == 1)
			tap(120, 270);
		return await(GameScreen.class, 2);
	}

	@Test
	public void a_settingsToggleByKeyAndTapAndSurviveARestart() throws Exception
	{
		BaseScreen menu = mainMenu();
		move(Canvas.RIGHT);
		assertEquals(1, menu.selectedIndex);
		fire();
		await(GameScreen.class, 3);
		// This same array is checked after LevelConfig is rebuilt, so loading has to write into it
		// rather than replace it.
		byte[] values = GameManager.get().configValues;
		fire();
		assertEquals(1, values[0]);
		assertEquals(Util.getText(80), screen().panel("config").child("st4").text);
		// A tap at (100, 190) first selects row 1 and turns it off; a second tap turns it back on.
		tap(100, 190);
		assertEquals(0, values[1]);
		assertEquals(1, screen().selectedIndex);
		tap(100, 190);
		assertEquals(1, values[1]);
		assertEquals(Util.getText(79), screen().panel("config").child("st5").text);
		values[0] = values[1] = 0;
		java.lang.reflect.Field instance = LevelConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		LevelConfig.instance();
		assertEquals(1, values[0]);
		assertEquals(1, values[1]);
		press(SOFT_RIGHT);
		await(GameScreen.class, 2);
		// Back returns to the menu with entry 1 still selected.
		assertEquals(1, screen().selectedIndex);
	}

	@Test
	public void b_helpHasTwoPagesAndAboutReturnsHighlighted()
	{
		BaseScreen menu = mainMenu();
		move(Canvas.RIGHT);
		fire();
		await(GameScreen.class, 4);
		move(Canvas.RIGHT);
		assertEquals(Util.getText(84), menu.panel("help").child("ta0").text);
		assertEquals("< 2/2 >", menu.panel("help").child("st4").text);
		move(Canvas.LEFT);
		assertEquals(Util.getText(83), menu.panel("help").child("ta0").text);
		press(SOFT_RIGHT);
		await(GameScreen.class, 2);
		// Help (state 4) returns with entry 2 selected; tapping entry 3 then leads to state 5.
		assertEquals(2, menu.selectedIndex);
		move(Canvas.RIGHT);
		tap(120, 150);
		await(GameScreen.class, 5);
		assertFalse(menu.panel("help").child("st4").isVisible());
		press(SOFT_RIGHT);
		await(GameScreen.class, 2);
		assertEquals(3, menu.selectedIndex);
	}

	@Test
	public void c_quitQuestionClosesOnNoAndEndsTheGameOnYes() throws Exception
	{
		BaseScreen menu = mainMenu();
		move(Canvas.RIGHT);
		move(Canvas.RIGHT);
		assertEquals(5, menu.selectedIndex);
		fire();
		assertTrue(menu.isMessageOpen());
		assertTrue(menu.isQuestion());
		move(Canvas.LEFT);
		// While the question is open, left does not move the menu selection.
		assertEquals(5, menu.selectedIndex);
		press(SOFT_RIGHT);
		assertFalse(menu.isMessageOpen());
		fire();
		// A tap at (190, 150) closes the question and stays in state 2; a tap at (30, 150) ends
		// the game and saves the money set just before.
		tap(190, 150);
		assertFalse(menu.isMessageOpen());
		assertEquals(2, menu.state);
		LevelConfig.instance().money = 1234;
		fire();
		tap(30, 150);
		java.lang.reflect.Field thread = GameManager.class.getDeclaredField("thread");
		thread.setAccessible(true);
		assertNull(thread.get(GameManager.get()));
		java.lang.reflect.Field instance = LevelConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertEquals(1234, LevelConfig.instance().money);
	}
}
