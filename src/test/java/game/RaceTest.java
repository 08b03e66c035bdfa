package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Drives each race type from the garage through AppHost to its result and back to the world map,
 * and the pause menu's restart and return to the map.
 */
public class RaceTest extends GameTestBase
{
	private static int up()
	{
		return GameManager.get().getKeyCode(Canvas.UP);
	}

	/** A save past the tutorial with the full game, level 0 unlocked and every car owned. */
	private static void newSave()
	{
		boot();
		await(GameScreen.class, screen().state == 6 ? 6 : 1);
		LevelConfig save = LevelConfig.instance();
		save.money = 0;
		save.unlockedLevel = 0;
		save.tutorialDone = true;
		save.tutorialStep = 22;
		for (int i = 0; i < save.carData.length; i++)
			save.carData[i][0] = 1;
		GameManager.get().screenState = 1;
	}

	/** From the cover or the map to the garage, picks the car and starts race type on level 0. */
	private static RaceScreen startRace(int type, int car)
	{
		if (screen().state == 1)
		{
			press(Canvas.KEY_NUM0);
			await(GameScreen.class, 2);
			fire();
		}
		await(GameScreen.class, 6);
		while (screen().wasPressed())
			fire();
		while (screen().selectedIndex > 0)
			press(GameManager.get().getKeyCode(Canvas.LEFT));
		fire();
		BaseScreen garage = await(GameScreen.class, 7);
		while (garage.selectedIndex != car)
			press(GameManager.get().getKeyCode(Canvas.RIGHT));
		garage.stage = (byte)type;
		fire();
		waitFor(new Check() { boolean ok() { return screen() instanceof RaceScreen; } }, 5000);
		RaceScreen race = (RaceScreen)screen();
		assertEquals(type, race.raceType);
		assertEquals(0, race.levelIndex);
		return race;
	}

	/** The states the race passes through until it shows state last, one bit each. */
	private static int statesUntil(RaceScreen race, int last) throws InterruptedException
	{
		int seen = 0;
		long end = System.currentTimeMillis() + 90000;
		while (race.state != last && System.currentTimeMillis() < end)
		{
			seen |= 1 << race.state;
			Thread.sleep(5);
		}
		System.out.println("TIMING type " + race.raceType + " " + Integer.toHexString(seen) + " result " + race.resultType + " place " + race.player.place + " d " + race.player.distance + " money " + LevelConfig.instance().money);
		assertEquals(last, race.state);
		return seen | 1 << last;
	}

	/** Holds UP from the intro on until the result; checks the intro, racing and result states. */
	private static RaceScreen drive(int type, int car, int states) throws InterruptedException
	{
		newSave();
		RaceScreen race = startRace(type, car);
		GameManager.get().keyPressed(up());
		assertEquals(states, statesUntil(race, 8));
		GameManager.get().keyReleased(up());
		return race;
	}

	private static void wonAndBack(RaceScreen race, int reward)
	{
		assertEquals(1, race.resultType);
		assertEquals(reward, LevelConfig.instance().money);
		await(GameScreen.class, 6);
		assertEquals(1, LevelConfig.instance().unlockedLevel);
	}

	@Test
	public void lapRaceEndsInAWinThenTheRankingThenTheMap() throws InterruptedException
	{
		RaceScreen race = drive(0, 24, 0x186);
		await(RaceScreen.class, 9);
		assertEquals(0, race.player.place);
		wonAndBack(race, 10000);
	}

	@Test
	public void leadingTenSecondsWinsTheTimeRace() throws InterruptedException
	{
		wonAndBack(drive(1, 24, 0x198), 20000);
	}

	@Test
	public void notTrailingUntilTheTimeRunsOutWinsTheChase() throws InterruptedException
	{
		wonAndBack(drive(2, 25, 0x1E0), 20000);
	}

	@Test
	public void pauseMenuRestartsAndReturnsToTheMapAsALoss()
	{
		newSave();
		final RaceScreen race = startRace(0, 0);
		await(RaceScreen.class, 7);
		press(SOFT_LEFT);
		await(RaceScreen.class, 10);
		press(GameManager.get().getKeyCode(Canvas.DOWN));
		fire();
		waitFor(new Check() { boolean ok() { return screen() instanceof RaceScreen && screen() != race; } }, 5000);
		RaceScreen again = (RaceScreen)screen();
		assertEquals(0, again.raceType);
		await(RaceScreen.class, 7);
		press(SOFT_LEFT);
		await(RaceScreen.class, 10);
		for (int i = 0; i < 4; i++)
			press(GameManager.get().getKeyCode(Canvas.DOWN));
		fire();
		assertTrue(again.wasPressed());
		tap(13, 134);
		await(GameScreen.class, 6);
		assertEquals(2, again.resultType);
		assertEquals(0, LevelConfig.instance().money);
		assertEquals(0, LevelConfig.instance().unlockedLevel);
	}
}
