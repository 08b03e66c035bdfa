package unnamed;

/**
 * Takes the keys held down in a frame (the key bits of BaseScreen), handed on by the screen each
 * frame while it is registered with setCallback.
 */
public interface Callback
{
	/**
	 * keys also include keys pressed this frame, even if already let go.
	 */
	public void keysHeld(int keys);
}
