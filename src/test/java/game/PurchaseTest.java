/*
 * Drives the buy screens reached from the garage, with SmsBilling answering paid or unpaid as each
 * test sets it. garage builds the save through MapGarageTest, sets screenState to fullGame and
 * opens state 7.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import billing.SmsBilling;
import unnamed.Util;

public class PurchaseTest extends GameTestBase
{
	static BaseScreen garage(int money, int fullGame)
	{
		BaseScreen screen = MapGarageTest.mapWithSave(money);
		GameManager.get().screenState = (byte)fullGame;
		fire();
		return await(GameScreen.class, 7);
	}

	@After
	public void unpaid()
	{
		// Resets billing to unpaid so a paid answer does not carry into later tests.
		SmsBilling.answerPaidForTest(false);
	}

	@Test
	public void unpaidFullGameGrantsNothingAndBackReturnsToTheGarage()
	{
		BaseScreen screen = garage(0, 0);
		fire();
		await(GameScreen.class, 9);
		assertEquals(Util.format(95, new String[] { "2", "1" }), screen.panel("buy").child("ta0").text);
		press(SOFT_RIGHT);
		await(GameScreen.class, 7);
		fire();
		await(GameScreen.class, 9);
		fire();
		assertEquals(Util.getText(99), screen.panel("msgbox").child("ta0").text);
		// Unpaid: message 99, and screenState stays 0.
		assertEquals(0, GameManager.get().screenState);
		press(SOFT_RIGHT);
		await(GameScreen.class, 7);
		assertFalse(screen.panel("buy").isVisible());
	}

	@Test
	public void paidFullGameMoneyPackAndSpecialCarAreGranted() throws Exception
	{
		SmsBilling.answerPaidForTest(true);
		BaseScreen screen = garage(0, 0);
		fire();
		await(GameScreen.class, 9);
		fire();
		assertEquals(Util.getText(100), screen.panel("msgbox").child("ta0").text);
		fire();
		await(GameScreen.class, 7);
		MapGarageTest.reloadSave();
		LevelConfig.instance();
		// screenState 1 is still read after the save is rebuilt, so the paid full game is stored.
		assertEquals(1, GameManager.get().screenState);
		move(Canvas.RIGHT);
		fire();
		assertEquals(Util.getText(75), screen.panel("msgbox").child("ta0").text);
		fire();
		// State 10 is a money pack; the two fires buy it and money goes from 0 to 500000.
		await(GameScreen.class, 10);
		fire();
		fire();
		await(GameScreen.class, 7);
		assertEquals(500000, LevelConfig.instance().money);
		move(Canvas.LEFT);
		move(Canvas.LEFT);
		fire();
		await(GameScreen.class, 11);
		assertEquals(Util.format(97, new String[] { "2", "2" }), screen.panel("buy").child("ta0").text);
		fire();
		fire();
		await(GameScreen.class, 7);
		// State 11 buys car 26, which carData[26][0] then marks owned.
		assertEquals(1, LevelConfig.instance().carData[26][0]);
	}

	@Test
	public void paidNitroRefillFillsTheRacingCar()
	{
		garage(0, 1).stage = 0;
		fire();
		RaceScreen race = (RaceScreen)await(RaceScreen.class, 7);
		// Soft-right in the race opens the buy panel in state 12; two paid soft-lefts return to
		// state 7 with nitro at 180000.
		press(SOFT_RIGHT);
		await(RaceScreen.class, 12);
		assertTrue(race.panel("buy").isVisible());
		SmsBilling.answerPaidForTest(true);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		await(RaceScreen.class, 7);
		assertEquals(180000, race.player.nitro);
	}
}
