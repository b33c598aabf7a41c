/**
 * Holds the edges and padding of a box for one GameHud.
 */
public class ScoreBox
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int padding;
	private final GameHud owner;

	public ScoreBox(GameHud toGame)
	{
		owner = toGame;
	}

}
