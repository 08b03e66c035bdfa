package game;

/**
 * The race camera: behind and above the player's car, looking at a point just above it.
 */
public class ChaseCamera extends Camera3D
{
	private static final float BEHIND = 9.0F;
	private static final float ABOVE = 4.0F;
	private static final float LOOK = 1.5F;

	private CarView car;

	public ChaseCamera(CarView car)
	{
		super((byte)1);
		this.car = car;
		update();
	}

	public void update()
	{
		eye.set(car.pos.x - car.forward.x * BEHIND, car.pos.y + ABOVE, car.pos.z - car.forward.z * BEHIND);
		// backward points from a spot LOOK above the car to the eye (2.5 up, 9 back), so the view
		// aims just above the car.
		backward.set(eye.x - car.pos.x, eye.y - car.pos.y - LOOK, eye.z - car.pos.z);
		backward.normalize();
		super.update();
	}
}
