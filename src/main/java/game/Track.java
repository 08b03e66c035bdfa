package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.Vec3;
import unnamed.VecMath;

/**
 * The road: a closed loop of nodes about NODE metres apart on an ellipse with radii a (x) and b (z)
 * from level.2d, wobbled by 2 to 4 lobes after the level. The head is always at (650, 0, 100)
 * heading +x (the gates stand there); the loop turns right (clockwise on the minimap, x right and
 * z down) and stays within 0..1300 on x and z for radii up to 560.
 */
public class Track
{
	static final float HALF_WIDTH = 7.0F;
	private static final float NODE = 24.0F;
	private static final float HEAD_X = 650.0F;
	private static final float HEAD_Z = 100.0F;
	private static final float WOBBLE = 0.1F;
	private static final int SHOWN = 14;

	public TrackNode head;
	private int count;
	private Rival car;

	public void init(byte level, short a, short b, byte type)
	{
		// The lobe count goes 2, 3, 4 by level % 3.
		int lobes = 2 + level % 3;
		// At t = 0 the wobble is 1 and the angle is -pi/2, so the head lands at x 650, z = cz - b
		// = 100.
		float cz = HEAD_Z + b;
		float perimeter = 0.0F;
		Vec3 last = point(0, a, b, cz, lobes);
		for (int i = 1; i <= 360; i++)
		{
			Vec3 p = point(2.0 * Math.PI * i / 360, a, b, cz, lobes);
			perimeter += VecMath.subtract(p, last).length();
			last = p;
		}
		// Example: a 2400 m loop gives 100 nodes. There are never fewer than 8.
		count = (int)(perimeter / NODE + 0.5F);
		if (count < 8)
		{
			count = 8;
		}
		head = new TrackNode(0, point(0, a, b, cz, lobes));
		TrackNode node = head;
		for (int i = 1; i < count; i++)
		{
			// Nodes are spaced evenly in angle, not in distance, so gaps vary around the loop and
			// average about NODE.
			node.next = new TrackNode(i, point(2.0 * Math.PI * i / count, a, b, cz, lobes));
			node.next.prev = node;
			node = node.next;
		}
		// This closes the loop: after init, next and prev are never null, and direction() needs
		// both.
		node.next = head;
		head.prev = node;
	}

	/** The centre line at t radians past the head. */
	private static Vec3 point(double t, int a, int b, float cz, int lobes)
	{
		// The radius factor stays within 0.9..1.1.
		double r = 1.0 + WOBBLE * Math.sin(lobes * t);
		double angle = t - Math.PI / 2;
		return new Vec3(HEAD_X + (float)(a * r * Math.cos(angle)), 0.0F, cz + (float)(b * r * Math.sin(angle)));
	}

	public int lapLength()
	{
		return count;
	}

	/** Puts the car (the player's) on the head in lane 1, and follows it in update(). */
	public void attachCar(Rival car)
	{
		this.car = car;
		car.setNode(head, 1);
	}

	/** Hands the road edges and centre line from just behind the attached car onward to the renderer. */
	public void update()
	{
		Graphics3D g3d = Graphics3D.getInstance();
		// Drawing starts one node behind the car, 14 nodes in all. Without a car it starts at the
		// head.
		TrackNode node = car == null ? head : car.currentNode().prev;
		for (int i = 0; i < SHOWN; i++)
		{
			Vec3 p = node.position();
			Vec3 right = VecMath.cross(node.direction(), Vec3.AXIS_Y);
			// Kerbs alternate by index. With an odd node count, the last node and the head are
			// both red.
			int kerb = node.index % 2 == 0 ? 0xFF2020 : 0xFFFFFF;
			g3d.marker(p.x - right.x * HALF_WIDTH, 0.0F, p.z - right.z * HALF_WIDTH, 0.8F, kerb);
			g3d.marker(p.x + right.x * HALF_WIDTH, 0.0F, p.z + right.z * HALF_WIDTH, 0.8F, kerb);
			g3d.marker(p.x, 0.0F, p.z, 0.4F, 0xC0C0C0);
			node = node.next;
		}
	}
}
