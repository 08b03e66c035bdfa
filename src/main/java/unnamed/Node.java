package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * A node of the 3D scene (camera, sprite, model), painted by the screen it is registered with.
 */
public abstract class Node
{
	protected String name;

	protected Node(String name)
	{
		this.name = name;
	}

	/**
	 * Draws nothing by default; subclasses override paint and release.
	 */
	public void paint(Graphics3D g3d)
	{
	}

	public void release()
	{
	}
}
