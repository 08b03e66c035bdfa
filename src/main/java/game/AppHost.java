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

	protected void destroyApp(boolean unconditional)
	{
		GameManager.get().stop();
	}

	/** Saves the game and ends the MIDlet. */
	public void exit()
	{
		LevelConfig.instance().save();
		destroyApp(true);
		notifyDestroyed();
	}
}
