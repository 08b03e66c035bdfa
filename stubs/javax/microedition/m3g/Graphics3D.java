// Stand-in for the handset's JSR 184 (M3G) renderer, which has no served package: no real 3D
// pipeline, it only draws a small filled square where a world point projects on the bound Graphics.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static final int MAX_SIZE = 12;
	private static Graphics3D instance;

	private Graphics target;
	private float eyeX, eyeY, eyeZ;
	private float fwdX = 0.0F, fwdY = 0.0F, fwdZ = -1.0F;
	private float scale = 1.0F;
	private float near = 1.0F, far = 1000.0F;

	public static Graphics3D getInstance()
	{
		if (instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	/**
	 * This stub accepts null or a second bind; in M3G, bindTarget throws on either.
	 */
	public void bindTarget(Graphics g)
	{
		target = g;
	}

	public void releaseTarget()
	{
		target = null;
	}

	/** Where the view is from, and the unit direction it looks along. */
	public void setView(float x, float y, float z, float dx, float dy, float dz)
	{
		eyeX = x;
		eyeY = y;
		eyeZ = z;
		fwdX = dx;
		fwdY = dy;
		fwdZ = dz;
	}

	/** fovy is the vertical field of view in degrees; aspect (width / height) follows the target. */
	public void setPerspective(float fovy, float aspect, float near, float far)
	{
		double half = Math.toRadians(fovy) / 2.0;
		scale = (float)(Math.cos(half) / Math.sin(half));
		this.near = near;
		this.far = far;
	}

	/** Draws a square of about size metres at world point (x, y, z) in the colour 0xRRGGBB. */
	public void marker(float x, float y, float z, float size, int color)
	{
		if (target == null)
		{
			return;
		}
		float px = x - eyeX;
		float py = y - eyeY;
		float pz = z - eyeZ;
		float depth = px * fwdX + py * fwdY + pz * fwdZ;
		if (depth < near || depth > far)
		{
			return;
		}
		// right = forward x up, up' = right x forward
		float rx = -fwdZ;
		float rz = fwdX;
		float rlen = (float)Math.sqrt(rx * rx + rz * rz);
		if (rlen == 0.0F)
		{
			return;
		}
		rx /= rlen;
		rz /= rlen;
		float ux = -rz * fwdY;
		float uy = rz * fwdX - rx * fwdZ;
		float uz = rx * fwdY;
		int half = target.getClipHeight() / 2;
		float k = scale * half / depth;
		int sx = target.getClipX() + target.getClipWidth() / 2 + (int)((px * rx + pz * rz) * k);
		int sy = target.getClipY() + half - (int)((px * ux + py * uy + pz * uz) * k);
		int side = (int)(size * k);
		if (side < 1)
		{
			side = 1;
		}
		else if (side > MAX_SIZE)
		{
			side = MAX_SIZE;
		}
		int old = target.getColor();
		target.setColor(color);
		target.fillRect(sx - side / 2, sy - side / 2, side, side);
		target.setColor(old);
	}
}
