package unnamed;

/**
 * A point or direction in the 3D world (units are metres, y is up).
 */
public class Vec3
{
	/**
	 * Shared mutable instances: changing one changes it for every user.
	 */
	public static final Vec3 AXIS_X = new Vec3(1.0F, 0.0F, 0.0F);
	public static final Vec3 AXIS_Y = new Vec3(0.0F, 1.0F, 0.0F);
	public static final Vec3 AXIS_Z = new Vec3(0.0F, 0.0F, 1.0F);

	public float x;
	public float y;
	public float z;

	public Vec3()
	{
	}

	public Vec3(float x, float y, float z)
	{
		set(x, y, z);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns an independent vector; add and normalize change this one in place.
	 */
	public Vec3 copy()
	{
		return new Vec3(x, y, z);
	}

	public void add(Vec3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public float dot(Vec3 v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	public float length()
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	/** Scales to unit length; a zero vector is left as it is. */
	public void normalize()
	{
		float len = length();
		// The zero check avoids 0 / 0, which would give NaN components.
		if (len > 0.0F)
		{
			x /= len;
			y /= len;
			z /= len;
		}
	}
}
