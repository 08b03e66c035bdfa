/*
 * Runs the game's front-end screen as a numbered state machine: a cover image (1), the main menu
 * (2), settings (3), two help views (4, 5), level select (6), the garage (7), car upgrades (8) and
 * the states 9 to 11, which handleDialog drives. startGame builds the 3D camera, the backdrop
 * model and the car view, rolls a random difficulty for each unlocked level and picks the first
 * state. Each frame, updateAndPaint runs one step of the tutorial script kept in
 * config().tutorialStep, renders the 3D scene and then handles input for the current state. Every
 * state change goes through exitState, which hides the panel being left, and then enterState,
 * which fills in the new panel before it stores the new state. The states share selectedIndex,
 * level, stage, carIndex and difficulties, which each state reads or rewrites.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Consts;
import unnamed.Menu;
import unnamed.Scene;
import unnamed.ScriptLoader;
import unnamed.Model3D;
import unnamed.Util;

/**
 * Holds the screen's own resources and the values that pass between states; the rest of the shared
 * fields come from BaseScreen.
 */
public final class GameScreen extends BaseScreen
{
	/**
	 * Only non-null while the cover state is showing; enterState loads it and exitState drops it.
	 */
	private Image coverImage;
	private Camera3D camera;
	private Model3D carModel;
	private CarView carView;
	/**
	 * The car that carView shows. In the garage it tracks selectedIndex, and it is copied to
	 * config().currentCar only when a car is actually picked.
	 */
	private byte carIndex;
	/**
	 * Holds one entry per level from 0 to unlockedLevel. Each value indexes the three-entry colour
	 * table in refreshWorld and offsets the text ids 9 and 12 and the levels column 10, so it must
	 * stay between 0 and 2.
	 */
	private byte[] difficulties;
	/**
	 * The camera eye's z position. It starts at 12, the garage state moves it in to 8 and the main
	 * menu moves it back out, in steps of 0.5 each frame.
	 */
	private float cameraDistance;
	/**
	 * Indexed as [upgrade row 0..2][current upgrade level 0..9]; openUpgrades reloads it for the
	 * current car.
	 */
	private short upgradePrices[][];
	/**
	 * Set once a tutorial step has opened its dialog, so the step does not reopen it on the next
	 * frame. advanceTutorial and the rewinding steps 24 and 26 clear it.
	 */
	private boolean tutorialDialogShown;

	/**
	 * This must follow startGame, because carView is released without a null check. The model and
	 * camera are let go before super.dispose runs.
	 */
	public final void dispose()
	{
		if (carModel != null)
		{
			carModel.release();
			carModel = null;
		}
		removeNode(camera);
		camera = null;
		coverImage = null;
		carView.release();
		carView = null;
		super.dispose();
	}

	/**
	 * Always returns true. A null launchArgs starts at the cover state, with every unlocked level
	 * given a random difficulty. Otherwise the arguments set mode, stage and kind, the level is
	 * chosen from the rules below and the screen opens on level select.
	 */
	public final boolean startGame(byte[] launchArgs)
	{
		clearScenes();
		cameraDistance = 12.0F;
		camera = new Camera3D((byte)0);
		// The aspect ratio is width over height, so a 240 by 320 screen gives 0.75.
		camera.setPerspective(90.0F, (float)Util.screenWidth / (float)Util.screenHeight, 1.0F, 500.0F);
		camera.eye.set(0.0F, 2.0F, cameraDistance);
		camera.update();
		addNode(camera);
		setActiveCamera(camera);
		
		short[] meshIds = { 27 };
		carModel = new Model3D("gg", meshIds);
		// load, prepare and commit run in that order before the model is first painted in
		// updateAndPaint.
		carModel.load("gg");
		carModel.prepare();
		carModel.commit();
		carIndex = config().currentCar;
		carView = new CarView();
		carView.setCar(carIndex);
		carView.setMode((byte)2);
		// Shows the player's money on the "g0" panel, converted to a decimal string.
		panel("g0").child("st3").setDigits(12, config().money + "", 6, 8);
		scrollX = 0;
		scrollY = 0;
		screenWidth = (short)Util.screenWidth;
		screenHeight = (short)Util.screenHeight;
		// With no launch arguments, the level defaults to the highest unlocked one and the cover
		// screen is shown first.
		if (launchArgs == null)
		{
			difficulties = new byte[config().unlockedLevel + 1];
			for (byte i = 0; i < difficulties.length; i++)
			{
				difficulties[i] = (byte)Util.random(3);
			}
			level = config().unlockedLevel;
			exitState((byte)1);
		}
		else
		{
			// launchArgs is read as [0] mode, [1] stage, [2] the level just played and [3] kind.
			kind = launchArgs[3];
			mode = launchArgs[0];
			stage = launchArgs[1];
			if (kind == 1)
			{
				if (mode == 0)
				{
					// When tutorialStep is 1 or less, level is not taken from launchArgs and keeps
					// its current value.
					if (config().tutorialStep > 1)
					{
						if (launchArgs[2] < 11)
						{
							// This moves to the next level. For example, if args[2] is 4,
							// unlockedLevel is 6 and tutorialStep is 20, level becomes 5, and
							// since 5 is at most 6 it is lifted to 6. If args[2] is 6, level
							// becomes 7, which is past the unlocked limit, so the unlock message
							// names it.
							level = (byte)(launchArgs[2] + 1);
							if (config().tutorialStep > 17)
							{
								if (level <= config().unlockedLevel)
									level = config().unlockedLevel;
								else
									showMessage(Util.format(121, Util.getText(GameManager.get().levels[level][13])), (byte)0);
							}
						}
						else
						{
							level = launchArgs[2];
							// finalLevelShown makes message 122 appear once across sessions, on
							// the first return from level 11 or higher.
							if (!config().finalLevelShown)
							{
								config().finalLevelShown = true;
								showMessage(Util.getText(122), (byte)0);
							}
						}
					}
					// This raises unlockedLevel to a newly reached level. It has to happen before
					// the difficulties array is sized at the next block.
					if (level > config().unlockedLevel)
					{
						config().unlockedLevel = level;
					}
				}
			}
			else
			{
				// This redirects step 9 to step 23 and step 15 to step 25. Those steps show text
				// 117, and steps 24 and 26 then rewind to steps 7 and 14.
				if (!config().tutorialDone)
					switch (config().tutorialStep)
					{
						case 9:
							config().tutorialStep = 23;
							break;
						case 15:
							config().tutorialStep = 25;
							break;
					}
				// Once unlockedLevel is 11, the level from launchArgs is kept; otherwise the level
				// is the highest unlocked one.
				if (config().unlockedLevel == 11)
					level = launchArgs[2];
				else
					level = config().unlockedLevel;
			}
			// The array is sized after unlockedLevel may have grown, so the new level also gets a
			// difficulty. For example, unlocking level 7 gives 8 entries.
			difficulties = new byte[config().unlockedLevel + 1];
			for (byte i = 0; i < difficulties.length; i++)
			{
				difficulties[i] = (byte)Util.random(3);
			}
			// exitState hides whichever panel belongs to the current state and then enters level
			// select.
			exitState((byte)6);
		}
		GameManager.get().setLabel(Util.random(4) + "");
		finishLoading();
		return true;
	}

	public final void updateAndPaint(int elapsedMs, Graphics g)
	{
		beginFrame();
		try
		{
			// Tutorial steps
			if (!isMessageOpen() && !tutorialDialogShown && !config().tutorialDone)
			{
				// This block runs only when no message box is open, the current step has not yet
				// shown its dialog and the tutorial is not finished.
				Scene dialog = null;
				// A step either shows a dialog and waits, with the dialog's dismissal in states 6,
				// 7 or 8 calling advanceTutorial, or it acts at once and advances or rewinds the
				// step itself. Most steps also require a given state, so they wait until the
				// player reaches that screen.
				switch (config().tutorialStep)
				{
				// This sets up the first tutorial race on level 1 with car 17, gives car 17 a
				// first-row upgrade value of 7 and hands control to screen 12.
				case 0:
					if (state == 6)
					{
						setPanelVisible("world", false);
						mode = 0;
						stage = 0;
						level = 1;
						config().currentCar = 17;
						config().carData[17][1] = 7;
						GameManager.get().changeScreen((byte)12);
						advanceTutorial();
					}
					break;
				// On the return to level select, this selects level 0 with difficulty 1 and shows
				// its name in the world panel.
				case 1:
					if (state == 6)
					{
						level = 0;
						selectedIndex = level;
						difficulties[level] = 1;
						Scene worldPanel = panel("world");
						short nameId = GameManager.get().levels[selectedIndex][13];
						worldPanel.child("ta0").setText(Util.getText(12 + nameId));
						refreshWorld();
						advanceTutorial();
					}
					break;
				case 2:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(85));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 3:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(86));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 4:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(87));
						setPanelVisible("dialog", true);
						// The money is added at the same time the dialog opens, before the player
						// dismisses it.
						config().addMoney(1500000);
						tutorialDialogShown = true;
					}
					break;
				// This enters the garage with car 5 selected and advances to step 6 straight away,
				// with no dialog.
				case 5:
					if (state != 7)
					{
						mode = 0;
						stage = difficulties[level];
						config().currentCar = 5;
						carIndex = config().currentCar;
						carView.setCar(carIndex);
						exitState((byte)7);
						advanceTutorial();
					}
					break;
				case 6:
					if (state == 7)
					{
						// This step waits until car 5 is marked owned in carData column 0, which
						// the garage purchase code sets.
						if (config().carData[5][0] == 1 && !isMessageOpen())
						{
							dialog = panel("dialog");
							dialog.child("ta0").setColor(65535);
							dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
							dialog.child("ta0").setText(Util.getText(88));
							setPanelVisible("dialog", true);
							tutorialDialogShown = true;
						}
					}
					break;
				case 7:
					if (state == 7)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(89));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// This is the only step that runs in any state; it hides the garage and switches
				// to screen 12.
				case 8:
					setPanelVisible("garage", false);
					GameManager.get().changeScreen((byte)12);
					advanceTutorial();
					break;
				// This sets up the second race: level 1 at difficulty 2, car 6 given to the player
				// and made current.
				case 9:
					if (state == 6)
					{
						level = 1;
						selectedIndex = level;
						difficulties[level] = 2;
						refreshWorld();
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(90));
						setPanelVisible("dialog", true);
						config().carData[17][1] = 7;
						config().carData[6][0] = 1;
						config().currentCar = 6;
						tutorialDialogShown = true;
					}
					break;
				case 10:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(91));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 11:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(92));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 12:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(93));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// Like step 5, but the current car from step 9 is kept.
				case 13:
					if (state != 7)
					{
						mode = 0;
						stage = difficulties[level];
						carIndex = config().currentCar;
						carView.setCar(carIndex);
						exitState((byte)7);
						advanceTutorial();
					}
					break;
				case 14:
					if (state == 7)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(94));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// This forces difficulty 0 on the selected level and redraws the world panel
				// before the dialog opens.
				case 15:
					if (state == 6)
					{
						difficulties[level] = 0;
						refreshWorld();
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(108));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 16:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(109));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 17:
					if (state == 7)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(110));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 18:
					if (state == 7)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setText(Util.getText(111));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 19:
					if (state == 8)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(112));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				case 20:
					if (state == 8)
					{
						// This step waits until the current car's first upgrade row has reached 1,
						// which happens after one purchase in the upgrade state.
						if (config().carData[config().currentCar][1] == 1)
						{
							dialog = panel("dialog");
							dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
							dialog.child("ta0").setText(Util.getText(113));
							setPanelVisible("dialog", true);
							tutorialDialogShown = true;
						}
					}
					break;
				case 21:
					if (state == 7)
					{
						panel("dialog").child("ta0").setColor(65535);
						panel("dialog").child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						panel("dialog").child("ta0").setText(Util.getText(114));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// Setting tutorialDone stops this whole block from running on later frames.
				case 22:
					config().tutorialDone = true;
					break;
				case 23:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(117));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// This reruns the garage part of the tutorial from step 7 with car 5 on level 0.
				case 24:
					if (state != 7)
					{
						mode = 0;
						stage = 1;
						level = 0;
						config().currentCar = 5;
						carIndex = config().currentCar;
						carView.setCar(carIndex);
						// Rewinds to step 7 without calling advanceTutorial, so the dialog flag is
						// cleared here directly.
						config().tutorialStep = 7;
						exitState((byte)7);
						tutorialDialogShown = false;
					}
					break;
				case 25:
					if (state == 6)
					{
						dialog = panel("dialog");
						dialog.child("ta0").setColor(65535);
						dialog.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
						dialog.child("ta0").setText(Util.getText(117));
						setPanelVisible("dialog", true);
						tutorialDialogShown = true;
					}
					break;
				// This re-enters the garage for level 1 at stage 2 and continues from step 14.
				case 26:
					if (state != 7)
					{
						mode = 0;
						stage = 2;
						level = 1;
						carIndex = config().currentCar;
						carView.setCar(carIndex);
						config().tutorialStep = 14;
						exitState((byte)7);
						tutorialDialogShown = false;
					}
					break;
				}
			}
			// When the game manager is in any state other than 9, the method returns here, so
			// neither input handling nor finishFrame nor drawScenes runs for this frame.
			if (GameManager.get().currentState() != 9)
				return;
			drawBackground(g);
			// The cover state skips 3D rendering and shows only its image.
			if (state > 1)
			{
				preRender(g);
				updateCamera();
				// The animation advances by 10 units per second of elapsed time, so a 50 ms frame
				// adds 0.5.
				carModel.animate(10.0F * elapsedMs / 1000.0F);
				carModel.paint(renderer);
				carView.advance(elapsedMs);
				carView.paint(renderer);
				renderer.releaseTarget();
			}
		}
		catch (Exception ex)
		{
			Util.logError(ex, "gamemain update is error");
		}
		// This switch handles input for the current state after drawing. Any state change goes
		// through exitState, so the panel being left is hidden first.
		switch (state)
		{
			case 1:
				GameScreen screen1 = this;
				Util.drawImage(g, screen1.coverImage, 0, 0);
				if (screen1.pressed(1) || screen1.touched(0, 250, 240, 50))
					screen1.exitState((byte)2);
				// elapsed counts up to 1000 ms and then resets, and the prompt is drawn only
				// during the first 500 ms of each cycle, which makes it blink once a second. The x
				// position is (screenWidth minus textWidth) shifted right by 1, which centres the
				// text.
				if (screen1.elapsed < 1000)
				{
					screen1.elapsed += elapsedMs;
					if (screen1.elapsed < 500)
						Util.drawString(g, Util.getText(8), Util.screenWidth - Util.textWidth(8) >> 1, Util.screenHeight - Util.fontHeight() - 30, 16777215, null);
				}
				else
					screen1.elapsed = 0;
				break;
			case 2:
				screen1 = this;
				// The first frame in this state makes the menu list the input root and shows the
				// panel; input is read from the next frame on.
				if (!screen1.panel("mainmenu").isVisible())
				{
					screen1.clearRoot();
					screen1.setRoot(screen1.panel("mainmenu").child("gl0"));
					screen1.setPanelVisible("mainmenu", true);
				}
				else
				{
					int choice;
					// This eases the camera back out to 12, in steps of 0.5 per frame, after the
					// garage zoom.
					if (screen1.cameraDistance < 12.0F)
					{
						screen1.cameraDistance += 0.5F;
						screen1.camera.eye.set(0.0F, 2.0F, screen1.cameraDistance);
						screen1.camera.update();
					}
					if (screen1.isMessageOpen())
					{
						// While a message is open, the left touch area quits at once. Confirm
						// quits only if the message is a question, and any other confirm or the
						// cancel input just closes it.
						screen1.setSprite(null);
						if (screen1.touched(13, 134, 53, 37))
						{
							screen1.setRoot(screen1.panel("mainmenu").child("gl0"));
							screen1.closeMessage();
							GameManager.get().quit();
						}
						else if (screen1.pressed(196640) || screen1.touched(0, 265, 65, 55))
						{
							screen1.setRoot(screen1.panel("mainmenu").child("gl0"));
							if (screen1.isQuestion())
							{
								screen1.closeMessage();
								GameManager.get().quit();
							}
							else
							{
								screen1.closeMessage();
							}
						}
						else if (screen1.pressed(262144) || screen1.touched(172, 134, 53, 37))
						{
							screen1.setRoot(screen1.panel("mainmenu").child("gl0"));
							screen1.closeMessage();
						}
					}
					else if (screen1.pressed(196640) || screen1.touched(0, 265, 65, 55) || screen1.touched(60, 63, 118, 172))
					{
						// Menu items 0 to 3 enter states 6, 3, 4 and 5. Item 5 asks a question,
						// which the message branch above answers with quit, and item 4 exits the
						// app.
						choice = ((Menu)screen1.panel("mainmenu").child("gl0")).getSelected();
						switch (choice)
						{
							case 0:
								screen1.exitState((byte)6);
								break;
							case 1:
								screen1.exitState((byte)3);
								break;
							case 2:
								screen1.exitState((byte)4);
								break;
							case 3:
								screen1.exitState((byte)5);
								break;
							case 5:
								screen1.showMessage(Util.getText(6), (byte)1);
								break;
							case 4:
								AppHost.get().exit();
								break;
						}
					}
				}
				break;
			case 3:
				screen1 = this;
				// Touching a row that is not selected moves the selection to it. Touching the row
				// that is already selected cycles that setting and updates its label.
				if (screen1.touched(18, 97, 204, 43))
				{
					if (screen1.selectedIndex == 0)
					{
						GameManager.get().cycleFirstSetting();
						screen1.panel("config").child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
					}
					else
					{
						screen1.selectedIndex = 0;
						screen1.selectItem("config", screen1.selectedIndex);
					}
				}
				else if (screen1.touched(18, 178, 204, 43))
				{
					if (screen1.selectedIndex == 1)
					{
						GameManager.get().cycleSecondSetting();
						screen1.panel("config").child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
					}
					else
					{
						screen1.selectedIndex = 1;
						screen1.selectItem("config", screen1.selectedIndex);
					}
				}
				else if (screen1.pressed(196640) || screen1.touched(0, 265, 65, 55))
				{
					if (screen1.selectedIndex == 0)
					{
						GameManager.get().cycleFirstSetting();
						screen1.panel("config").child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
					}
					else if (screen1.selectedIndex == 1)
					{
						GameManager.get().cycleSecondSetting();
						screen1.panel("config").child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
					}
				}
				else if (screen1.pressed(4100))
				{
					if (screen1.selectedIndex > 0)
						screen1.selectedIndex--;
					screen1.selectItem("config", screen1.selectedIndex);
				}
				else if (screen1.pressed(8448))
				{
					// Together with the check above, this keeps selectedIndex at 0 or 1, the only
					// two rows.
					if (screen1.selectedIndex <= 0)
						screen1.selectedIndex++;
					screen1.selectItem("config", screen1.selectedIndex);
				}
				else if (screen1.pressed(262144) || screen1.touched(175, 265, 65, 55))
				{
					screen1.exitState((byte)2);
				}
				break;
			case 4:
				screen1 = this;
				// The help text has two pages: selectedIndex 0 or 1 picks text 83 or 84 and the
				// "n/2" indicator.
				if (screen1.pressed(16400))
				{
					if (screen1.selectedIndex > 0)
						screen1.selectedIndex--;
					screen1.panel("help").child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
					screen1.panel("help").child("ta0").setText(Util.getText(83 + screen1.selectedIndex));
					screen1.panel("help").child("st4").setText("< " + (screen1.selectedIndex + 1) + "/2 >");
				}
				else if (screen1.pressed(32832))
				{
					if (screen1.selectedIndex <= 0)
						screen1.selectedIndex++;
					screen1.panel("help").child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
					screen1.panel("help").child("ta0").setText(Util.getText(83 + screen1.selectedIndex));
					screen1.panel("help").child("st4").setText("< " + (screen1.selectedIndex + 1) + "/2 >");
				}
				else if (screen1.pressed(262144) || screen1.touched(175, 265, 65, 55))
				{
					// This restores the main-menu element that enterState hides for states 4 and
					// 5.
					screen1.panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(true);
					screen1.exitState((byte)2);
				}
				break;
			case 5:
				screen1 = this;
				if (screen1.pressed(262144) || screen1.touched(175, 265, 65, 55))
				{
					screen1.panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(true);
					screen1.exitState((byte)2);
				}
				break;
			case 6:
				screen1 = this;
				if (!screen1.isMessageOpen())
				{
					// While a tutorial dialog is showing, input only dismisses it and advances the
					// step; it cannot select a level.
					if (screen1.panel("dialog").isVisible())
					{
						if (screen1.pressed(196640) || screen1.touched(0, 70, 240, 100) || screen1.touched(0, 265, 65, 55))
						{
							screen1.setPanelVisible("dialog", false);
							screen1.advanceTutorial();
						}
					}
					else
					{
						if (screen1.pressed(196640) || screen1.touched(0, 265, 65, 55))
						{
							// The chosen level's stage is its rolled difficulty, 0 to 2, which the
							// garage later checks against the car's carStats column 13.
							screen1.level = screen1.selectedIndex;
							screen1.stage = screen1.difficulties[screen1.level];
							screen1.exitState((byte)7);
						}
						else if (screen1.pressed(16400) && config().tutorialStep >= 15)
						{
							// Browsing levels is locked until tutorial step 15 and is bounded to
							// the range 0 to unlockedLevel.
							if (screen1.selectedIndex > 0)
							{
								screen1.selectedIndex--;
								screen1.refreshWorld();
							}
						}
						else if (screen1.pressed(32832) && config().tutorialStep >= 15)
						{
							if (screen1.selectedIndex < config().unlockedLevel)
							{
								screen1.selectedIndex++;
								screen1.refreshWorld();
							}
						}
						else if (screen1.pressed(262144) || screen1.touched(175, 265, 65, 55))
						{
							// This asks a yes/no question; the message branch below returns to the
							// main menu if the player accepts.
							screen1.clearRoot();
							screen1.showMessage("是否返回主菜单？", (byte)1);
						}
					}
				}
				else
				{
					if (screen1.touched(13, 134, 53, 37))
					{
						screen1.closeMessage();
						screen1.exitState((byte)2);
					}
					else if (screen1.pressed(196640) || screen1.touched(0, 265, 65, 55))
					{
						if (screen1.isQuestion())
						{
							screen1.closeMessage();
							screen1.exitState((byte)2);
						}
						else
						{
							screen1.closeMessage();
						}
					}
				}
				break;
			case 7:
				screen1 = this;
				// This zooms the camera in from 12 to 8 in eight frames of 0.5 each.
				if (screen1.cameraDistance > 8.0F)
				{
					screen1.cameraDistance -= 0.5F;
					screen1.camera.eye.set(0.0F, 2.0F, screen1.cameraDistance);
					screen1.camera.update();
				}
				if (screen1.isMessageOpen())
				{
					// The centre touch area only closes the message and, if a purchase offer is
					// pending, moves to state 10.
					if (!screen1.touched(84, 138, 70, 30))
					{
						if (screen1.touched(13, 134, 53, 37))
						{
							screen1.closeMessage();
							// The car price is carStats column 2 times 10000, so a value of 12
							// costs 120000. Money is checked again here, so nothing is bought if
							// the player cannot afford it.
							int price = GameManager.get().carStats[screen1.selectedIndex][2] * 10000;
							if (config().money >= price)
							{
								config().carData[screen1.selectedIndex][0] = 1;
								config().addMoney(-price);
								screen1.panel("garage").child("st2").setVisible(false);
								screen1.panel("garage").child("ta0").setText(Util.getText(39 + screen1.selectedIndex));
								screen1.setSoftKeyImage(62);
								screen1.showMessage(Util.format(74, Util.getText(39 + screen1.selectedIndex)), (byte)0);
								// Buying a car is saved straight away, unlike upgrades, which are
								// saved only when the player leaves the upgrade state.
								config().save();
							}
						}
						else if (screen1.touched(172, 134, 53, 37))
						{
							screen1.closeMessage();
							// offerPurchase is set when the player could not afford a car or
							// upgrade while screenState is 1. Closing that message then leads to
							// state 10.
							if (offerPurchase)
							{
								offerPurchase = false;
								if (GameManager.get().screenState == 1)
									screen1.exitState((byte)10);
							}
						}
						else if (screen1.pressed(196640) || screen1.touched(0, 275, 55, 45))
						{
							if (screen1.isQuestion())
							{
								screen1.closeMessage();
								int price = GameManager.get().carStats[screen1.selectedIndex][2] * 10000;
								if (config().money >= price)
								{
									config().carData[screen1.selectedIndex][0] = 1;
									config().addMoney(-price);
									screen1.panel("garage").child("st2").setVisible(false);
									screen1.panel("garage").child("ta0").setText(Util.getText(39 + screen1.selectedIndex));
									screen1.setSoftKeyImage(62);
									screen1.showMessage(Util.format(74, Util.getText(39 + screen1.selectedIndex)), (byte)0);
									config().save();
								}
							}
							else
							{
								screen1.closeMessage();
								if (offerPurchase)
								{
									offerPurchase = false;
									if (GameManager.get().screenState == 1)
										screen1.exitState((byte)10);
								}
							}
						}
					}
					else
					{
						screen1.closeMessage();
						if (screen1.offerPurchase)
						{
							screen1.offerPurchase = false;
							if (GameManager.get().screenState == 1)
								screen1.exitState((byte)10);
						}
					}
				}
				else if (screen1.panel("dialog").isVisible())
				{
					if (screen1.pressed(196640) || screen1.touched(0, 275, 55, 45) || screen1.touched(0, 70, 240, 100))
					{
						screen1.setPanelVisible("dialog", false);
						screen1.advanceTutorial();
					}
				}
				else if (screen1.pressed(196640) || screen1.touched(0, 275, 55, 45))
				{
					// If the car is not owned, the player is offered it for purchase. If it is
					// owned, the race starts through screen 12 when screenState is not 0, or state
					// 9 is entered when it is 0.
					if (config().carData[screen1.selectedIndex][0] == 0)
					{
						// Cars with an index of 26 or higher have no money price; with screenState
						// 1 they lead to state 11, and otherwise a fixed message is shown.
						if (screen1.selectedIndex < 26)
						{
							int price = GameManager.get().carStats[screen1.selectedIndex][2] * 10000;
							Util.logValue(price);
							if (config().money < price)
							{
								screen1.showMessage(Util.getText(75), (byte)0);
								if (GameManager.get().screenState == 1)
									offerPurchase = true;
							}
							else
								screen1.showMessage(Util.format(73, price), (byte)1);
						}
						else if (GameManager.get().screenState == 1)
							screen1.exitState((byte)11);
						else
							screen1.showMessage("此车未开启", (byte)0);
					}
					else if (GameManager.get().screenState != 0)
					{
						// An owned car can still be refused: stage 2 rejects cars whose carStats
						// column 13 is 1, and stage 1 rejects cars where it is 0.
						if ((screen1.stage == 2) && (GameManager.get().carStats[screen1.selectedIndex][13] == 1))
							screen1.showMessage(Util.getText(115), (byte)0);
						else if ((screen1.stage == 1) && (GameManager.get().carStats[screen1.selectedIndex][13] == 0))
							screen1.showMessage(Util.getText(116), (byte)0);
						else
						{
							config().currentCar = screen1.carIndex;
							screen1.setPanelVisible("garage", false);
							GameManager.get().changeScreen((byte)12);
						}
					}
					else
					{
						screen1.exitState((byte)9);
					}
				}
				else if ((!screen1.pressed(1) && !screen1.touched(74, 275, 92, 45)) || (config().tutorialStep <= 17))
				{
					// This branch runs unless the upgrade input, key 1 or the bottom-centre area,
					// is used after tutorial step 17. Before then that input does nothing special,
					// and car browsing is also locked until step 15.
					if ((screen1.pressed(32832) || screen1.touched(190, 80, 50, 140)) && (config().tutorialStep >= 15))
					{
						screen1.selectedIndex += 1;
						// This wraps past the last car back to index 0, so the number of cars is
						// the length of carData.
						if (screen1.selectedIndex == config().carData.length)
							screen1.selectedIndex = 0;
						Scene garagePanel = screen1.panel("garage");
						screen1.carIndex = screen1.selectedIndex;
						screen1.carView.setCar(screen1.carIndex);
						if (config().carData[screen1.selectedIndex][0] == 0)
						{
							garagePanel.child("st2").setVisible(true);
							garagePanel.child("st4").setVisible(false);
							if (screen1.selectedIndex < 26)
								screen1.panel("garage").child("ta0")
										.setText(Util.getText(39 + screen1.selectedIndex) + "\\" + Util.format(71, GameManager.get().carStats[screen1.selectedIndex][2] * 10000));
							else
								screen1.panel("garage").child("ta0")
										.setText(Util.getText(39 + screen1.selectedIndex) + "\\" + Util.getText(118));
							screen1.setSoftKeyImage(60);
						}
						else
						{
							garagePanel.child("st2").setVisible(false);
							// The upgrade summary is shown only after tutorial step 17, in line
							// with the upgrade input being enabled.
							if (config().tutorialStep > 17)
							{
								garagePanel.child("st4").setVisible(true);
								garagePanel.child("st4").setColor(65535);
								garagePanel.child("st4").setText(Util.format(120, (config().getUpgradeLevel(screen1.selectedIndex))));
							}
							garagePanel.child("st4").setVisible(config().tutorialStep > 17);
							garagePanel.child("st4").setColor(65535);
							garagePanel.child("ta0").setText(Util.getText(39 + screen1.selectedIndex));
							screen1.setSoftKeyImage(62);
						}
					}
					else if ((screen1.pressed(16400) || screen1.touched(0, 80, 50, 140)) && (config().tutorialStep >= 15))
					{
						screen1.selectedIndex -= 1;
						// This wraps from index 0 to the last car.
						if (screen1.selectedIndex < 0)
							screen1.selectedIndex = (byte)(config().carData.length - 1);
						Scene garagePanel = screen1.panel("garage");
						screen1.carIndex = screen1.selectedIndex;
						screen1.carView.setCar(screen1.carIndex);
						if (config().carData[screen1.selectedIndex][0] == 0)
						{
							garagePanel.child("st2").setVisible(true);
							garagePanel.child("st4").setVisible(false);
							if (screen1.selectedIndex < 26)
								screen1.panel("garage").child("ta0")
										.setText(Util.getText(39 + screen1.selectedIndex) + "\\" + Util.format(71, GameManager.get().carStats[screen1.selectedIndex][2] * 10000));
							else
								screen1.panel("garage").child("ta0")
										.setText(Util.getText(39 + screen1.selectedIndex) + "\\" + Util.getText(118));
							screen1.setSoftKeyImage(60);
						}
						else
						{
							garagePanel.child("st2").setVisible(false);
							if (config().tutorialStep > 17)
							{
								garagePanel.child("st4").setVisible(true);
								garagePanel.child("st4").setColor(65535);
								garagePanel.child("st4").setText(Util.format(120, config().getUpgradeLevel(screen1.selectedIndex)));
							}
							garagePanel.child("ta0").setText(Util.getText(39 + screen1.selectedIndex));
							screen1.setSoftKeyImage(62);
						}
					}
					else if (screen1.pressed(262144) || screen1.touched(185, 275, 55, 45))
					{
						// Before tutorial step 17, backing out of the garage restarts the
						// tutorial: money is set to 0, the step to 0 and cars 5 and 6 are marked
						// not owned.
						if (config().tutorialStep >= 17)
						{
							screen1.exitState((byte)6);
						}
						else
						{
							config().money = 0;
							config().tutorialStep = 0;
							config().carData[5][0] = 0;
							config().carData[6][0] = 0;
							screen1.exitState((byte)2);
						}
					}
				}
				else if (config().carData[screen1.selectedIndex][0] == 1)
				{
					// The upgrade state always works on config().currentCar, so the browsed car is
					// made current first.
					config().currentCar = screen1.carIndex;
					screen1.exitState((byte)8);
				}
				else
				{
					screen1.showMessage(Util.getText(72), (byte)0);
				}
				break;
			case 8:
				screen1 = this;
				if (screen1.isMessageOpen())
				{
					if (screen1.pressed(196640) || screen1.touched(84, 138, 70, 30))
					{
						if (screen1.isQuestion())
						{
							screen1.closeMessage();
						}
						else
						{
							screen1.closeMessage();
							if (screen1.offerPurchase)
							{
								screen1.offerPurchase = false;
								if (GameManager.get().screenState == 1)
									screen1.exitState((byte)10);
							}
						}
					}
				}
				else if (screen1.panel("dialog").isVisible())
				{
					if (screen1.pressed(196640) || screen1.touched(0, 70, 240, 100) || screen1.touched(0, 265, 65, 55))
					{
						screen1.setPanelVisible("dialog", false);
						screen1.advanceTutorial();
					}
				}
				else if (screen1.pressed(196640) || screen1.touched(0, 290, 45, 30))
				{
					// The row's level is stored in carData column row plus 1, and 10 is the
					// maximum. For example, at level 3 the price is upgradePrices[row][3] times
					// 100, and at level 8 it is upgradePrices[row][8] times 1000.
					if (config().carData[config().currentCar][screen1.selectedIndex + 1] < 10)
					{
						int price;
						// Below level 7 the price unit is 100, above it 1000
						if ((price = config().carData[config().currentCar][screen1.selectedIndex + 1]) < 7)
							price = screen1.upgradePrices[screen1.selectedIndex][price] * 100;
						else
							price = screen1.upgradePrices[screen1.selectedIndex][price] * 1000;
						if (config().money < price)
						{
							screen1.showMessage(Util.getText(75), (byte)0);
							if (GameManager.get().screenState == 1)
								screen1.offerPurchase = true;
						}
						else
						{
							// The upgrade is only held in memory here; config().save() runs when
							// the player leaves by the back input.
							config().carData[config().currentCar][screen1.selectedIndex + 1]++;
							config().addMoney(-price);
							screen1.refreshUpgradeRow(screen1.selectedIndex);
							screen1.refreshUpgradeButton();
						}
					}
					else
						screen1.showMessage(Util.getText(70), (byte)0);
				}
				else if (screen1.pressed(262144) || screen1.touched(195, 290, 45, 30))
				{
					config().save();
					screen1.exitState((byte)7);
				}
				else if (screen1.pressed(4100))
				{
					if (screen1.selectedIndex > 0)
						screen1.selectedIndex--;
					screen1.selectItem("upgrade", screen1.selectedIndex);
					screen1.refreshUpgradeButton();
				}
				else if (screen1.pressed(8448))
				{
					// The upgrade rows are 0 to 2.
					if (screen1.selectedIndex < 2)
						screen1.selectedIndex++;
					screen1.selectItem("upgrade", screen1.selectedIndex);
					screen1.refreshUpgradeButton();
				}
				break;
			case 9:
			case 10:
			case 11:
				// States 9 to 11 have their panels opened by showPanel in enterState, and
				// handleDialog takes their input.
				handleDialog();
				break;
		}
		finishFrame();
		drawScenes(g, elapsedMs);
	}

	/**
	 * Cleanup for the state being left runs before enterState, which still sees the old state
	 * value.
	 */
	protected final void exitState(byte nextState)
	{
		switch (state)
		{
			case 1:
				coverImage = null;
				// The cover image is only needed in state 1, so it is dropped and a collection is
				// requested.
				System.gc();
				break;
			case 2:
				setBackgroundImage(6);
				setSprite(null);
				setPanelVisible("mainmenu", false);
				break;
			case 3:
				setPanelVisible("config", false);
				break;
			case 4:
			case 5:
				setPanelVisible("help", false);
				break;
			case 6:
				setPanelVisible("world", false);
				break;
			case 7:
				setPanelVisible("garage", false);
				break;
			case 8:
				setPanelVisible("upgrade", false);
				break;
			default:
				break;
		}
		enterState(nextState);
	}

	/**
	 * state is assigned only at the end, so while the cases below run, state still holds the
	 * previous state. The main-menu and upgrade setups depend on this.
	 */
	public final void enterState(byte nextState)
	{
		switch (nextState)
		{
			case 1:
				coverImage = Util.loadImage("/data/gfx/", "cover");
				break;
			case 2:
			{
				// This puts the menu highlight back on the item that opened the state being left:
				// settings at 1, help at 2 and the other help view at 3.
				switch (state)
				{
					case 3:
						selectedIndex = 1;
						break;
					case 4:
						selectedIndex = 2;
						break;
					case 5:
						selectedIndex = 3;
						break;
					default:
						selectedIndex = 0;
						break;
				}
				Scene menu = panel("mainmenu");
				((Menu)menu.child("gl0")).setOffset(155);
				// Each of the six menu items gets its two frames. Items 0 to 3 use 20+i and 30+i,
				// while items 4 and 5 take each other's frame numbers.
				for (int i = 0; i < 6; i++)
				{
					Scene menuItem = panel("mainmenu").child("gl0").childAt(0).child("st" + i).childAt(0);
					if (i == 4)
					{
						menuItem.child("st1").setFrame(0, 25);
						menuItem.child("st2").setFrame(0, 35);
					}
					else if (i == 5)
					{
						menuItem.child("st1").setFrame(0, 24);
						menuItem.child("st2").setFrame(0, 34);
					}
					else
					{
						menuItem.child("st1").setFrame(0, i + 20);
						menuItem.child("st2").setFrame(0, i + 30);
					}
				}
				setTitleImage(8);
				setSoftKeyImage(5);
				setBackgroundImage(-1);
				break;
			}
			case 3:
			{
				Scene configPanel = panel("config");
				configPanel.child("st2").setColor(65535);
				configPanel.child("st3").setColor(65535);
				configPanel.child("st4").setColor(65535);
				configPanel.child("st5").setColor(65535);
				// The two settings use different text bases, 79 and 78, added to their current
				// values.
				configPanel.child("st4").setText(Util.getText(79 + GameManager.get().configValues[0]));
				configPanel.child("st5").setText(Util.getText(78 + GameManager.get().configValues[1]));
				selectedIndex = 0;
				selectItem("config", selectedIndex);
				setPanelVisible("config", true);
				break;
			}
			case 4:
			{
				panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(false);
				selectedIndex = 0;
				Scene helpPanel = panel("help");
				helpPanel.child("st2").setVisible(false);
				helpPanel.child("st4").setVisible(true);
				helpPanel.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
				helpPanel.child("ta0").setColor(65535);
				helpPanel.child("st4").setColor(65535);
				helpPanel.child("ta0").setText(Util.getText(83));
				helpPanel.child("st4").setText("< " + (selectedIndex + 1) + "/2 >");
				setPanelVisible("help", true);
				break;
			}
			case 5:
			{
				panel("mainmenu").child("st0").childAt(0).child("st4").setVisible(false);
				selectedIndex = 0;
				Scene helpPanel = panel("help");
				helpPanel.child("st2").setVisible(false);
				helpPanel.child("st4").setVisible(false);
				helpPanel.child("ta0").setColor(65535);
				helpPanel.child("ta0").setText("极速天堂-亡命天涯\\发行商：示例发行\\开发商：示例工作室\\客服电话：000-00000000\\客服Email：support@studio.example");
				setPanelVisible("help", true);
				break;
			}
			case 6:
			{
				// Level select opens on the current level.
				selectedIndex = level;
				setTitleImage(9);
				setSoftKeyImage(5);
				refreshWorld();
				setPanelVisible("world", true);
				break;
			}
			case 7:
			{
				// The garage opens on the current car, so its owned or unowned layout is built
				// here the same way the browsing code builds it.
				selectedIndex = carIndex;
				Scene garagePanel = panel("garage");
				garagePanel.child("ta0").setColor(65535);
				if (config().carData[selectedIndex][0] == 0)
				{
					garagePanel.child("st2").setVisible(true);
					garagePanel.child("st4").setVisible(false);
					if (selectedIndex < 26)
						panel("garage").child("ta0")
								.setText(Util.getText(39 + selectedIndex) + "\\" + Util.format(71, GameManager.get().carStats[selectedIndex][2] * 10000));
					else
						panel("garage").child("ta0")
								.setText(Util.getText(39 + selectedIndex) + "\\" + Util.getText(118));
					setSoftKeyImage(60);
				}
				else
				{
					garagePanel.child("st2").setVisible(false);
					if (config().tutorialStep > 17)
					{
						garagePanel.child("st4").setVisible(true);
						garagePanel.child("st4").setColor(65535);
						garagePanel.child("st4").setText(Util.format(120, (config().getUpgradeLevel(selectedIndex))));
					}
					garagePanel.child("ta0").setText(Util.getText(39 + selectedIndex));
					setSoftKeyImage(62);
				}
				// The upgrade area of the garage appears from tutorial step 17.
				if (config().tutorialStep < 17)
					garagePanel.child("st3").setVisible(false);
				else
					garagePanel.child("st3").setVisible(true);
				setBackgroundImage(6);
				setTitleImage(10);
				setPanelVisible("garage", true);
				break;
			}
			case 8:
			{
				// openUpgrades resets the row to 0 only when it is entered from the garage, which
				// it tells from the still-unchanged state.
				openUpgrades();
				break;
			}
			case 9:
			{
				showPanel(0, 2, 1, 95, 0);
				break;
			}
			case 10:
			{
				showPanel(1, 2, 1, 96, 0);
				break;
			}
			case 11:
			{
				// billingMode chooses between two layouts for state 11's panel.
				if (BaseScreen.billingMode == 0)
					showPanel(2, 2, 2, 97, 26);
				else
					showPanel(2, 4, 1, 97, 26);
				break;
			}
		}
		state = nextState;
	}

	/**
	 * Shows a marker only for unlocked levels, highlights the selected one with frames for its
	 * difficulty, and fills in the name, difficulty and reward text. difficulties must cover every
	 * index up to unlockedLevel.
	 */
	private void refreshWorld()
	{
		Scene world = panel("world");
		for (int i = 0; i < 12; i++)
		{
			if (i <= config().unlockedLevel)
			{
				world.child("st" + (i + 2)).setVisible(true);
				if (selectedIndex == i)
				{
					world.child("st" + (i + 2)).childAt(0).child("st1").setVisible(true);
					world.child("st" + (i + 2)).childAt(0).child("st2").setVisible(true);
					// Each difficulty uses a pair of frames: difficulty 0 uses 43 and 44, and
					// difficulty 2 uses 47 and 48.
					world.child("st" + (i + 2)).childAt(0).child("st2").setFrame(0, 43 + (difficulties[i] << 1));
					world.child("st" + (i + 2)).childAt(0).child("st2").setFrame(1, 44 + (difficulties[i] << 1));
				}
				else
				{
					world.child("st" + (i + 2)).childAt(0).child("st1").setVisible(false);
					world.child("st" + (i + 2)).childAt(0).child("st2").setVisible(false);
				}
			}
			else
			{
				world.child("st" + (i + 2)).setVisible(false);
			}
		}
		// Indexed by the selected level's difficulty, 0 to 2.
		int[] levelNameColors =
		{ 65535, 255, 16711680 };
		world.child("st14").setColor(16766720);
		world.child("st14").setText(Util.getText(GameManager.get().levels[selectedIndex][13]));
		world.child("st15").setColor(levelNameColors[difficulties[selectedIndex]]);
		world.child("st15").setText(Util.getText(12 + difficulties[selectedIndex]));
		world.child("ta0").setColor(16777215);
		world.child("ta0").setAnchor(Consts.DEFAULT_ANCHOR);
		// The reward is levels[level][10 + difficulty] times 5000 for levels below the unlocked
		// one and times 10000 otherwise. For example, a value of 3 gives 15000 or 30000.
		if (selectedIndex < LevelConfig.instance().unlockedLevel)
			world.child("ta0").setText(
					Util.format(
							27,
							new String[]
							{ Util.getText(9 + difficulties[selectedIndex]), "" + (GameManager.get().levels[selectedIndex][10 + difficulties[selectedIndex]] * 5000) }));
		else
			world.child("ta0")
					.setText(
							Util.format(27, new String[]
							{ Util.getText(9 + difficulties[selectedIndex]), "" + (GameManager.get().levels[selectedIndex][10 + difficulties[selectedIndex]] * 10000) }));
		// This moves the selection highlight to match selectedIndex.
		selectItem("world", selectedIndex);
	}

	/**
	 * Sets up the upgrade panel for config().currentCar: it loads that car's price table, draws
	 * all three level bars and the price of the selected row.
	 */
	private void openUpgrades()
	{
		if (state == 7)
			selectedIndex = 0;
		// Prices are loaded each time, for the current car. The script tables are indexed by
		// carStats column 10 minus one, so a value of 0 there would give index -1. If the load
		// fails, upgradePrices keeps the previous car's prices, or stays null and
		// refreshUpgradeButton will throw.
		{
			int carId = GameManager.get().carStats[config().currentCar][10] - 1;
			ScriptLoader loader;
			if ((loader = ScriptLoader.get()).load("/data/script/plus", "3d"))
				upgradePrices = loader.getTables()[carId];
		}
		setTitleImage(11);
		setSoftKeyImage(61);
		selectItem("upgrade", selectedIndex);
		Scene upgradesPanel = panel("upgrade");
		// Row i uses label st(i+3), button bt(i) and the bar st(i+6).
		for (int i = 0; i < 3; i++)
		{
			upgradesPanel.child("st" + (i + 3)).setColor(16777215);
			upgradesPanel.child("bt" + i).setInterval(500);
			refreshUpgradeRow(i);
		}
		upgradesPanel.child("st1").setColor(65535);
		refreshUpgradeButton();
		upgradesPanel.child("st9").setColor(65535);
		upgradesPanel.child("st9").setText(Util.getText(39 + config().currentCar));
		setPanelVisible("upgrade", true);
	}

	/**
	 * Uses the same price rule as the purchase in the upgrade state. Levels 0 to 9 read
	 * upgradePrices[row][level], so each row needs ten entries.
	 */
	private void refreshUpgradeButton()
	{
		Scene upgradesPanel = panel("upgrade");
		byte upgradeLevel;
		// The upgrade level is stored in carData column row plus 1 for the current car.
		if ((upgradeLevel = config().carData[config().currentCar][selectedIndex + 1]) < 7)
		{
			int cost = upgradePrices[selectedIndex][upgradeLevel] * 100;
			upgradesPanel.child("st1").setText(Util.format(69, cost));
		}
		else if (upgradeLevel < 10)
		{
			int cost = upgradePrices[selectedIndex][upgradeLevel] * 1000;
			upgradesPanel.child("st1").setText(Util.format(69, cost));
		}
		else
		{
			upgradesPanel.child("st1").setText(Util.getText(70));
		}
	}

	/**
	 * Draws ten bar segments for one row. For example, a value of 4 gives frame 15 for segments 0
	 * to 3 and frame 14 for segments 4 to 9.
	 */
	private void refreshUpgradeRow(int row)
	{
		Scene segments = panel("upgrade").child("st" + (row + 6)).childAt(0);
		byte value = config().carData[config().currentCar][row + 1];
		for (int i = 0; i < 10; i++)
		{
			if (i < value)
				segments.child("st" + i).setFrame(0, 15);
			else
				segments.child("st" + i).setFrame(0, 14);
		}
	}

	/**
	 * Moves the tutorial forward by one step and lets that step open its dialog on the next frame.
	 */
	private void advanceTutorial()
	{
		config().tutorialStep++;
		tutorialDialogShown = false;
	}
}
