package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.DataFile;
import unnamed.Util;

/**
 * The full-screen canvas and its frame loop (about 50 ms a frame). It holds the level and car
 * tables, the two settings and the full-game flag, runs the current screen each frame, switches
 * between GameScreen (state 9) and RaceScreen (state 10) when a screen asks for a race (12) or for
 * the world map after one (11), and hands key and pointer events to the screen.
 */
public final class GameManager extends GameCanvas implements Runnable
{
	private static GameManager instance;
	public short[][] levels;
	public short[][] carStats;
	/** Two on/off settings, saved with the game. */
	public byte[] configValues = new byte[2];
	/** 0 until the full game is bought, then 1. */
	public byte screenState;
	public boolean needsReload;
	public String label;
	private byte state;
	private byte[] launchArgs;
	BaseScreen screen;
	private Thread thread;

	private GameManager()
	{
		// false keeps keyPressed and keyReleased delivered, which the screen's input relies on.
		super(false);
		setFullScreenMode(true);
		DataFile file = DataFile.instance();
		// If a file is missing, its table stays null and later lookups into it throw.
		if (file.open("/data/script/level", "2d"))
			levels = file.readTable();
		if (file.open("/data/script/car", "2d"))
			carStats = file.readTable();
		file.close();
	}

	public static GameManager get()
	{
		if (instance == null)
			instance = new GameManager();
		return instance;
	}

	public void start()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
	{
		// The loop checks thread identity, so it ends after its current frame. A start() after
		// this runs a fresh thread while the old one ends.
		thread = null;
	}

	public void run()
	{
		Graphics g = getGraphics();
		// The first screen is built on the loop thread, not in startApp.
		state = 9;
		screen = new GameScreen();
		screen.startGame(null);
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			try
			{
				switchScreen();
				// Elapsed time runs from the previous frame's start and includes the sleep. It is
				// about 0 on the first frame.
				screen.updateAndPaint((int)(now - last), g);
			}
			catch (Exception e)
			{
				// A failing frame is logged and the loop goes on. flushGraphics still runs.
				Util.logError(e, "frame");
			}
			flushGraphics();
			last = now;
			try
			{
				// Frames start about 50 ms apart. Example: a 30 ms frame sleeps 20 ms, and a frame
				// over 50 ms still sleeps 1 ms.
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** Starts the screen that changeScreen asked for, at the start of a frame. */
	private void switchScreen()
	{
		BaseScreen next;
		// 11 and 12 are requests. 9 and 10 mean the current screen is settled, so nothing happens.
		if (state == 12)
			next = new RaceScreen();
		else if (state == 11)
			next = new GameScreen();
		else
			return;
		// The old screen releases its nodes before the new one starts.
		screen.dispose();
		if (needsReload)
		{
			needsReload = false;
			System.gc();
		}
		// Setting the settled state makes the switch happen once.
		state = (byte)(next instanceof RaceScreen ? 10 : 9);
		screen = next;
		screen.startGame(launchArgs);
	}

	/**
	 * 12 asks for a race: the GameScreen's mode, stage and level, or the RaceScreen's own stageId,
	 * raceType and levelIndex for a restart. 11 asks for the world map after a race, with its
	 * result. The state changes now, the screens at the start of the next frame.
	 */
	public void changeScreen(byte next)
	{
		// The args are taken now, from the screen that asked, because the screen is replaced only
		// at the next frame. Any other value keeps the previous args.
		if (next == 12 && screen instanceof GameScreen)
			launchArgs = new byte[] { screen.mode, screen.stage, screen.level };
		else if (next == 12)
			launchArgs = new byte[] { screen.stageId, screen.raceType, screen.levelIndex };
		else if (next == 11)
			launchArgs = new byte[] { screen.stageId, screen.raceType, screen.levelIndex, screen.resultType };
		state = next;
	}

	public byte currentState()
	{
		return state;
	}

	/** The background music's label; the game plays no music. */
	public void setLabel(String value)
	{
		label = value;
	}

	public void cycleFirstSetting()
	{
		// XOR with 1 flips 0 and 1. The change is saved at once.
		configValues[0] ^= 1;
		LevelConfig.instance().save();
	}

	public void cycleSecondSetting()
	{
		configValues[1] ^= 1;
		LevelConfig.instance().save();
	}

	/** Saves, then ends the MIDlet. */
	public void quit()
	{
		AppHost.get().exit();
	}

	protected void keyPressed(int keyCode)
	{
		screen.keyDown(keyBits(keyCode));
	}

	protected void keyReleased(int keyCode)
	{
		screen.keyUp(keyBits(keyCode));
	}

	protected void pointerPressed(int x, int y)
	{
		screen.tap(x, y);
	}

	/** The key bit of a key: 0-9, '*', '#', UP, DOWN, LEFT, RIGHT, FIRE, left and right soft key. */
	private int keyBits(int keyCode)
	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return 1 << (keyCode - Canvas.KEY_NUM0);
		if (keyCode == Canvas.KEY_STAR)
			return 1 << 10;
		if (keyCode == Canvas.KEY_POUND)
			return 1 << 11;
		if (keyCode == -6)
			return 1 << 17;
		if (keyCode == -7)
			return 1 << 18;
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					return 1 << 12;
				case DOWN:
					return 1 << 13;
				case LEFT:
					return 1 << 14;
				case RIGHT:
					return 1 << 15;
				case FIRE:
					return 1 << 16;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		return 0;
	}
}
