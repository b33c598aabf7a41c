public class Selection
{
	public int x;
	public int y;
	public int selected; //Current selection (-1 by default)

	/**
	 * Starts at 0, 0 with selected at -1.
	 */
	public Selection()
	{
		x = 0;
		y = 0;
		selected = -1;
	}

}
