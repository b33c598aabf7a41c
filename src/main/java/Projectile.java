public class Projectile
{
	public boolean active;
	public int count;
	public int pivotX;
	public int pivotY;
	public int top;
	public int right;
	private final Car owner;

	public Projectile(Car toVehicle)
	{
		owner = toVehicle;
	}

}
