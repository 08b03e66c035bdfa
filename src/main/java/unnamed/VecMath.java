package unnamed;

/**
 * Vector arithmetic that leaves its arguments alone and returns a new Vec3.
 */
public final class VecMath
{
	/**
	 * Each result is a new Vec3, so arguments can be reused safely.
	 */
	public static Vec3 add(Vec3 a, Vec3 b)
	{
		return new Vec3(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vec3 subtract(Vec3 a, Vec3 b)
	{
		return new Vec3(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vec3 scale(Vec3 v, float s)
	{
		return new Vec3(v.x * s, v.y * s, v.z * s);
	}

	public static Vec3 cross(Vec3 a, Vec3 b)
	{
		// cross(AXIS_X, AXIS_Y) gives (0, 0, 1), the values of AXIS_Z.
		return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}
}
