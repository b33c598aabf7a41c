public class Selection
{
	public int column;
	public int row;
	public int selected; //Current selection (-1 by default)

	public Selection()
	{
		column = 0;
		row = 0;
		selected = -1;
	}

}
