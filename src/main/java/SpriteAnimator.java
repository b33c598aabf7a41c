/**
 * Controls the displaying of sprites
 */
public class SpriteAnimator
{
	public int x; //Position on the map
	public int y;
	public int animIndex; /* Identifies the index of the animation in progress */
	public int frameIndex; /* Identifies the index of the current frame for the current animation */
	public int tickCount; /* Ticks since the last frame change */
	public int gridPoint; //Nearest grid point
	private final Track owner;

	public SpriteAnimator(Track toTrack)
	{
		owner = toTrack;

		animIndex = -1;
		frameIndex = 0;
		tickCount = 0;
	}

	/**
	 * Update the sprite
	 **/
	public void advance()
	{
		// The frame changes once tickCount passes the delay. A delay of 3 changes it every 4th
		// call.
		tickCount++;

		// animIndex must be set first, because its default of -1 would index out of bounds.
		if (tickCount > Track.frameDelays[animIndex])
		{
			tickCount = 0;
			frameIndex++;
			// Each animation has two frames, 0 and 1.
			if (frameIndex > 1)
			{
				frameIndex = 0;
			}
		}
	}

}
