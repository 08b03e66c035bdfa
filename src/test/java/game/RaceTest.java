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
	/** A save past the tutorial with the full game, level 0 unlocked and every car owned. */
	private static void newSave()
	{
		// A save can reopen straight into a race, so that race is left first, to reach the cover
		// or the map.
		boot();
		if (screen() instanceof RaceScreen)
			GameManager.get().changeScreen((byte)11);
		// State 1 is the cover and 6 is the map; which one comes up depends on the save.
		waitFor(new Check() { boolean ok() { return screen() instanceof GameScreen && (screen().state == 1 || screen().state == 6); } }, 10000);
		LevelConfig save = LevelConfig.instance();
		save.money = 0;
		save.unlockedLevel = 0;
		save.tutorialDone = true;
		save.tutorialStep = 22;
		for (int i = 0; i < save.carData.length; i++)
			save.carData[i][0] = 1;
		// The edits come after the screen is up, so the screen has already loaded the save.
		GameManager.get().screenState = 1;
	}

	/** From the cover or the map to the garage, picks the car and starts race type on level 0. */
	private static RaceScreen startRace(int type, int car)
	{
		// From the cover, key 0 opens the main menu and fire goes on to the map.
		if (screen().state == 1)
		{
			press(Canvas.KEY_NUM0);
			await(GameScreen.class, 2);
			fire();
		}
		await(GameScreen.class, 6);
		while (screen().isMessageOpen())
			fire();
		// Level 0 is reached by stepping left until the selection is at the first entry.
		while (screen().selectedIndex > 0)
			move(Canvas.LEFT);
		fire();
		BaseScreen garage = await(GameScreen.class, 7);
		while (garage.selectedIndex != car)
			move((car - garage.selectedIndex + 27) % 27 < 14 ? Canvas.RIGHT : Canvas.LEFT);
		// The race type is set straight on the garage rather than picked with keys.
		garage.stage = (byte)type;
		fire();
		RaceScreen race = (RaceScreen)await(RaceScreen.class, -1);
		assertEquals(type, race.raceType);
		assertEquals(0, race.levelIndex);
		return race;
	}

	/** The states (but 0) the race shows before it shows state last, one bit each. */
	private static int statesBefore(RaceScreen race, int last) throws InterruptedException
	{
		int seen = 0;
		long end = System.currentTimeMillis() + 90000;
		while (race.state != last && System.currentTimeMillis() < end)
		{
			// One bit per state, so states must stay below 32.
			seen |= 1 << race.state;
			Thread.sleep(5);
		}
		assertEquals(last, race.state);
		// Bit 0 is cleared because state 0 is not counted.
		return seen & ~1;
	}

	/**
	 * Holds UP through the intro and the race: the race must pass the intro states and racing
	 * to a win paid at the level's reward, then (5 closes the result) the map with level 1 open.
	 */
	private static void win(int type, int car, int intro) throws InterruptedException
	{
		newSave();
		RaceScreen race = startRace(type, car);
		int up = GameManager.get().getKeyCode(Canvas.UP);
		GameManager.get().keyPressed(up);
		// UP is held from before the intro until the result. State 7 is racing, so for the lap
		// race this expects 2 + 4 + 128 = 134.
		assertEquals(intro | 1 << 7, statesBefore(race, 8));
		GameManager.get().keyReleased(up);
		assertEquals(1, race.resultType);
		// newSave set money to 0, so the balance is exactly the level's reward times 10000.
		assertEquals(GameManager.get().levels[0][10 + type] * 10000, LevelConfig.instance().money);
		// Only the lap race shows the ranking, state 9, before the map.
		if (type == 0)
		{
			assertEquals(0, race.player.place);
			fire();
			await(RaceScreen.class, 9);
		}
		fire();
		await(GameScreen.class, 6);
		assertEquals(1, LevelConfig.instance().unlockedLevel);
	}

	@Test
	public void lapRaceWinShowsTheRankingThenTheMap() throws InterruptedException
	{
		win(0, 26, 1 << 1 | 1 << 2);
	}

	@Test
	public void leadingTenSecondsWinsTheTimeRace() throws InterruptedException
	{
		win(1, 26, 1 << 3 | 1 << 4);
	}

	@Test
	public void notTrailingUntilTheTimeRunsOutWinsTheChase() throws InterruptedException
	{
		win(2, 25, 1 << 5 | 1 << 6);
	}

	@Test
	public void pauseMenuRestartsAndReturnsToTheMapAsALoss()
	{
		newSave();
		final RaceScreen race = startRace(0, 0);
		await(RaceScreen.class, 7);
		press(SOFT_LEFT);
		await(RaceScreen.class, 10);
		move(Canvas.DOWN);
		fire();
		// Restart builds a new RaceScreen, so this waits for a different instance.
		waitFor(new Check() { boolean ok() { return screen() instanceof RaceScreen && screen() != race; } }, 5000);
		RaceScreen again = (RaceScreen)screen();
		assertEquals(0, again.raceType);
		assertEquals(0, again.levelIndex);
		await(RaceScreen.class, 7);
		press(SOFT_LEFT);
		await(RaceScreen.class, 10);
		tap(120, 75);
		await(RaceScreen.class, 7);
		assertTrue(RaceScreen.gameActive);
		press(SOFT_LEFT);
		await(RaceScreen.class, 10);
		move(Canvas.DOWN);
		move(Canvas.DOWN);
		fire();
		await(RaceScreen.class, 11);
		byte setting = GameManager.get().configValues[0];
		fire();
		// Fire flips the first setting between 0 and 1.
		assertEquals(1 - setting, GameManager.get().configValues[0]);
		press(SOFT_RIGHT);
		await(RaceScreen.class, 10);
		// Leaving the settings keeps the pause menu on the row it came from.
		assertEquals(2, again.menuIndex);
		move(Canvas.DOWN);
		fire();
		await(RaceScreen.class, 13);
		move(Canvas.RIGHT);
		assertEquals(unnamed.Util.getText(84), again.panel("help").child("ta0").text);
		press(SOFT_RIGHT);
		await(RaceScreen.class, 10);
		assertEquals(3, again.menuIndex);
		move(Canvas.DOWN);
		fire();
		assertTrue(again.isMessageOpen());
		// Confirming quit counts as a loss, so money and the unlocked level stay at 0.
		tap(13, 134);
		await(GameScreen.class, 6);
		assertEquals(2, again.resultType);
		assertEquals(0, LevelConfig.instance().money);
		assertEquals(0, LevelConfig.instance().unlockedLevel);
	}
}
