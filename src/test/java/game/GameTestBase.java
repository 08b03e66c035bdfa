package game;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Boots game.AppHost once in MicroEmulator's headless host and drives it by keys and taps.
 */
public abstract class GameTestBase
{
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static synchronized GameManager boot()
	{
		// Starts the emulator only once per JVM; later tests reuse the running game.
		if (AppHost.get() == null)
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "game.AppHost" });
		// Up to five seconds for the first screen to leave state 0.
		waitFor(new Check() { boolean ok() { return GameManager.get().screen != null && GameManager.get().screen.state != 0; } }, 5000);
		return GameManager.get();
	}

	static abstract class Check
	{
		abstract boolean ok();
	}

	/**
	 * Polls once per frame and throws AssertionError when ms runs out.
	 */
	static void waitFor(Check check, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			frames(1);
		}
	}

	static void frames(int n)
	{
		try
		{
			// A frame is taken as 60 ms of wall time.
			Thread.sleep(60L * n);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static BaseScreen screen()
	{
		return GameManager.get().screen;
	}

	/** Waits for the given screen class in the given state (-1 any). */
	static BaseScreen await(final Class type, final int state)
	{
		// Two minutes, so slow screen loads do not fail the test.
		waitFor(new Check() { boolean ok() { return type.isInstance(screen()) && (state < 0 || screen().state == state); } }, 120000);
		return screen();
	}

	static void press(int keyCode)
	{
		// Keeps the key down for two frames and waits two more after release before the next step.
		GameManager.get().keyPressed(keyCode);
		frames(2);
		GameManager.get().keyReleased(keyCode);
		frames(2);
	}

	/** Presses the key of a game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	static void move(int action)
	{
		// Uses the canvas's own key mapping, so the test follows the device layout.
		press(GameManager.get().getKeyCode(action));
	}

	static void fire()
	{
		press(Canvas.KEY_NUM5);
	}

	static void tap(int x, int y)
	{
		GameManager.get().pointerPressed(x, y);
		frames(3);
	}
}
