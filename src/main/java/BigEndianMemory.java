import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This class implements a virtual big-endian memory connected to a Sparc chip.
 * It is implemented using a java byte array for storage.
 * It displays the values of memory locations in a window on the screen.
 */

public class BigEndianMemory extends JInternalFrame {
	/**
	 * Size of memory, as set by the setsize method.
	 */
	private static int memorysize;

	/**
	 * Array of bytes to hold memory data.
	 */
	private static byte[] memorydata;

	/**
	 * Ordered list of I/O devices hooked in to memory array.
	 */
	private static ArrayList iodevs;

	/**
	 * Sets the memory size.
	 */
	public static void setsize (int size) {
		memorysize = size;
		memorydata = new byte[size];
		// The device list starts empty here, so any device registered earlier is dropped. Before
		// the first call iodevs is null and addiodev cannot run, so IODev subclasses must be built
		// after this.
		iodevs = new ArrayList();
	}

	/**
	 * Gets the memory size.
	 */
	public static int getsize () { return memorysize; }

	/**
	 * Adds an I/O device.
	 * Called from IODev constructor.
	 */
	public static void addiodev (IODev iodev)
	{
		/*
		 * Register base has to be within upper 4K of addr space.
		 */
		if ((iodev.base >= 0) || (iodev.base < -4096)) {
			// Only bases from -4096 to -1 pass, i.e. 0xFFFFF000 through 0xFFFFFFFF.
			throw new IllegalArgumentException 
				("IO register base " + HexTextField.hexstring (iodev.base) 
					+ " not in upper 4K");
		}

		/*
		 * Mask has to be a negative power of two.
		 */
		for (int i = -2048;; i /= 2) {
			// The accepted masks are -2048, -1024, ..., -2, -1, a block of 2048 down to 1 byte. -1
			// is matched before the throw, so it is accepted; -4096 or any value not in the
			// sequence is rejected.
			if (i == iodev.mask) break;
			if (i == -1) {
				throw new IllegalArgumentException 
					("IO register mask " + iodev.mask + " not negative power of 2");
			}
		}

		/*
		 * Base must be on mask-sized boundary.
		 */
		if ((iodev.base & ~ iodev.mask) != 0) {
			// ~mask gives the offset bits inside the block. For example, mask -32 needs base % 32
			// == 0, and -4096 + 32 (0xFFFFF020) passes.
			throw new IllegalArgumentException 
				("IO register base " + HexTextField.hexstring (iodev.base) 
					+ " not on mask " + iodev.mask + " boundary");
		}

		/*
		 * Make sure this one doesn't overlap any others.
		 */
		for (int i = iodevs.size (); -- i >= 0;) {
			// Blocks are aligned powers of two, so two of them are either nested or disjoint. The
			// AND of both masks is the coarser one, and bases equal in all of its bits mean
			// nesting.
			IODev iodev2 = (IODev)iodevs.get (i);

			/*
			 * Bases differing in any bit covered by both masks means no overlap.
			 */
			if (((iodev2.base ^ iodev.base) & iodev2.mask & iodev.mask) != 0) continue;

			// throw error if overlaps another one
			throw new IllegalArgumentException 
				("IO register base " + HexTextField.hexstring (iodev.base) 
					+ " mask " + iodev.mask
					+ " overlaps base " + HexTextField.hexstring (iodev2.base) 
					+ " mask " + iodev2.mask);
		}

		/*
		 * Doesn't overlap, so ok...
		 */
		iodevs.add (iodev);
	}

	/**
	 * Write a byte to memory.
	 */
	public static void write8 (int addr, int value)
	{
		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send write to the first device whose range matches.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				IODev iodev = (IODev)iodevs.get (i);
				// addiodev rejects overlaps, so at most one device matches and the scan order does
				// not matter. A write to an unmatched negative address is dropped.
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				iodev.writereg (addr - iodev.base, 1, value);

				/*
				 * Done, do not write to memory
				 */
				break;
			}

			/*
			 * No I/O register for here, ignore write
			 */
			return;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		memorydata[addr] = (byte)value;

		// Rounded down to the containing word, the same alignment write32 passes. A non-negative
		// addr at or above memorysize throws from the array access above.
		SparcSim.updatememwindows (addr & ~ 3);
	}

	/**
	 * Write a short to memory.
	 */
	public static void write16 (int addr, int value)
	{
		/*
		 * No misalignment allowed.
		 */
		if ((addr & 1) != 0) throw new IllegalArgumentException ("Unaligned address");

		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send write to the first device whose range matches.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				// The alignment check runs before the I/O test, so odd I/O addresses are rejected
				// too.
				IODev iodev = (IODev)iodevs.get (i);
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				iodev.writereg (addr - iodev.base, 2, value);

				/*
				 * Done, do not write to memory
				 */
				break;
			}

			/*
			 * No I/O register for here, ignore write
			 */
			return;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		memorydata[addr+0] = (byte)(value >> 8);
		// Big-endian, so the high byte goes to the lower address: 0x1234 is stored as 12 34.
		memorydata[addr+1] = (byte)value;

		SparcSim.updatememwindows (addr & ~ 3);
	}

	/**
	 * Write an int to memory.
	 */
	public static void write32 (int addr, int value)
	{
		/*
		 * No misalignment allowed.
		 */
		if ((addr & 3) != 0) throw new IllegalArgumentException ("Unaligned address");

		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send write to the first device whose range matches.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				IODev iodev = (IODev)iodevs.get (i);
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				iodev.writereg (addr - iodev.base, 4, value);

				/*
				 * Done, do not write to memory
				 */
				break;
			}

			/*
			 * No I/O register for here, ignore write
			 */
			return;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		memorydata[addr+0] = (byte)(value >> 24);
		memorydata[addr+1] = (byte)(value >> 16);
		memorydata[addr+2] = (byte)(value >>  8);
		// 0x12345678 is stored as 12 34 56 78 at addr through addr+3.
		memorydata[addr+3] = (byte) value;

		SparcSim.updatememwindows (addr);
	}

	/**
	 * Read a byte from memory.
	 */
	public static int read8 (int addr)
	{
		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send read to all devices and first one felt to handle it wins.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				// Reads do not check alignment, unlike the writes. An address no device claims
				// reads as 0.
				IODev iodev = (IODev)iodevs.get (i);
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				// The device gets the offset from its base, from 0 up to the block size minus 1.
				return iodev.readreg (addr - iodev.base, 1);
			}

			/*
			 * If no device, just return a zero byte.
			 */
			return 0;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		return memorydata[addr];
	}

	/**
	 * Read a short from memory.
	 */
	public static int read16 (int addr)
	{
		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send read to all devices and first one felt to handle it wins.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				// The high byte is not masked, so a memory read is sign-extended: bytes FF FE give
				// -2.
				IODev iodev = (IODev)iodevs.get (i);
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				return iodev.readreg (addr - iodev.base, 2);
			}

			/*
			 * If no device, just return a zero word.
			 */
			return 0;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		return (memorydata[addr+0]<<8)
			   +  (memorydata[addr+1]&0xFF);
	}

	/**
	 * Read an int from memory.
	 */
	public static int read32 (int addr)
	{
		/*
		 * Negative addresses are I/O registers.
		 */
		if (addr < 0) {
			/*
			 * Send read to all devices and first one felt to handle it wins.
			 */
			for (int i = iodevs.size (); -- i >= 0;) {
				IODev iodev = (IODev)iodevs.get (i);
				if (((iodev.base ^ addr) & iodev.mask) != 0) continue;
				return iodev.readreg (addr - iodev.base, 4);
			}

			/*
			 * If no device, just return a zero word.
			 */
			return 0;
		}

		/*
		 * Positive addresses are conventional memory.
		 */
		return (memorydata[addr+0]<<24)
			   + ((memorydata[addr+1]&0xFF)<<16)
			   + ((memorydata[addr+2]&0xFF)<<8)
			   + (memorydata[addr+3]&0xFF);
	}

	/**
	 * Window frame.
	 */

	// this object
	private BigEndianMemory memoryframe = this;

	// fields
	private HexTextField   startfield;					// start of display range
	private HexTextField     endfield;					// end of display range
	private HexTextField[]hexdatafields;				// hex memory fields, or null before a range is set
	private ChrMemData[]  chrdatafields;				// character memory fields

	// panel containing all displays
	private JPanel displaypanel;

	// range of bytes displayed
	private int startaddr, endaddr;

	/**
	 * Constructor.
	 */
	public BigEndianMemory () { 
		// Resizable, closable, maximizable and iconifiable.
		super ("Memorie", true, true, true, true);

		/*
		 * Display plus buttons.
		 */
		JPanel displaytoppanel = new JPanel ();

		JPanel endpointspanel = new JPanel ();
		endpointspanel.setLayout (new GridLayout (2,  2));
		endpointspanel.add (new JLabel ("Start:"));
		startfield = new HexTextField (8);
		// Both fields share one listener type, which rebuilds the grid when either field loses
		// focus.
		startfield.addFocusListener (new StartEndFocusListener ());
		endpointspanel.add (startfield);
		endpointspanel.add (new JLabel ("End:"));
		endfield = new HexTextField (8);
		endfield.addFocusListener (new StartEndFocusListener ());
		endpointspanel.add (endfield);

		// Stays empty until a range is entered. hexdatafields is null meanwhile, so updatedisplay
		// returns early.
		displaypanel = new JPanel ();

		displaytoppanel.setLayout (new FlowLayout ());
		displaytoppanel.add (endpointspanel);
		displaytoppanel.add (displaypanel);

		getContentPane().add (displaytoppanel);
		pack ();
		setVisible (true);
	}

	/**
	 * Update display if it contains given address.
	 */
	public void updatedisplay (int addr)
	{
		// Same lock as the rebuild in StartEndFocusListener, so the bounds check and the arrays it
		// reads belong to one layout.
		synchronized (memoryframe) {
			if (hexdatafields == null) return;

			// Expects a word-aligned addr, since each hex field holds one word and each character
			// field two. For example, startaddr 0x100 and addr 0x118 give hex field 6 and
			// character field 3, which covers 0x118 to 0x11F.
			int index = (addr - startaddr) / 4;
			if ((index < 0) || (index >= hexdatafields.length)) return;

			int data = read32 (addr);
			hexdatafields[index].setBinary (data);
			chrdatafields[index/2].setData (addr & ~7);
		}
	}

	/**
	 * Listener that listens for when either of the start or end points change.
	 */
	private class StartEndFocusListener extends FocusAdapter {

		/**
		 * Listen for focus leaving a startfield or endfield.
		 */
		public void focusLost (FocusEvent fe)
		{
			// Start rounds down to a 16-byte row and end up to the last byte of its row. For
			// example, 0x123 and 0x130 become 0x120 and 0x13F.
			int start = BigEndianMemory.this.startfield.getBinary () & ~15;
			int end   = BigEndianMemory.this.endfield.getBinary   () |  15;
			
			/*
			 * Put sane values in there
			 */
			if (start < 0) start = 0; 
			// For example, with memorysize 0x1000 a start of 0x2000 becomes 0xFF0.
			if (start >= memorysize) start = memorysize - 16;
			if (end < start) end = start | 15;
			if (end >= memorysize) end = memorysize - 1;
			// At most 256 bytes, 16 rows, are shown. start + 255 still ends a row because start is
			// a multiple of 16.
			if (end - start >= 256) end = start + 255;

			/*
			 * See if they have actually been changed
			 */
			if ((start == startaddr) && (end == endaddr)) return;

			/*
			 * New range, create labels for displaying.
			 */
			synchronized (memoryframe) {
				startaddr = start;
				endaddr   = end;
				// The normalized values are written back so the fields show the range actually
				// used.
				BigEndianMemory.this.startfield.setBinary (startaddr);
				BigEndianMemory.this.endfield.setBinary (endaddr);
			
				displaypanel.removeAll();
							
				int nbytes = endaddr + 1 - startaddr;
				// One row per 16 bytes plus the header row. The 7 columns are the address, four
				// hex words and two 8-byte character fields.
				GridLayout l = new GridLayout (nbytes/16+1, 7);
				displaypanel.setLayout (l);
				int i = 0, j = 0; // indices into chrdatafields and hexdatafields
				
				// For example, 256 bytes give 64 word fields and 32 character fields.
				hexdatafields = new HexTextField[nbytes/4];
				chrdatafields = new ChrMemData[nbytes/8];
	
				/*
				 * Write top line (headers). 
				 * Include a blank label for the row number column.
				 */
				displaypanel.add (new FFJLabel ("        "));
				displaypanel.add (new FFJLabel ("0 1 2 3 "));
				displaypanel.add (new FFJLabel ("4 5 6 7 "));
				displaypanel.add (new FFJLabel ("8 9 A B "));
				displaypanel.add (new FFJLabel ("C D E F "));
				displaypanel.add (new FFJLabel ("01234567"));
				displaypanel.add (new FFJLabel ("89ABCDEF"));
							
				/*
				 * Write address column then for each row of words, their displays across.
				 */
				for (int addr = startaddr; addr <= endaddr; addr += 16) {
					JLabel rowlabel = new JLabel (HexTextField.hexstring (addr) + ':');
					rowlabel.setHorizontalAlignment (SwingConstants.RIGHT);
					displaypanel.add (rowlabel);
					
					/*
					 * Display row of hexadecimal 8-digit fields
					 */
					for (int k = 0; k < 16; k += 4) {
						hexdatafields[j] = new HexTextField (8);
						// Each listener keeps its field's index, which maps to startaddr + 4 * j.
						hexdatafields[j].addFocusListener (new DataFieldFocusListener (j));
						hexdatafields[j].setBinary (read32 (addr + k));
						displaypanel.add (hexdatafields[j++]);
					}
				 
					/*
					 * Display row of character 8-char fields
					 */
					for (int k = 0; k < 16; k += 8) {
						chrdatafields[i] = new ChrMemData (addr + k);
						displaypanel.add (chrdatafields[i++]);
					}
				}
				// Resizes the frame to the new grid.
				memoryframe.pack();						
			}
		}
	}

	/**
	 * Listener that listens for when any of the hex data fields change.
	 */
	private class DataFieldFocusListener extends FocusAdapter {
		int index;  // thru this.hexdatafields

		public DataFieldFocusListener (int index) { this.index = index; }

		/**
		 * Listen for focus leaving a hexdatafields.
		 */
		public void focusLost (FocusEvent fe)
		{
			// For example, index 5 with startaddr 0x100 is 0x114.
			int addr = startaddr + (index * 4);
			int memdata = read32 (addr);
			// getBinary parses the typed text itself first, so the value is current whichever
			// focus listener runs first.
			int fielddata = hexdatafields[index].getBinary ();
			// Leaving an untouched field causes no write and no display update.
			if (fielddata != memdata) write32 (addr, fielddata);
		}
	}

	/**
	 * Overloaded JLabel that displays character field
	 */
	private class ChrMemData extends FFJLabel {
		/**
		 * Constructor.
		 */
		public ChrMemData (int addr) {
			super ("        ");
			setData (addr);
		}
		
		/**
		 * Set the contents.
		 * Called from BigEndianMemory.updatedisplay () when displayable memory is changed.
		 */
		public void setData (int addr)
		{
			char[] arr = new char[8];
			for (int i = 0; i < 8; i++) {
				// A negative byte becomes a char of 0xFF80 or more, so bytes 0x80 and up show as
				// '.' along with control codes.
				char ch = (char)memorydata[addr+i];
				if ((ch < 0x20) || (ch >= 0x7F)) ch = '.';
				arr[i] = ch;
			}
			super.setText (new String (arr));
		}    
	}
	
	/**
	 * Overloaded JLabel that uses SparcSim's monospaced font
	 */
	private class FFJLabel extends JLabel {
		public FFJLabel (String label) {
			super (label);
			// Monospaced so the digits line up under the header labels.
			super.setFont (SparcSim.monofont);
			super.setHorizontalAlignment (SwingConstants.RIGHT);
		}
	}
}
