import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controls animals that wander the maps.
 */
public class Animal
{
	/**
	 * Pixel position on the map; draw treats it as the sprite's top-left corner.
	 */
	public int x; //Current position
	public int y;
	public boolean visible;
	public boolean moving; //Did the last step succeed?
	public boolean isCow; //A cow, not a ped?
	/**
	 * Each of dx and dy is -1, 0 or 1, since Java's % keeps the sign of the dividend.
	 */
	public int dx; //Step per tick
	public int targetX;
	public int dy;
	public int targetY;
	/**
	 * 0 down (front), 1 up (back), 2 left, 3 right; draw uses it as the sprite-sheet row.
	 */
	public byte direction; //Direction of animal. Front, back, left or right
	/**
	 * Runs 0 to 4; draw shows column frame >> 1, so the columns go 0, 0, 1, 1, 2.
	 */
	public int frame; //Current frame of animation
	public int gridPoint; //Nearest grid point
	/**
	 * Ticks left in the current step; at 0, move picks a new step.
	 */
	public short timer; //Controls how long the animal keeps moving in its current direction

	private final Track owner;

	public Animal(Track toTrack)
	{
		owner = toTrack;

		visible = false;
		frame = 0;
		timer = 0;
	}

	/* Place an animal on the map */
	public final void spawn(Random rand, int x1, int y1, boolean cow)
	{
		isCow = cow;
		visible = true;

		x = x1;
		y = y1;

		// nextInt() may be negative, so the result is -1, 0 or 1 on each axis.
		dx = rand.nextInt() % 2;
		dy = rand.nextInt() % 2;

		targetX = 0;
		targetY = 0;

		/* Determine direction (front, left, back, right) */

		/* Down */
		if (dy > 0)
		{
			if (dx > 0)
			{
				/* Down right */
				if (dx >= dy)
				{
					direction = 3;
					/* Right */
				}
				else
				{
					direction = 0;
				}
			}
			else if (dx < 0)
			{
				/* Down left */
				if (-dx >= dy)
				{
					direction = 2;
					/* Left */
				}
				else
				{
					direction = 0;
				}
			}
			else
			{
				direction = 0;
			}
		}
		/* Up */
		else if (dy < 0)
		{
			if (dx > 0)
			{
				/* Up right */
				if (dx >= -dy)
				{
					direction = 3;
					/* Right */
				}
				else
				{
					direction = 1;
				}
			}
			else if (dx < 0)
			{
				/* Up left */
				if (dx < dy)
				{
					direction = 2;
					/* Left */
				}
				else
				{
					direction = 1;
				}
			}
			else
			{
				direction = 1;
			}
		}
		/* No vertical movement direction */
		else
		{
			if (dx > 0)
			{
				direction = 3;
			}
			else if (dx < 0)
			{
				direction = 2;
			}
			else
			{
				direction = 0;
			}
		}

		// The mask already gives 0 to 127. A 0 makes the first move call pick a new step at once.
		timer = (short) owner.abs(rand.nextInt() & 0x7F); //Decides how long an animal will move for
	}

	/* Draw an animal */
	public final void draw(Graphics gc, Image pedImg, Image cowImg, int camX, int camY, int width, int height)
	{
		int x1 = x - camX;
		int y1 = y - camY;

		/* Only render if onscreen */
		if (x1 > 0 && x1 < width && y1 > 0 && y1 < height)
		{
			if (isCow)
			{
				// The clip shows one 15x12 cell. The sheet is shifted so the cell for the frame
				// column and direction row lands at x1, y1.
				gc.setClip(x1, y1, 15, 12);
				gc.drawImage(cowImg, x1 - 15 * (frame >> 1), y1 - 12 * direction, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Pedestrian cells are 8x9 and are picked the same way as the cow's.
				gc.setClip(x1, y1, 8, 9);
				gc.drawImage(pedImg, x1 - 8 * (frame >> 1), y1 - 9 * direction, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/* Move animal */
	public final void move(Random rand)
	{
		moving = true;

		if (timer > 0) /* Is the animal in move-state? */
		{
			timer--; //Decrement timer by 1

			x += dx;
			y += dy;

			// The probe point is 6 steps ahead, so the animal stops short of a blocking tile.
			targetX = x + (6 * dx);
			targetY = y + (6 * dy);

			/* Check if entity near side of map, or near an elevated or wall tile */
			if (x > 6 && y > 6 && x < owner.pixelWidth - 6 && y < owner.pixelHeight - 6)
			{
				// targetX >> 4 gives 16-pixel tile coordinates, e.g. 37 >> 4 = 2.
				if (owner.isElevatedAt(targetX >> 4, targetY >> 4) || owner.isWallTile(owner.tileAt(targetX, targetY)))
				{
					moving = false;
				}
			}
			else
			{
				moving = false;
			}

			/* When the animal hits something, stop movement */
			if (!moving)
			{
				// Undoes this tick's step. The timer has already been decremented.
				x -= dx;
				y -= dy;
			}
			/* Otherwise, advance to next frame (if in move-state) */
			else
			{
				frame++;
				if (frame > 4)
				{
					frame = 0;
				}
			}
		}

		/* When blocked or the timer runs out, pick a new step and duration */
		if (!moving || timer == 0)
		{
			dx = rand.nextInt() % 2;
			dy = rand.nextInt() % 2;

			if (dy > 0)
			{
				if (dx > 0)
				{
					if (dx >= dy)
					{
						direction = 3;
					}
					else
					{
						direction = 0;
					}
				}
				else if (dx < 0)
				{
					if (-dx >= dy)
					{
						direction = 2;
					}
					else
					{
						direction = 0;
					}
				}
				else
				{
					direction = 0;
				}
			}
			else if (dy < 0)
			{
				if (dx > 0)
				{
					if (dx >= -dy)
					{
						direction = 3;
					}
					else
					{
						direction = 1;
					}
				}
				else if (dx < 0)
				{
					if (dx < dy)
					{
						direction = 2;
					}
					else
					{
						direction = 1;
					}
				}
				else
				{
					direction = 1;
				}
			}
			else
			{
				if (dx > 0)
				{
					direction = 3;
				}
				else if (dx < 0)
				{
					direction = 2;
				}
				else
				{
					direction = 0;
				}
			}

			timer = (short) owner.abs(rand.nextInt() & 0x7F);
		}
	}

}
