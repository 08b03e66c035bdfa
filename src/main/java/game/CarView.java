package game;

import unnamed.Callback;

/**
 * The player's car, driven by the keys or by the autopilot; also the turning garage showcase in
 * mode 2. car.2d columns used: [0] top km/h, [1] acceleration km/h/s, [3] steering m/s, [4] nitro %,
 * [5] [6] [7] added per level of upgrade 1 (top), 2 (acceleration), 3 (nitro).
 */
public class CarView extends Rival implements Callback
{
	private static final float CALM = 110.0F;
	private static final float COAST = 0.015F;
	private static final float BRAKE = 0.25F;
	private static final float SPIN = 0.0015F;
	/**
	 * 7 - 1.5 = 5.5 m either side of the centre line.
	 */
	private static final float EDGE = Track.HALF_WIDTH - 1.5F;

	public byte place;
	public boolean blocked;
	private float top = CALM;
	private boolean autopilot;
	private byte throttle;
	private boolean braking;
	private int turn;
	private float yaw;
	/** The store ran dry during this press of the nitro key: no boost until it is let go. */
	private boolean emptied;

	public CarView()
	{
		color = 0xFFD700;
	}

	public void setCar(byte car)
	{
		short[] stats = GameManager.get().carStats[car];
		byte[] level = LevelConfig.instance().carData[car];
		row = car;
		// Base value plus per-level gain times the level. Example: 200 + 5 * 3 = 215 km/h.
		// Acceleration is divided by 1000 to turn km/h per s into km/h per ms.
		top = stats[0] + stats[5] * level[1];
		accel = (stats[1] + stats[6] * level[2]) / 1000.0F;
		steer = stats[3];
		boost = stats[4] + stats[7] * level[3];
		avgSpeed = (int)top;
	}

	public void setThrottle(byte throttle)
	{
		this.throttle = throttle;
	}

	/** 1 hands the car to the autopilot, 0 to the keys. */
	public void setAutopilot(byte on)
	{
		autopilot = on == 1;
	}

	public void keysHeld(int keys)
	{
		// Masks: 4100 is UP or key 2, 8448 is DOWN or key 8, 16400 is LEFT or key 4, 32832 is
		// RIGHT or key 6, and 65568 is FIRE or key 5. If left and right are both held, left wins.
		throttle = (byte)((keys & 4100) != 0 ? 1 : 0);
		braking = (keys & 8448) != 0;
		turn = (keys & 16400) != 0 ? -1 : (keys & 32832) != 0 ? 1 : 0;
		boolean nitroKey = (keys & 65568) != 0;
		if (!nitroKey)
		{
			// Letting go of the nitro key re-arms the boost after the store ran dry.
			emptied = false;
		}
		mode = (byte)(nitroKey && !emptied && nitro > 0 ? 7 : 1);
	}

	/** The player's car picks no lane of its own. */
	public void think()
	{
	}

	public void advance(int dt)
	{
		// Mode 2 only turns the showcase car and never drives. At 0.0015 rad per ms, a full turn
		// takes about 4.2 s.
		if (mode == 2)
		{
			yaw += SPIN * dt;
			forward.set((float)Math.sin(yaw), 0.0F, (float)Math.cos(yaw));
			update();
			return;
		}
		if (!autopilot)
		{
			// The keys move the wanted offset directly, clamped to the road. Rival.advance then
			// moves the car toward it.
			lane = Math.max(-EDGE, Math.min(EDGE, lane + turn * steer * dt / 1000.0F));
		}
		// Read before super.advance, which drops mode to 1 when the store empties.
		boolean boosting = mode == 7;
		super.advance(dt);
		if (boosting && nitro == 0)
		{
			emptied = true;
		}
		blocked = nitro >= NITRO_FULL;
	}

	protected float wanted(boolean boosting)
	{
		if (autopilot)
		{
			return CALM;
		}
		if (boosting)
		{
			// Example: top 200 km/h with boost 30 gives 260 km/h.
			return top * (100 + boost) / 100.0F;
		}
		// Throttle and brake together want 0 and slow at BRAKE.
		return throttle == 1 && !braking ? top : 0.0F;
	}

	protected float slowRate()
	{
		if (autopilot)
		{
			return super.slowRate();
		}
		return braking ? BRAKE : COAST;
	}

	public int currentSpeed()
	{
		return (int)speed;
	}

	public int topSpeed()
	{
		return (int)top;
	}
}
