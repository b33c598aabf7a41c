/**
 * Stores details about a saved car (can be more than one car).
 */
public class CarSaveSlot
{
	public byte type;
	/**
	 * Defaults match what SaveManager.resetCar writes for an empty slot.
	 */
	public byte speed;
	public byte[] parts; //Car parts
	public byte fuel;
	public byte gear;
	public byte rank;
	public boolean[] options; /* Car options */
	public String name; //Car name, if any
	private final SaveManager owner;

	public CarSaveSlot(SaveManager toManager)
	{
		owner = toManager;

		type = 0;
		speed = 36;

		// Five part bytes and four option flags, as SaveManager reads and writes them.
		parts = new byte[]
		{
			0, 0, 0, 0, 0
		}; /* Car parts */

		options = new boolean[] /* Car options */
		{
			false, false, false, false
		};
	}

}
