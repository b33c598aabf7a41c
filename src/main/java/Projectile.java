/**
 * Holds a projectile's position, step, counter and draw layer for its car.
 */
public class Projectile
{
	public boolean front; //Drawn over the car?
	public int count;
	public int dx;
	public int dy;
	public int y;
	public int x;
	private final Car owner;

	public Projectile(Car toCar)
	{
		owner = toCar;
	}

}
