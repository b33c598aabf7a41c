import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
	public final String[] archiveNames =
	{
		"/maps.arc", "/game.arc", "/text.arc", "/tiles.arc", "/midi.arc", "/amr.arc", "/wav.arc"
	}; //Archive filenames

	public final String[] imageNames =
	{
				"/arws.png",
				"/bckgr.png",
				"/bigFonts.png",
				"/but.png",
				"/car1.png",
				"/car2.png",
				"/car3.png",
				"/car4.png",
				"/car_menu.png",
				"/ch_0.png",
				"/ch_1.png",
				"/ch_2.png",
				"/ch_3.png",
				"/cow.png",
				"/dust.png",
				"/fonts.png",
				"/freeze.png",
				"/icons.png",
				"/iwlogo.png",
				"/logo.png",
				"/lose.png",
				"/man.png",
				"/numbers.png",
				"/objeCity.png",
				"/objeCountry.png",
				"/overlay.png",
				"/panel.png",
				"/powerup.png",
				"/slogo.png",
				"/win.png"
	}; //Image resource names

	public final String[] soundNames =
	{
				"/butt.amr" ,
				"/go.amr" ,
				"/moo.amr" ,
				"/scream.amr" ,
				"/smash.amr" ,
				"/waaa.amr" ,
	}; //Sound resource names

	/* Various offsets within archives */
	private final int imageOffsets[] = {0, 208, 4741, 5193, 5569, 7812, 9730, 11282, 13245, 16079, 17910, 19941, 21693, 22980, 23391, 23618, 24227, 24512, 25005, 26328, 28201, 36034, 36323, 36506, 37026, 37619, 38172, 39286, 40353, 41234, 48640};
	private final int soundOffsets[] =
	{
		0, 183, 208, 403, 887, 10687, 10912, 11168, 11383, 11464, 11679, 11704, 11889, 12514, 22314,
		22647, 22971, 23274, 23355, 23562, 23587, 23784, 24313, 34113, 34374, 34630, 34833, 35089
	};
	private final int mapOffsets[] = {0, 4600, 7132, 8062, 8993, 9924, 10855, 11786};
	private final int tileOffsets[] = {0, 7608, 13879, 20686};
	private final int carOffsets[] = {0, 166, 1324, 2834, 3800, 4766, 5700};
	private final int unusedOffsets[] = null;
	private final int musicOffsets[] = {0, 395, 3782, 4176};

	/* Look up the offsets for specific archives */
	private int lookupOffset(byte archive, byte num)
	{
		int offset = 0;

		switch (archive)
		{
			case 0:
				offset = soundOffsets[num];
				break;
			case 1:
				offset = imageOffsets[num];
				break;
			case 2:
				offset = mapOffsets[num];
				break;
			case 3:
				offset = tileOffsets[num];
				break;
			case 4:
				offset = musicOffsets[num];
				break;
			case 5:
				offset = carOffsets[num];
				break;
			case 6:
				offset = unusedOffsets[num];
				break;
		}

		return offset;
	}

	/* Open the data stream for a specific position within an archive file */
	public DataInputStream getDataInputStream(byte archive, byte num)
	{
		// A negative entry number means nothing to load, so the result is null.
		if (num < 0)
		{
			return null;
		}

		DataInputStream dis;
		int offset = 0;

		try
		{
			// The caller owns the stream and must close it. Any failure returns null.
			dis = new DataInputStream(getClass().getResourceAsStream(archiveNames[archive]));
			// The stream is left positioned at the start of the requested entry.
			dis.skipBytes(lookupOffset(archive, num)); //Move to position in archive

			System.gc();
			return dis;
		}
		catch (Exception e)
		{
			System.out.println("[Exception] getDataInputStream");
			System.out.println("" + archive + " " + num + " " + offset);
			e.printStackTrace();
		}

		return null;
	}

	/* Load an image file */
	public Image getImage(byte group, byte num)
	{
		if (num < 0)
		{
			return null;
		}

		Image img = null;

		try
		{
			img = Image.createImage(imageNames[num]);
			System.gc();
		}
		catch (IOException e)
		{
			System.out.println("[Exception] getImage(" + imageNames[num] + ")");
			e.printStackTrace();
		}

		return img;
	}
}
