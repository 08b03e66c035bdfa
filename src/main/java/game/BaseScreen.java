package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import billing.SmsBilling;
import unnamed.Callback;
import unnamed.ImageBank;
import unnamed.Menu;
import unnamed.Node;
import unnamed.Scene;
import unnamed.Sprite;
import unnamed.Util;

/**
 * Base of the two screens: their fields, the panels of /data/ui/panels.txt, the frame's input,
 * the message box, the purchase panel and the registered 3D nodes.
 * Key bits: 1<<0..1<<9 keys 0-9, 1<<10 '*', 1<<11 '#', 1<<12 UP, 1<<13 DOWN, 1<<14 LEFT,
 * 1<<15 RIGHT, 1<<16 FIRE, 1<<17 left soft key, 1<<18 right soft key.
 */
public abstract class BaseScreen
{
	/**
	 * UP, LEFT and keys 2 and 4 move the root menu back one item. The next mask, DOWN, RIGHT and
	 * keys 6 and 8, moves it on one.
	 */
	private static final int KEYS_BACK = (1 << 12) | (1 << 14) | (1 << 2) | (1 << 4);
	private static final int KEYS_FORWARD = (1 << 13) | (1 << 15) | (1 << 6) | (1 << 8);
	private static final int MONEY_PACK = 500000;

	// GameScreen's fields
	protected byte level;
	/**
	 * GameManager.changeScreen reads these through a BaseScreen reference, so they are declared
	 * here for both screens.
	 */
	protected byte kind;
	protected byte mode;
	protected byte stage;
	protected byte selectedIndex;
	protected int elapsed;
	protected int scrollX;
	protected int scrollY;
	protected short screenWidth;
	protected short screenHeight;
	protected boolean offerPurchase;
	// RaceScreen's fields
	protected byte levelIndex;
	protected byte resultType;
	protected byte stageId;
	protected byte raceType;
	protected int menuIndex;
	protected int stateTime;
	protected int frameTime;
	protected int inputMode;

	protected byte state;
	protected Graphics3D renderer;
	protected Camera3D activeCamera;
	public static int billingMode;

	private Vector panels = new Vector();
	private final Vector nodes = new Vector();
	private Menu root;
	private Callback callback;
	private Sprite sprite;
	private int backgroundId = -1;
	private int titleId = -1;
	private int softKeyId = -1;
	/**
	 * keysDown collects presses from the event thread until beginFrame. keysHeld follows press and
	 * release. frameKeys is the frame's latched copy. A tap x of -1 means no tap.
	 */
	private int keysDown;
	private int keysHeld;
	private int frameKeys;
	private int tapX = -1;
	private int tapY;
	private int frameTapX = -1;
	private int frameTapY;
	private boolean messageOpen;
	private byte messageType;
	private int purchaseItem;
	private int purchasePrice;
	private int purchaseCount;
	private int purchaseExtra;
	private byte purchaseReturnState;

	public abstract boolean startGame(byte[] args);

	public abstract void updateAndPaint(int elapsedMs, Graphics g);

	protected abstract void exitState(byte nextState);

	/** Releases the registered 3D nodes and drops the panels. */
	public void dispose()
	{
		for (int i = 0; i < nodes.size(); i++)
			((Node)nodes.elementAt(i)).release();
		nodes.removeAllElements();
		panels.removeAllElements();
		root = null;
		callback = null;
	}

	protected LevelConfig config()
	{
		return LevelConfig.instance();
	}

	/** Loads the panels afresh, all as the layout gives them. */
	protected void clearScenes()
	{
		panels = Scene.load("/data/ui/panels.txt");
		messageOpen = false;
		root = null;
		backgroundId = -1;
		titleId = -1;
		softKeyId = -1;
	}

	/** Drops what was pressed while the screen was loading. */
	protected synchronized void finishLoading()
	{
		// keysHeld is kept, so a key still held down after loading still counts as held.
		keysDown = 0;
		tapX = -1;
	}

	// Input, from GameManager's event thread

	synchronized void keyDown(int bits)
	{
		// The down bit stays set until the next beginFrame, so a key pressed and released within
		// one frame is still seen.
		keysDown |= bits;
		keysHeld |= bits;
	}

	synchronized void keyUp(int bits)
	{
		keysHeld &= ~bits;
	}

	synchronized void tap(int x, int y)
	{
		// Only the last tap before a frame is kept.
		tapX = x;
		tapY = y;
	}

	/**
	 * Latches this frame's input; the right soft key closes a notice; moves the root menu and hands
	 * the held keys to the callback.
	 */
	protected void beginFrame()
	{
		int held;
		// The read and clear happen under the lock, so a key event cannot land between them and be
		// lost.
		synchronized (this)
		{
			frameKeys = keysDown;
			keysDown = 0;
			frameTapX = tapX;
			frameTapY = tapY;
			tapX = -1;
			// This frame's presses are ORed in, so a key pressed and released between frames
			// counts as held for one frame.
			held = keysHeld | frameKeys;
		}
		// Only a notice closes on the right soft key. A question is left to the screen.
		if (messageOpen && messageType == 0 && pressed(1 << 18))
		{
			offerPurchase = false;
			closeMessage();
		}
		// The menu moves only while it and every parent above it are visible.
		if (root != null && isShown(root))
		{
			// If a back key and a forward key both went down in one frame, back wins.
			if (pressed(KEYS_BACK))
				root.select(root.getSelected() - 1);
			else if (pressed(KEYS_FORWARD))
				root.select(root.getSelected() + 1);
			// Mirrored here so a later setRoot reselects the same item.
			selectedIndex = (byte)root.getSelected();
		}
		if (callback != null)
			callback.keysHeld(held);
	}

	private static boolean isShown(Scene scene)
	{
		for (; scene != null; scene = scene.parent)
			if (!scene.isVisible())
				return false;
		return true;
	}

	protected void finishFrame()
	{
		// After this, pressed() and touched() are false until the next beginFrame. closeMessage
		// relies on that, so the key that closed the box does not also act on the screen behind
		// it.
		frameKeys = 0;
		frameTapX = -1;
	}

	/** A key of the mask went down this frame. */
	protected boolean pressed(int mask)
	{
		return (frameKeys & mask) != 0;
	}

	/** A tap this frame inside the rectangle. */
	protected boolean touched(int x, int y, int width, int height)
	{
		// Example: a tap at (100, 150) is inside (84, 138, 70, 30), since 84 <= 100 < 154 and 138
		// <= 150 < 168. With no tap, x is -1, which fails any rectangle with x >= 0.
		return frameTapX >= x && frameTapX < x + width && frameTapY >= y && frameTapY < y + height;
	}

	/** Sets the menu that the navigation keys move, at the screen's selectedIndex. */
	protected void setRoot(Scene menu)
	{
		// The scene must be a Menu, or the cast throws.
		root = (Menu)menu;
		root.select(selectedIndex);
	}

	protected void clearRoot()
	{
		root = null;
	}

	protected void setCallback(Callback value)
	{
		callback = value;
	}

	// The message box

	/** Opens the message box: type 0 a notice, 1 a yes/no question. */
	protected void showMessage(String text, byte type)
	{
		Scene box = panel("msgbox");
		box.child("ta0").setText(text);
		box.child("st0").setVisible(type == 0);
		box.child("st1").setVisible(type == 1);
		box.child("st2").setVisible(type == 1);
		box.setVisible(true);
		messageOpen = true;
		messageType = type;
		// The navigation keys stop moving the menu behind the box. closeMessage does not restore
		// it, so the screen must call setRoot again.
		root = null;
	}

	/** A message box is open. */
	protected boolean isMessageOpen()
	{
		return messageOpen;
	}

	/** The open message box is a question. */
	protected boolean isQuestion()
	{
		return messageType == 1;
	}

	/** Closes the message box and drops this frame's input. */
	protected void closeMessage()
	{
		messageOpen = false;
		panel("msgbox").setVisible(false);
		finishFrame();
	}

	// Panels

	protected Scene panel(String name)
	{
		// The first panel with the name wins. An unknown name gives null, and setPanelVisible,
		// selectItem and showMessage then throw NullPointerException.
		for (int i = 0; i < panels.size(); i++)
		{
			Scene scene = (Scene)panels.elementAt(i);
			if (scene.name.equals(name))
				return scene;
		}
		return null;
	}

	protected void setPanelVisible(String name, boolean visible)
	{
		panel(name).setVisible(visible);
	}

	/** Highlights item index of the panel: of its bt0, bt1... only that one shows. */
	protected void selectItem(String name, int index)
	{
		Scene scene = panel(name);
		// The children must be numbered bt0, bt1... without gaps, because the first missing one
		// ends the loop. An index past the last one hides them all.
		for (int i = 0; scene.child("bt" + i) != null; i++)
			scene.child("bt" + i).setVisible(i == index);
	}

	/** The background image id, -1 none. */
	protected void setBackgroundImage(int id)
	{
		backgroundId = id;
	}

	/** The title image id. */
	protected void setTitleImage(int id)
	{
		titleId = id;
	}

	/** The soft-key bar image id. */
	protected void setSoftKeyImage(int id)
	{
		softKeyId = id;
	}

	/** Draws the background, the visible panels in layout order, title, soft keys and message box. */
	protected void drawScenes(Graphics g, int elapsedMs)
	{
		ImageBank bank = ImageBank.instance();
		// Paint order is background, panels, title, soft-key bar. The msgbox is skipped in the
		// loop and painted last, so it covers everything else.
		Util.drawImage(g, bank.image(backgroundId), 0, 0);
		for (int i = 0; i < panels.size(); i++)
		{
			Scene scene = (Scene)panels.elementAt(i);
			if (!scene.name.equals("msgbox"))
				scene.paint(g, 0, 0);
		}
		Util.drawImage(g, bank.image(titleId), 0, 0);
		Image bar = bank.image(softKeyId);
		if (bar != null)
			Util.drawImage(g, bar, 0, Util.screenHeight - bar.getHeight());
		panel("msgbox").paint(g, 0, 0);
	}

	protected void drawBackground(Graphics g)
	{
		Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0, 0);
	}

	// 3D

	protected void addNode(Node node)
	{
		nodes.addElement(node);
	}

	protected void removeNode(Node node)
	{
		nodes.removeElement(node);
	}

	/** Makes the camera the active one. */
	protected void setActiveCamera(Camera3D camera)
	{
		activeCamera = camera;
	}

	protected void setSprite(Sprite value)
	{
		sprite = value;
	}

	/** Binds the renderer to the screen. */
	protected void preRender(Graphics g)
	{
		// Call order each frame: preRender, then updateCamera (activeCamera must be set), then
		// postRender3D. postRender3D releases the target bound here.
		renderer = Graphics3D.getInstance();
		renderer.bindTarget(g);
	}

	/** Hands the active camera's view to the renderer. */
	protected void updateCamera()
	{
		activeCamera.apply(renderer);
	}

	/** Paints the registered nodes and releases the renderer. */
	protected void postRender3D()
	{
		// Nodes paint in registration order, and the sprite paints after them.
		for (int i = 0; i < nodes.size(); i++)
			((Node)nodes.elementAt(i)).paint(renderer);
		if (sprite != null)
			sprite.paint(renderer);
		renderer.releaseTarget();
	}

	// Purchases

	/**
	 * Opens the purchase panel for item 0 (full game), 1 (money pack), 2 (car extra) or 3 (nitro
	 * refill), price yuan in count messages. It runs inside the state change, so state is still
	 * the state to return to.
	 */
	protected void showPanel(int item, int price, int count, int textId, int extra)
	{
		purchaseItem = item;
		purchasePrice = price;
		purchaseCount = count;
		purchaseExtra = extra;
		purchaseReturnState = state;
		panel("buy").child("ta0").setText(Util.format(textId, new String[] { "" + price, "" + count }));
		setPanelVisible("buy", true);
	}

	/** Runs the purchase panel: confirm asks the billing; back, or closing its answer, returns. */
	protected void handleDialog()
	{
		if (isMessageOpen())
		{
			// 196640 is the left soft key, FIRE and key 5. Here they close the payment answer.
			if (pressed(196640) || touched(84, 138, 70, 30))
				closeMessage();
		}
		else if (!panel("buy").isVisible())
			exitState(purchaseReturnState);
		else if (pressed(196640) || touched(0, 265, 65, 55))
		{
			// The result is shown as a notice, so the right soft key closes it as well.
			boolean paid = SmsBilling.pay(purchaseItem, purchasePrice, purchaseCount);
			if (paid)
				grantPurchase();
			setPanelVisible("buy", false);
			showMessage(Util.getText(paid ? 100 : 99), (byte)0);
		}
		else if (pressed(262144) || touched(175, 265, 65, 55))
		{
			setPanelVisible("buy", false);
			exitState(purchaseReturnState);
		}
	}

	private void grantPurchase()
	{
		switch (purchaseItem)
		{
			case 0:
				// 1 marks the full game as bought. It is saved with the game below.
				GameManager.get().screenState = 1;
				break;
			case 1:
				config().addMoney(MONEY_PACK);
				break;
			case 2:
				config().carData[purchaseExtra][0] = 1;
				break;
			case 3:
				((RaceScreen)this).player.nitro = Rival.NITRO_FULL;
				break;
		}
		// Every grant is saved at once.
		config().save();
	}
}
