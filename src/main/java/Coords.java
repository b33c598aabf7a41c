/**
 * Holds an index and a start position for one Track.
 */
public class Coords
{
	public int index;
	public int startX;
	public int startY;
	private final Track owner;

	public Coords(Track toTrack)
	{
		owner = toTrack;
	}

}
