/*
 * Sets up a save in the live LevelConfig, then drives the world map (GameScreen state 6), the
 * garage (state 7) and the upgrade screen (state 8) by keys and taps. reloadSave drops that
 * singleton so the next instance() call builds a new one, and the tests then check what the save
 * brings back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Util;

public class MapGarageTest extends GameTestBase
{
	/** A save past the tutorial, with car 0 owned and levels 0..2 open, shown at the world map. */
	static BaseScreen mapWithSave(int money)
	{
		boot();
		LevelConfig save = LevelConfig.instance();
		save.tutorialDone = true;
		save.tutorialStep = 22;
		save.unlockedLevel = 2;
		save.money = money;
		save.carData[0][0] = 1;
		save.currentCar = 0;
		// Screen id 11 leads to state 6; the live screen object is returned, so later asserts read
		// fields that the keys change.
		GameManager.get().changeScreen((byte)11);
		return await(GameScreen.class, 6);
	}

	static void reloadSave() throws Exception
	{
		java.lang.reflect.Field instance = LevelConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static field null, the next LevelConfig.instance() cannot return the object the
		// test edited.
		instance.set(null, null);
	}

	@Test
	public void mapMovesBetweenOpenLevelsAndPaysHalfForPassedOnes() throws Exception
	{
		BaseScreen map = mapWithSave(0);
		// The selection starts at unlockedLevel 2 and right does not pass it; left moves to level
		// 1.
		assertEquals(2, map.selectedIndex);
		move(Canvas.RIGHT);
		assertEquals(2, map.selectedIndex);
		move(Canvas.LEFT);
		assertEquals(1, map.selectedIndex);
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField("difficulties");
		field.setAccessible(true);
		int difficulty = ((byte[])field.get(map))[1];
		short[] level = GameManager.get().levels[1];
		assertEquals(Util.getText(level[13]), map.panel("world").child("st14").text);
		// Format 27 gets difficulty name 9 + d and level[10 + d] * 5000, so level[11] = 3 with d =
		// 1 would show 15000.
		assertEquals(Util.format(27, new String[] { Util.getText(9 + difficulty), "" + level[10 + difficulty] * 5000 }), map.panel("world").child("ta0").text);
		assertFalse(map.panel("world").child("st5").isVisible());
		fire();
		await(GameScreen.class, 7);
		assertEquals(difficulty, map.stage);
		press(SOFT_RIGHT);
		await(GameScreen.class, 6);
		press(SOFT_RIGHT);
		assertTrue(map.isQuestion());
		// The second soft-right opens a question; a tap at (30, 150) answers it and reaches state
		// 2.
		tap(30, 150);
		await(GameScreen.class, 2);
	}

	@Test
	public void garageBuysBrowsesAndUpgradesAndTheSaveSurvivesARestart() throws Exception
	{
		BaseScreen garage = mapWithSave(100000);
		fire();
		await(GameScreen.class, 7);
		move(Canvas.LEFT);
		// One left gives index 26; two rights then show car text 40 with price 80000.
		assertEquals(26, garage.selectedIndex);
		assertEquals(Util.getText(65) + "\\" + Util.getText(118), garage.panel("garage").child("ta0").text);
		move(Canvas.RIGHT);
		move(Canvas.RIGHT);
		assertEquals(Util.getText(40) + "\\" + Util.format(71, 80000), garage.panel("garage").child("ta0").text);
		press(Canvas.KEY_NUM0);
		assertEquals(Util.getText(72), garage.panel("msgbox").child("ta0").text);
		fire();
		fire();
		assertTrue(garage.isQuestion());
		fire();
		assertEquals(1, LevelConfig.instance().carData[1][0]);
		// 100000 - 80000 leaves 20000, and carData[1][0] marks car 1 owned.
		assertEquals(20000, LevelConfig.instance().money);
		assertEquals(Util.format(74, Util.getText(40)), garage.panel("msgbox").child("ta0").text);
		fire();
		move(Canvas.RIGHT);
		fire();
		assertFalse(garage.isQuestion());
		assertEquals(Util.getText(75), garage.panel("msgbox").child("ta0").text);
		press(SOFT_RIGHT);
		assertFalse(garage.isMessageOpen());
		assertEquals(7, garage.state);
		move(Canvas.LEFT);
		press(Canvas.KEY_NUM0);
		await(GameScreen.class, 8);
		// Key 0 on owned car 1 makes it current.
		assertEquals(1, LevelConfig.instance().currentCar);
		assertEquals(Util.format(69, 1500), garage.panel("upgrade").child("st1").text);
		fire();
		assertEquals(1, LevelConfig.instance().carData[1][1]);
		// The first upgrade costs 1500: 20000 - 1500 = 18500.
		assertEquals(18500, LevelConfig.instance().money);
		move(Canvas.DOWN);
		assertEquals(1, garage.selectedIndex);
		assertEquals(Util.format(69, 1200), garage.panel("upgrade").child("st1").text);
		press(SOFT_RIGHT);
		await(GameScreen.class, 7);
		move(Canvas.LEFT);
		press(Canvas.KEY_NUM0);
		await(GameScreen.class, 8);
		assertEquals(Util.format(69, 1000), garage.panel("upgrade").child("st1").text);
		press(SOFT_RIGHT);
		await(GameScreen.class, 7);
		// After the singleton is dropped, the money, ownership and upgrade level are read back
		// unchanged.
		reloadSave();
		assertEquals(18500, LevelConfig.instance().money);
		assertEquals(1, LevelConfig.instance().carData[1][0]);
		assertEquals(1, LevelConfig.instance().carData[1][1]);
	}

	@Test
	public void garageChecksTheCarClassAndTopUpgradesCostThousands()
	{
		BaseScreen garage = mapWithSave(1000000);
		GameManager.get().screenState = 1;
		fire();
		await(GameScreen.class, 7);
		move(Canvas.RIGHT);
		move(Canvas.RIGHT);
		LevelConfig.instance().carData[2][0] = 1;
		// Forcing stage 2 gives message 115; stage 1 with car 1 at level 9 gives message 116.
		garage.stage = 2;
		fire();
		assertEquals(Util.getText(115), garage.panel("msgbox").child("ta0").text);
		fire();
		move(Canvas.LEFT);
		LevelConfig.instance().carData[1][0] = 1;
		LevelConfig.instance().carData[1][1] = 9;
		garage.stage = 1;
		fire();
		assertEquals(Util.getText(116), garage.panel("msgbox").child("ta0").text);
		fire();
		press(Canvas.KEY_NUM0);
		await(GameScreen.class, 8);
		assertEquals(Util.format(69, 22000), garage.panel("upgrade").child("st1").text);
		fire();
		// At level 9 the next upgrade costs 22000: 1000000 - 22000 = 978000, and the label then
		// shows text 70.
		assertEquals(978000, LevelConfig.instance().money);
		assertEquals(Util.getText(70), garage.panel("upgrade").child("st1").text);
		fire();
		assertEquals(Util.getText(70), garage.panel("msgbox").child("ta0").text);
		// A further fire only shows text 70 and leaves the level at 10.
		assertEquals(10, LevelConfig.instance().carData[1][1]);
	}

	@Test
	public void closingFromTheHostKeepsTheMoney() throws Exception
	{
		mapWithSave(0);
		LevelConfig.instance().money = 4321;
		// Money set directly survives destroyApp(true), and startApp returns to GameScreen state
		// 1.
		AppHost.get().destroyApp(true);
		reloadSave();
		assertEquals(4321, LevelConfig.instance().money);
		AppHost.get().startApp();
		await(GameScreen.class, 1);
	}
}
