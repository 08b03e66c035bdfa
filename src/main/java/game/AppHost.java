package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the GameManager canvas and ends the game.
 */
public final class AppHost extends MIDlet
{
	private static AppHost instance;

	public AppHost()
	{
		// get() returns null until the host has constructed the MIDlet.
		instance = this;
	}

	public static AppHost get()
	{
		return instance;
	}

	protected void startApp()
	{
		GameManager manager = GameManager.get();
		manager.start();
		Display.getDisplay(this).setCurrent(manager);
	}

	protected void pauseApp()
	{
	}

	/** Saves the game and stops the frame loop; the host calls it when the MIDlet is closed. */
	protected void destroyApp(boolean unconditional)
	{
		LevelConfig.instance().save();
		GameManager.get().stop();
	}

	/** Saves the game and ends the MIDlet. */
	public void exit()
	{
		// notifyDestroyed does not make the host call destroyApp, so the save and the loop stop
		// happen here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
