package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * A gate of several parts that can be hidden one by one. Gates stand across the road at the
 * track head, which game.Track keeps at (650, 0, 100) with the road heading along +x, so the parts
 * are spread along z there.
 */
public class Sprite extends Node
{
	private static final float HEAD_X = 650.0F;
	private static final float HEAD_Z = 100.0F;
	private static final float SPAN = 14.0F;
	private static final float HEIGHT = 5.0F;

	private short[] partIds;
	private boolean[] visible;

	public Sprite(String name, short[] partIds)
	{
		super(name);
		this.partIds = partIds;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void load()
	{
		// Must run before reset or setPartVisible; every part starts hidden until reset.
		visible = new boolean[partIds.length];
	}

	public void reset()
	{
		for (int i = 0; i < visible.length; i++)
		{
			visible[i] = true;
		}
	}

	public void setPartVisible(int part, boolean show)
	{
		visible[part] = show;
	}

	public void paint(Graphics3D g3d)
	{
		if (visible == null)
		{
			return;
		}
		int n = visible.length;
		for (int i = 0; i < n; i++)
		{
			if (visible[i])
			{
				// Parts are spread over SPAN centred on HEAD_Z: 3 parts sit at z 93, 100, 107. A
				// single part sits at HEAD_Z, avoiding division by n - 1 = 0.
				float z = n == 1 ? HEAD_Z : HEAD_Z - SPAN / 2 + SPAN * i / (n - 1);
				g3d.marker(HEAD_X, HEIGHT, z, 1.5F, 0xFFCC00);
			}
		}
	}

	public void release()
	{
		// paint draws nothing until load runs again.
		visible = null;
	}
}
