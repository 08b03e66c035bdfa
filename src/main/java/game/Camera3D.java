package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.Node;
import unnamed.Vec3;

/**
 * A perspective camera at eye, looking along -backward: backward is the unit vector from the point
 * looked at back to the eye. update() must follow any change of the two.
 */
public class Camera3D extends Node
{
	private static final float ORBIT = 8.0F;

	public Vec3 eye = new Vec3(0.0F, 2.0F, 12.0F);
	public Vec3 backward = Vec3.AXIS_Z.copy();
	/**
	 * forward is derived: update() writes it from backward, and apply() reads only forward.
	 */
	private Vec3 forward = new Vec3(0.0F, 0.0F, -1.0F);
	private float fovy = 90.0F;
	private float aspect = 0.75F;
	private float near = 1.0F;
	private float far = 1000.0F;

	public Camera3D(byte kind)
	{
		super("camera" + kind);
	}

	public void setPerspective(float fovy, float aspect, float near, float far)
	{
		this.fovy = fovy;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
	}

	public void update()
	{
		forward.set(-backward.x, -backward.y, -backward.z);
		// Normalised, so forward stays a unit vector even if backward was set without normalising.
		forward.normalize();
	}

	/** Orbits the eye by deg degrees about the vertical line through the point ORBIT ahead. */
	public void rotate(float deg)
	{
		// The centre is eye - backward * ORBIT. Example: eye (0, 2, 12) with backward (0, 0, 1)
		// gives centre x 0, z 4.
		float cx = eye.x - backward.x * ORBIT;
		float cz = eye.z - backward.z * ORBIT;
		double a = Math.toRadians(deg);
		float c = (float)Math.cos(a);
		float s = (float)Math.sin(a);
		float dx = eye.x - cx;
		float dz = eye.z - cz;
		eye.x = cx + dx * c - dz * s;
		eye.z = cz + dx * s + dz * c;
		// backward turns by the same angle, so the camera keeps facing the centre. Its y is left
		// alone.
		backward.set(backward.x * c - backward.z * s, backward.y, backward.x * s + backward.z * c);
		update();
	}

	public void apply(Graphics3D g3d)
	{
		g3d.setView(eye.x, eye.y, eye.z, forward.x, forward.y, forward.z);
		g3d.setPerspective(fovy, aspect, near, far);
	}
}
