import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saves and loads data from the flash/memory card.
 */
public class SaveManager
{
	private final String optionsStoreName = "OptionsCarma"; //Saved options file name
	private final String savedStoreName = "SavedCarma"; //Saved cars file name

	public boolean musicOn; //Music on/off
	public boolean soundOn; //Sound on/off
	public boolean firstRun; //Is this the first time the game has ran?

	public byte difficulty; //Highest rank of the saved cars
	public String[] textLines; //Lines of level text
	public int textPos; //Text buffer index
	public int level;
	/**
	 * Always three slots. An unused slot is stored under the name _NONE.
	 */
	public CarSaveSlot[] savedCars; //Up to three cars can be saved by the user
	public boolean[] carUsed; //Structure for tracking which cars are saved, and which are available

	public SaveManager()
	{
		savedCars = new CarSaveSlot[3];
		savedCars[0] = new CarSaveSlot(this);
		savedCars[1] = new CarSaveSlot(this);
		savedCars[2] = new CarSaveSlot(this);

		carUsed = new boolean[3]; /* Default all car slots as 'unused' */

		difficulty = 3; /* Default rank */
		textPos = 0;
		textLines = new String[86]; //Number of text lines
	}

	/* Load options and cars from the device. */
	public boolean loadOptions()
	{
		boolean firstPlay = false;

		/* Read options: If this fails, create new options */
		if (!readOptionsRecord())
		{
			level = 0;
			musicOn = true;
			soundOn = true;
			firstRun = true;
			firstPlay = true;
			// Writes the defaults, so the next start finds an options record.
			saveOptions();
		}

		/* Load level text */
		loadText();

		/* Set default rankings for all cars, and attempt to read current car rankings */
		difficulty = 3;
		if (!loadSavedCars())
		{
			resetCar(0);
			resetCar(1);
			resetCar(2);
			saveCars();
		}

		/* Determine the most difficult car slot */
		if (difficulty < savedCars[0].rank)
		{
			difficulty = savedCars[0].rank;
		}

		if (difficulty < savedCars[1].rank)
		{
			difficulty = savedCars[1].rank;
		}

		if (difficulty < savedCars[2].rank)
		{
			difficulty = savedCars[2].rank;
		}

		return firstPlay;
	}

	/* Load level text from the resource file */
	public void loadText()
	{
		String text = "";
		char ch;

		textPos = 0;
		for (int i = 0; i < 86; i++)
		{
			textLines[i] = null;
		}

		System.gc();

		try
		{
			DataInputStream inStream = new DataInputStream(getClass().getResourceAsStream("/s" + level + ".txt"));
			ch = (char) inStream.readUnsignedByte();
			while (ch != '^')
			{
				text += ch;
				ch = (char) inStream.readUnsignedByte();
			}
			inStream.close();
			System.gc();
		}
		catch (Exception ex)
		{
			// If the file is missing, the text stays empty and all 86 lines become "".
			ex.printStackTrace();
		}

		// Each call continues from textPos. Lines past the end of the text come back as "".
		for (int i = 0; i < 86; i++)
		{
			textLines[i] = readLine(text);
		}

		text = null;
		System.gc();
	}

	/* Check text buffer for a new string */
	public String readLine(String allLines)
	{
		String buffer = "";
		char ch;
		try
		{
			for (int i = textPos; true; i++)
			{
				// Past the end of the text, charAt throws, and the catch returns "" without moving
				// textPos.
				ch = allLines.charAt(i);

				if (ch == '\n')
				{
					textPos = i + 1;
					// Drops the character before '\n', so lines are expected to end in "\r\n". For
					// "ab\r\n" this gives "ab".
					return buffer.substring(0, buffer.length() - 1);
				}

				buffer += ch;
			}

		}
		catch (Exception ex)
		{
			return "";
		}

	}

	/* Save options */
	public void saveOptions()
	{
		try
		{
			// Keeps a single record: the latest one, found by getNextRecordID() - 1, is replaced.
			RecordStore rs = RecordStore.openRecordStore(optionsStoreName, true);

			/* Delete the old saved record */
			if (rs.getNumRecords() > 0)
			{
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}

			byte data[];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try
			{
				if (musicOn)
				{
					dos.writeInt(1);
				}
				else
				{
					dos.writeInt(0);
				}
				if (soundOn)
				{
					dos.writeInt(1);
				}
				else
				{
					dos.writeInt(0);
				}
				if (firstRun)
				{
					dos.writeInt(1);
				}
				else
				{
					dos.writeInt(0);
				}

				dos.writeInt(level);
				dos.writeByte(difficulty);

				dos.flush();
			}
			catch (IOException e)
			{
				System.out.println("[IOException] TheOptions.Save");
			}

			data = baos.toByteArray();
			// The record is added even if a write above failed, so it may be short.
			rs.addRecord(data, 0, data.length);
			dos.close();
			baos.close();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println("[RecordStoreException] TheOptions.Save");
		}
		catch (Exception e)
		{
			System.out.println("[Exception] TheOptions.Save");
		}

	}

	/* Read saved options from RMS; false if no options could be opened */
	public boolean readOptionsRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(optionsStoreName, false);
			// Assumes the latest record is the one saveOptions wrote. If that ID is missing,
			// getRecord throws and the result is false.
			int recId = rs.getNextRecordID() - 1;
			byte data[] = rs.getRecord(recId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis;
			dis = new DataInputStream(bais);

			try
			{
				/* Load info from DIS */
				musicOn = dis.readInt() == 1;
				soundOn = dis.readInt() == 1;
				firstRun = dis.readInt() == 1;

				level = dis.readInt();

				difficulty = dis.readByte();
			}
			catch (IOException ioe)
			{
			}
			rs.closeRecordStore();
			dis.close();
			bais.close();
			return true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			return false;
		}
		catch (RecordStoreException ex)
		{
			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/* Read saved cars from RMS */
	public boolean loadSavedCars()
	{
		boolean loaded = false;

		try
		{
			RecordStore rs = RecordStore.openRecordStore(savedStoreName, false); /* Open the cars file */
			// Uses the latest record, the one saveCars writes after deleting its predecessor.
			int recId = rs.getNextRecordID() - 1;
			byte data[] = rs.getRecord(recId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try
			{
				for (int i = 0; i < 3; i++) /* Iterate through the three available car slots */
				{
					savedCars[i].name = dis.readUTF();
					/* A slot named _NONE is not in use */
					if (savedCars[i].name.compareTo("_NONE") == 0)
					{
						carUsed[i] = false;
					}
					else
					{
						carUsed[i] = true;
					}

					savedCars[i].name = savedCars[i].name.trim();
					// Field order must match saveCars: type, parts 0-4, fuel, gear, rank, speed,
					// then four option bytes.
					savedCars[i].type = dis.readByte();
					savedCars[i].parts[0] = dis.readByte();
					savedCars[i].parts[1] = dis.readByte();
					savedCars[i].parts[2] = dis.readByte();
					savedCars[i].parts[3] = dis.readByte();
					savedCars[i].parts[4] = dis.readByte();
					savedCars[i].fuel = dis.readByte();
					savedCars[i].gear = dis.readByte();
					savedCars[i].rank = dis.readByte();
					savedCars[i].speed = dis.readByte();
					if (dis.readByte() == 0)
					{
						savedCars[i].options[0] = false;
					}
					else
					{
						savedCars[i].options[0] = true;
					}
					if (dis.readByte() == 0)
					{
						savedCars[i].options[1] = false;
					}
					else
					{
						savedCars[i].options[1] = true;
					}
					if (dis.readByte() == 0)
					{
						savedCars[i].options[2] = false;
					}
					else
					{
						savedCars[i].options[2] = true;
					}
					if (dis.readByte() == 0)
					{
						savedCars[i].options[3] = false;
					}
					else
					{
						savedCars[i].options[3] = true;
					}
				}
				loaded = true;
			}
			catch (IOException ioe)
			{
				// Slots read before the failure keep the values read. The caller then resets all
				// three.
				loaded = false;
			}

			rs.closeRecordStore();
			dis.close();
			bais.close();
		}
		catch (RecordStoreNotFoundException ex)
		{
			loaded = false;
		}
		catch (RecordStoreException ex)
		{
		}
		catch (Exception ex)
		{
		}

		return loaded;
	}

	/* Reset the specified car slot */
	public void resetCar(int carNum)
	{

		// These values match the blank entry saveCars writes for an unused slot.
		carUsed[carNum] = false; /* Flag the car slot as unused */

		savedCars[carNum].name = "_NONE";
		savedCars[carNum].parts[0] = 0; /* Reset all car parts */
		savedCars[carNum].parts[1] = 0;
		savedCars[carNum].parts[2] = 0;
		savedCars[carNum].parts[3] = 0;
		savedCars[carNum].parts[4] = 0;
		savedCars[carNum].type = 0;
		savedCars[carNum].speed = 36; //Initial speed
		savedCars[carNum].fuel = 0;
		savedCars[carNum].gear = 0; //Initial gear
		savedCars[carNum].rank = 3; /* Default rank */

		savedCars[carNum].options[0] = false;
		savedCars[carNum].options[1] = false;
		savedCars[carNum].options[2] = false;
		savedCars[carNum].options[3] = false;
	}

	/* Write saved cars to RMS */
	public void saveCars()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(savedStoreName, true);

			/* Delete the old saved record */
			if (rs.getNumRecords() > 0)
			{
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}

			byte data[];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try
			{
				for (int i = 0; i < 3; i++)
				{
					if (carUsed[i])
					{
						/* Only save details for cars that are currently 'in use' by the user */
						dos.writeUTF(savedCars[i].name.trim());
						dos.writeByte(savedCars[i].type);
						dos.writeByte(savedCars[i].parts[0]);
						dos.writeByte(savedCars[i].parts[1]);
						dos.writeByte(savedCars[i].parts[2]);
						dos.writeByte(savedCars[i].parts[3]);
						dos.writeByte(savedCars[i].parts[4]);
						dos.writeByte(savedCars[i].fuel);
						dos.writeByte(savedCars[i].gear);
						dos.writeByte(savedCars[i].rank);
						dos.writeByte(savedCars[i].speed);

						for (int j = 0; j < 4; j++)
						{
							if (savedCars[i].options[j])
							{
								dos.writeByte(1);
							}
							else
							{
								dos.writeByte(0);
							}
						}
					}
					else
					{
						/* When a car slot is 'empty' write blank information */
						dos.writeUTF("_NONE");
						// Eight zeros cover type, five parts, fuel and gear. Rank 3 and speed 36
						// follow, as resetCar sets them.
						for (int j = 0; j < 8; j++)
						{
							dos.writeByte(0);
						}

						dos.writeByte(3); /* Default rank */
						dos.writeByte(36); /* Default speed */

						for (int j = 0; j < 4; j++)
						{
							dos.writeByte(0); /* Write empty options */
						}
					}
				}

				dos.flush();
			}
			catch (IOException e)
			{
			}

			data = baos.toByteArray();
			// As in saveOptions, a failed write still stores whatever bytes were written.
			rs.addRecord(data, 0, data.length);
			dos.close();
			baos.close();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
		catch (Exception e)
		{
		}
	}

}
