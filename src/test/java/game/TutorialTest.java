/*
 * Walks the tutorial through the shared test helpers in two cases. A fresh save first races level
 * 1 with car 17, and map dialogs 85 to 89 then add 1500000 money and lead to buying car five. A
 * save at step 15 opens dialog 117, falls back to step 14 in the garage, and is wiped when the
 * garage is left early.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Util;

public class TutorialTest extends GameTestBase
{
	/**
	 * Shared check for each dialog step: the screen's dialog panel must be visible and its ta0
	 * child must show the text with id textId.
	 */
	static void assertDialog(BaseScreen screen, int textId)
	{
		frames(3);
		assertTrue(screen.panel("dialog").isVisible());
		assertEquals(Util.getText(textId), screen.panel("dialog").child("ta0").text);
	}

	@Test
	public void newSaveRacesFirstThenGetsMoneyAndBuysCarFive()
	{
		boot();
		tap(120, 270);
		await(GameScreen.class, 2);
		fire();
		RaceScreen race = (RaceScreen)await(RaceScreen.class, -1);
		assertEquals(1, race.levelIndex);
		assertEquals(0, race.raceType);
		assertEquals(17, LevelConfig.instance().currentCar);
		// UP stays held while the test waits for the map, and it is released only once the game
		// screen reaches state 6.
		int up = GameManager.get().getKeyCode(Canvas.UP);
		GameManager.get().keyPressed(up);
		BaseScreen map = await(GameScreen.class, 6);
		GameManager.get().keyReleased(up);
		assertDialog(map, 85);
		assertEquals(0, map.selectedIndex);
		fire();
		assertDialog(map, 86);
		int won = LevelConfig.instance().money;
		fire();
		assertDialog(map, 87);
		// The fire before dialog 87 adds 1500000 on top of whatever the race paid, which is read
		// into won just before.
		assertEquals(won + 1500000, LevelConfig.instance().money);
		fire();
		await(GameScreen.class, 7);
		assertEquals(5, map.selectedIndex);
		assertEquals(6, LevelConfig.instance().tutorialStep);
		fire();
		fire();
		assertEquals(1, LevelConfig.instance().carData[5][0]);
		fire();
		assertDialog(map, 88);
		fire();
		assertDialog(map, 89);
	}

	@Test
	public void aLostThirdRaceRewindsToStepFourteenAndLeavingTheGarageEarlyResets()
	{
		boot();
		LevelConfig save = LevelConfig.instance();
		// The save is set to step 15 with level 1 open, 5000 money and car five owned before
		// screen 11 opens the map.
		save.tutorialStep = 15;
		save.unlockedLevel = 1;
		save.money = 5000;
		save.carData[5][0] = 1;
		GameManager.get().changeScreen((byte)11);
		BaseScreen map = await(GameScreen.class, 6);
		assertDialog(map, 117);
		fire();
		await(GameScreen.class, 7);
		assertEquals(14, save.tutorialStep);
		assertDialog(map, 94);
		fire();
		// Leaving the garage with SOFT_RIGHT at step 14 goes back to state 2 and clears the step,
		// the money and car five's owned flag.
		press(SOFT_RIGHT);
		await(GameScreen.class, 2);
		assertEquals(0, save.tutorialStep);
		assertEquals(0, save.money);
		assertEquals(0, save.carData[5][0]);
	}
}
