package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.Util;
import unnamed.Vec3;
import unnamed.VecMath;

/**
 * A car on the track, driven by the AI at its cruise speed. It sits at a fraction along the road
 * from its node to the next, offset across the road; one node a second is 86 km/h. distance counts
 * the nodes passed, nitro is the store of nitro (0..NITRO_FULL): filled while driving, spent in mode 7.
 */
public class Rival
{
	/**
	 * Spent at SPEND 20 per ms, a full store lasts 9000 ms. The AI boosts from two thirds full,
	 * which is 120000.
	 */
	static final int NITRO_FULL = 180000;
	private static final float LANE = 3.0F;
	private static final float FILL = 0.015F;
	private static final int SPEND = 20;
	private static final float SLOW = 0.1F;
	private static final int[] COLORS = { 0xE03030, 0x3060E0, 0x30C060, 0xE0E0E0, 0xA040C0, 0xFF8020 };

	public Vec3 pos = new Vec3();
	public Vec3 forward = Vec3.AXIS_Z.copy();
	public int distance;
	public int nitro;
	public int finishTime;
	/**
	 * This class keeps it at least 1.
	 */
	public int avgSpeed = 1;

	protected int row;
	protected byte mode = 1;
	protected int color;
	/** km/h, and km/h gained per ms. */
	protected float speed, cruise, accel = 0.05F;
	/** Per cent of speed added while boosting. */
	protected int boost;
	/** The wanted offset right of the centre line (m) and how fast the car moves across (m/s). */
	protected float lane, steer = 6.0F;

	private Track track;
	private TrackNode node;
	private float along;
	private float lateral;
	private int drivenMs;
	private float drivenNodes;
	private final Vec3 nose = new Vec3();

	public void setCarAndSpeed(int carRow, int speed)
	{
		short[] stats = GameManager.get().carStats[carRow];
		row = carRow;
		cruise = speed;
		avgSpeed = speed > 0 ? speed : 1;
		accel = stats[1] / 1000.0F;
		boost = stats[4];
		steer = stats[3];
		// Colours repeat every 6 rows.
		color = COLORS[carRow % COLORS.length];
	}

	public void setTrack(Track track)
	{
		this.track = track;
	}

	public void setNode(TrackNode node, int lane)
	{
		this.node = node;
		along = 0.0F;
		distance = node.index;
		// Lane 0 starts 3 m left of the centre line. Any other lane starts 3 m right.
		this.lane = lane == 0 ? -LANE : LANE;
		lateral = this.lane;
		putOnRoad();
	}

	public void think()
	{
		if (Util.random(80) == 0)
		{
			lane = -lane;
		}
		if (mode == 1 && nitro >= NITRO_FULL * 2 / 3)
		{
			mode = 7;
		}
	}

	/** Sets the model's transform from pos and forward. */
	public void update()
	{
		nose.set(pos.x + forward.x * 2.0F, pos.y + 0.6F, pos.z + forward.z * 2.0F);
	}

	/**
	 * Drives on for dt ms. The offset across the road is taken from pos, so a car put off the road
	 * by hand steers back onto it.
	 */
	public void advance(int dt)
	{
		if (track == null || node == null)
		{
			return;
		}
		// The offset is pos projected on the road's right vector (heading x up). That is why a car
		// moved off the road by hand steers back.
		lateral = VecMath.subtract(pos, centre()).dot(VecMath.cross(heading(), Vec3.AXIS_Y));
		float step = steer * dt / 1000.0F;
		float turn = lane - lateral;
		// The offset changes by at most steer * dt / 1000 per step. Example: 6 m/s over 50 ms is
		// 0.3 m.
		lateral += turn > step ? step : turn < -step ? -step : turn;

		// Mode 7 with an empty store drives at plain cruise and refills.
		boolean boosting = mode == 7 && nitro > 0;
		float want = wanted(boosting);
		if (want > speed)
		{
			// Acceleration doubles while boosting.
			speed = Math.min(want, speed + (boosting ? 2 : 1) * accel * dt);
		}
		else
		{
			speed = Math.max(want, speed - slowRate() * dt);
		}
		if (boosting)
		{
			nitro -= SPEND * dt;
			if (nitro <= 0)
			{
				nitro = 0;
				mode = 1;
			}
		}
		else
		{
			// The fill is truncated to an int each step. Example: at 1 km/h over 50 ms, 0.75
			// becomes 0, so a crawling car gains nothing.
			nitro = Math.min(NITRO_FULL, nitro + (int)(FILL * speed * dt));
		}

		// A node a second at 86 km/h, which is 23.9 m/s, about NODE. Example: 172 km/h for 500 ms
		// covers 1 node.
		float nodes = speed * dt / 86000.0F;
		along += nodes;
		// Several nodes can pass in one long frame. distance keeps counting across laps and is
		// never wrapped to the lap length.
		while (along >= 1.0F)
		{
			along -= 1.0F;
			node = node.next;
			distance++;
		}
		drivenMs += dt;
		drivenNodes += nodes;
		if (drivenMs > 0)
		{
			avgSpeed = Math.max(1, (int)(drivenNodes * 86000.0F / drivenMs));
		}
		putOnRoad();
	}

	protected float wanted(boolean boosting)
	{
		return boosting ? cruise * (100 + boost) / 100.0F : cruise;
	}

	/** km/h lost per ms when slower than wanted. */
	protected float slowRate()
	{
		return SLOW;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	public void reset()
	{
		// The nitro store is kept; only the boost ends.
		speed = 0.0F;
		if (mode == 7)
		{
			mode = 1;
		}
	}

	public short progress()
	{
		// The short cast wraps past 32767.
		return (short)distance;
	}

	public TrackNode currentNode()
	{
		return node;
	}

	public String carName()
	{
		return Util.getText(39 + row);
	}

	public void paint(Graphics3D g3d)
	{
		g3d.marker(pos.x, pos.y + 0.8F, pos.z, 1.8F, color);
		g3d.marker(nose.x, nose.y, nose.z, 0.8F, 0xFFFFFF);
	}

	public void release()
	{
		track = null;
		node = null;
	}

	private Vec3 centre()
	{
		Vec3 a = node.position();
		Vec3 b = node.next.position();
		return new Vec3(a.x + (b.x - a.x) * along, 0.0F, a.z + (b.z - a.z) * along);
	}

	private Vec3 heading()
	{
		Vec3 a = node.direction();
		Vec3 b = node.next.direction();
		// The blended heading is shorter than 1 where the road turns, hence the normalise.
		Vec3 h = new Vec3(a.x + (b.x - a.x) * along, 0.0F, a.z + (b.z - a.z) * along);
		h.normalize();
		return h;
	}

	private void putOnRoad()
	{
		// forward is replaced, not set, so a reference taken earlier keeps the old heading.
		forward = heading();
		Vec3 right = VecMath.cross(forward, Vec3.AXIS_Y);
		Vec3 c = centre();
		pos.set(c.x + right.x * lateral, 0.0F, c.z + right.z * lateral);
		update();
	}
}
