package game;

import unnamed.Vec3;
import unnamed.VecMath;

/**
 * A point on the centre line of the road, linked to its neighbours in driving order.
 */
public class TrackNode
{
	public TrackNode next;
	public TrackNode prev;
	final int index;
	private final Vec3 pos;
	private Vec3 dir;

	TrackNode(int index, Vec3 pos)
	{
		this.index = index;
		this.pos = pos;
	}

	public Vec3 position()
	{
		return pos;
	}

	/** The unit heading of the road here, along the chord from prev to next. */
	public Vec3 direction()
	{
		// Cached on first use. pos is final, so the cache holds, but the call needs the loop
		// closed first.
		if (dir == null)
		{
			dir = VecMath.subtract(next.pos, prev.pos);
			dir.normalize();
		}
		return dir;
	}
}
