public class Projectile
{
	public boolean active;
	public int count;
	public int pivotX;
	public int pivotY;
	public int top;
	public int right;
	private final Vehicle owner;

	public Projectile(Vehicle toVehicle)
	{
		owner = toVehicle;
	}

}
