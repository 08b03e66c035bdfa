package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * The garage scene around the car showcase. Its meshes are art that is not part of the code, so
 * it stands as a ring of floor lights turning about the origin as it animates.
 */
public class Model3D extends Node
{
	private static final float RADIUS = 6.0F;
	private static final float TURN = 0.05F;

	private short[] meshIds;
	private float phase;
	private boolean ready;

	public Model3D(String name, short[] meshIds)
	{
		super(name);
		this.meshIds = meshIds;
	}

	public void load(String file)
	{
		name = file;
	}

	public void prepare()
	{
		phase = 0.0F;
	}

	public void commit()
	{
		// paint draws only after commit with non-null mesh ids; release turns it off again.
		ready = meshIds != null;
	}

	/** Steps the animation; step is in tenths of a second. */
	public void animate(float step)
	{
		phase += step;
	}

	public void paint(Graphics3D g3d)
	{
		if (!ready)
		{
			return;
		}
		// Eight lights per mesh id, evenly spaced round the ring; an empty array gives none.
		int lights = 8 * meshIds.length;
		for (int i = 0; i < lights; i++)
		{
			// phase 20 (two seconds) turns the ring by 20 * 0.05 = 1 radian.
			double a = phase * TURN + 2.0 * Math.PI * i / lights;
			g3d.marker((float)(RADIUS * Math.cos(a)), 0.0F, (float)(RADIUS * Math.sin(a)), 0.4F, 0x4080FF);
		}
	}

	public void release()
	{
		ready = false;
	}
}
