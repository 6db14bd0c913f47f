/**
 * Base class of all I/O registers.
 */

public abstract class IODev {

	/*
	 * Register address.
	 * It is set up by the derived class constructor to indicate the base of 
	 * the I/O registers.  The derived class is then responsible for telling 
	 * the readreg and writereg functions what offsets and lengths are valid.
	 */
	public int mask = 0;
	public int base = 0;

	/**
	 * Add this I/O device to the BigEndianMemory class so it can be polled from there.
	 */
	protected IODev (int mask, int base)
	{
		// Both must be set before addiodev, which validates them.
		this.mask = mask;
		this.base = base;
		// An invalid mask or base makes addiodev throw, so construction fails. Registration
		// happens before the subclass constructor body runs.
		BigEndianMemory.addiodev (this);
	}

	/**
	 * Read from one of the I/O registers... the offset from base is passed.
	 */
	public abstract int readreg (int offs, int len);

	/**
	 * Write to one of the I/O registers... the offset from base is passed.
	 */
	public abstract void writereg (int offs, int len, int data);
}
