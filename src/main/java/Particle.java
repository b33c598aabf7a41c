import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Controls particles
 */
public class Particle
{
	public int posX; //Horizontal position of the particle
	public int posY; //Vertical position
	public int velX; //Horizontal velocity
	public int velY; //Vertical velocity
	public byte size; //Size of particle
	public int type; //Particle type, selects the colour
	private final Track owner;

	public Particle(Track toTrack)
	{
		owner = toTrack;
	}

	/**
	 * Update the particle's position and offsets.
	 **/
	public void update()
	{
		posX += velX;
		// Adds a downward drift, so the particle ends up falling even when velY is negative.
		posY += velY + 2; /* Drifts down 2 pixels per tick on top of its own velocity */
		size--;
	}

	/**
	 * Reset a particle at the given position.
	 */
	public void reset(int particleType, int posx, int posy, Random rand)
	{
		type = particleType;

		posX = posx;
		posY = posy;

		// Velocity is -2 to 2 on each axis, since % keeps the sign.
		velX = rand.nextInt() % 3;
		velY = rand.nextInt() % 3;

		// Size is also the diameter and shrinks by 1 per update.
		size = 8;
	}

	/**
	 * A particle is just a circle
	 */
	public void draw(Graphics gc, int camX, int camY, int width, int height)
	{
		int x = posX - camX;
		int y = posY - camY;

		/* Only draw if onscreen */
		if (x > 0 && x < width && y > 0 && y < height)
		{

			// The 8x9 clip holds the largest circle, 8 pixels across.
			gc.setClip(x, y, 8, 9);

			/* Give each kind of particle a colour */
			if (type == 0)
			{
				// Type 0 turns red while the game is paused.
				if (owner.game.paused)
				{
					gc.setColor(0x00EE0000);
				}
				else
				{
					gc.setColor(0x008ACB35);
				}
			}

			else
			{
				gc.setColor(0x00AACCCC);
			}

			/* Draw the particle */
			gc.fillArc(x, y, size, size, 0, 360);
		}
	}

}
