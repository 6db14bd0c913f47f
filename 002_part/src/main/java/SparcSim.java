import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * Main screen, holds source editors, memory view, CPU view
 */

public class SparcSim extends JFrame {
	public static final String namever  = "SparcSim v38";
	public static final String aboutit  = namever +
		" - Sparc Simulator" +
		"\nCopyright 2004,2005, Pat Sample, Sampletown" +
		"\nEXPECT it to FAIL when someone's HeALTh or PROpeRTy is at RISk" +
		"\nSee http://www.sparcsim.example/sparcsim.html" +
		"\n\nThis program is free software; you can redistribute it and/or modify" +
		"\nit under the terms of the GNU General Public License as published by" +
		"\nthe Free Software Foundation; version 2 of the License." +
		"\nSee http://www.gnu.org/licenses/gpl.html" +
		"\n\nThis program is distributed in the hope that it will be useful," +
		"\nbut WITHOUT ANY WARRANTY; without even the implied warranty of" +
		"\nMERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the" +
		"\nGNU General Public License for more details.";

	public static BigEndianMemory memory;
	public static Font monofont;

	private static MainPane   mainpane;

	private static LinkedList sparccpulist;		// open SparcCPU's
	private static LinkedList sourceeditorlist;	// open SourceEditor's
	private static LinkedList memwindowlist;	// open BigEndianMemory internal frames

	private static int[]      breakpointlist;

	private static int minwindowx,newwindowx,minwindowy,newwindowy;

	/**
	 * Main program.
	 */
	public static void main (String[] filenames)
	{
		sparccpulist    = new LinkedList ();
		sourceeditorlist = new LinkedList ();
		memwindowlist    = new LinkedList ();
		monofont         = new Font ("Monospaced", Font.PLAIN, 12);

		File gpllocko    = new File ("SparcSim.gpl");
		// The license dialog appears only while the marker file is absent from the working
		// directory. Cancel exits. If the file cannot be created, the error is ignored and the
		// dialog returns on the next launch.
		if (!gpllocko.exists ()) {
			if (JOptionPane.showConfirmDialog (
					null,
					aboutit,
					namever + " License",
					JOptionPane.OK_CANCEL_OPTION
				) != JOptionPane.OK_OPTION) System.exit (0);
			try {
				gpllocko.createNewFile ();
			} catch (IOException ioe) {}
		}

		// Must run before any whereitsat or addtomainpane call, because the constructor creates
		// mainpane and sets the cascade start.
		new SparcSim ();

		BigEndianMemory.setsize (0x00100000);	/* 1M */
		BigEndianMemory membox = new BigEndianMemory ();
		membox.addInternalFrameListener (new FrameCloseListener (membox, memwindowlist));
		mainpane.add (membox);
		membox.setLocation (whereitsat ());
		synchronized (memwindowlist) {
			memwindowlist.addLast (membox);
		}

		// Sized from the memory size, so it must follow setsize. 1M / 128 gives 8192 ints, one bit
		// per word of memory.
		breakpointlist = new int[BigEndianMemory.getsize () / 128];

		new IODevPrint  ();
		new IODevMuldiv ();

		SparcCPU cpubox = new SparcCPU ();
		cpubox.addInternalFrameListener (new FrameCloseListener (cpubox, sparccpulist));
		mainpane.add (cpubox);
		cpubox.setLocation (whereitsat ());
		synchronized (sparccpulist) {
			sparccpulist.addLast (cpubox);
		}

		// With no arguments, one empty editor is opened. Otherwise one editor is opened per file,
		// in argument order.
		if (filenames.length <= 0) {
			SourceEditor seditbox = new SourceEditor ();
			seditbox.addInternalFrameListener (new FrameCloseListener (seditbox, sourceeditorlist));
			mainpane.add (seditbox);
			seditbox.setLocation (whereitsat ());
			synchronized (sourceeditorlist) {
				sourceeditorlist.addLast (seditbox);
			}
		} else {
			for (int i = 0; i < filenames.length; i ++) {
				SourceEditor seditbox = new SourceEditor ();
				seditbox.addInternalFrameListener (new FrameCloseListener (seditbox, sourceeditorlist));
				mainpane.add (seditbox);
				seditbox.setLocation (whereitsat ());
				seditbox.openfile (filenames[i]);
				synchronized (sourceeditorlist) {
					sourceeditorlist.addLast (seditbox);
				}
			}
		}
	}

	public static void addtomainpane (JInternalFrame child)
	{
		mainpane.add (child);
		child.setLocation (whereitsat ());
	}

	private static Point whereitsat ()
	{
		// Windows cascade 30 px down and right. When the next one would start within 30 px of the
		// pane's right or bottom edge, placement wraps back to (30, 0).
		if ((newwindowx + 30 > mainpane.getWidth ()) || (newwindowy + 30 > mainpane.getHeight ()))
		{
			newwindowx = minwindowx;
			newwindowy = minwindowy;
		}
		Point w = new Point (newwindowx, newwindowy);
		newwindowx += 30;
		newwindowy += 30;
		return (w);
	}

	/**
	 * Compile all assembler files in two passes,
	 * then clear breakpoints and reset all CPU's.
	 */
	public static void compileall ()
	{
		SparcAsm.reset ();
		// Runs exactly two passes, first with reassign false and then true, stopping after the
		// true pass.
		for (boolean reassign = false; ; reassign = true) {
			// Reset at the start of each pass so both passes lay out code from the same base
			// address.
			SparcAsm.currentlocation = 0x4000;	// next avail address to put instruction word
			// The list is re-read under its lock one element at a time, and the loop ends at the
			// first index past the current size. No lock is held while assembling.
			for (int i = 0;; i ++) {
				SourceEditor seditbox = null;
				synchronized (sourceeditorlist) {
					if (i < sourceeditorlist.size ()) {
						seditbox = (SourceEditor)sourceeditorlist.get (i);
					}
				}
				if (seditbox == null) break;
				// Editors are assembled in list order, which is the order they were opened.
				SparcAsm.assemble (seditbox, reassign, SparcAsm.currentlocation);
			}
			if (reassign) break;
		}

		// clear breakpoints and reset all CPU's
		clearallbreakpoints ();
		for (int i = 0;; i ++) {
			SparcCPU cpubox = null;
			synchronized (sparccpulist) {
				if (i < sparccpulist.size ()) {
					cpubox = (SparcCPU)sparccpulist.get (i);
				}
			}
			if (cpubox == null) break;
			cpubox.reset ();
		}
	}

	// check for breakpoint
	public static boolean checkbreakpoints (int addr)
	{
		boolean breakit = false;
		// Each int in breakpointlist covers 128 bytes, which is 32 four-byte words, one bit per
		// word. For example, addr 0x4008 gives index 128 and bit 2. The low two address bits are
		// ignored.
		int word = addr / 128;
		if (word < breakpointlist.length) {
			word = breakpointlist[word];
			int bit = (addr / 4) & 31;
			breakit = ((word >> bit) & 1) != 0;
		}
		return (breakit);
	}

	// set breakpoint
	public static void setbreakpoint (int addr)
	{
		// Addresses at or past the end of memory are reported to the user and not stored.
		int word = addr / 128;
		if (word < breakpointlist.length) {
			int bit = (addr / 4) & 31;
			breakpointlist[word] |= (1 << bit);
		} else {
			JOptionPane.showMessageDialog (null, "Attempting to set breakpoint at invalid address " + HexTextField.hexstring (addr));
		}
	}

	// clear breakpoint
	public static void clearbreakpoint (int addr)
	{
		int word = addr / 128;
		// Addresses out of range are silently ignored here.
		if (word < breakpointlist.length) {
			int bit = (addr / 4) & 31;
			breakpointlist[word] &= ~ (1 << bit);
		}
	}

	// clear all breakpoints
	public static void clearallbreakpoints ()
	{
		if (breakpointlist != null) {
			synchronized (breakpointlist) {
				for (int i = breakpointlist.length; -- i >= 0;) {
					breakpointlist[i] = 0;
				}
			}
		}
	}

	/**
	 * Something called for CPU's and source editors to update their current statement locations.
	 */
	public static void updateselocation ()
	{
		int[] oldpcs;
		int i;

		// The getregister(-1) values are copied under the CPU lock first, so the two locks are
		// never held together.
		synchronized (sparccpulist) {
			oldpcs = new int[sparccpulist.size ()];
			for (i = oldpcs.length; -- i >= 0;) {
				oldpcs[i] = ((SparcCPU)sparccpulist.get (i)).getregister (-1);
			}
		}
		synchronized (sourceeditorlist) {
			for (i = sourceeditorlist.size (); -- i >= 0;) {
				((SourceEditor)sourceeditorlist.get (i)).updatecpulocation (oldpcs);
			}
		}
	}

	/**
	 * One or more memory locations have changed, update appropriate memory windows
	 */
	public static void updatememwindows (int addr)
	{
		for (int i = 0;; i ++) {
			BigEndianMemory memory = null;
			synchronized (memwindowlist) {
				if (i < memwindowlist.size ()) {
					memory = (BigEndianMemory)memwindowlist.get (i);
				}
			}
			if (memory == null) break;
			memory.updatedisplay (addr);
		}
	}

	/**
	 * Die with chance to save changed file(s)
	 */
	private static void foad (int opt)
	{
		synchronized (sourceeditorlist) {
			for (int i = 0; i < sourceeditorlist.size (); i ++) {
				// Stops at the first editor whose maybesavechanges returns false, and the program
				// keeps running.
				if (!(((SourceEditor)sourceeditorlist.get (i)).maybesavechanges (opt))) return;
			}
		}
		System.exit (0);
	}

	/**
	 * Construct simulator main screen.
	 */
	public SparcSim ()
	{
		super (namever);
		Dimension scdim = Toolkit.getDefaultToolkit ().getScreenSize ();
		// Leaves a 30 px margin on every side of the screen.
		super.setBounds (30, 30, scdim.width - 60, scdim.height - 60);

		mainpane = new MainPane ("salem1952.jpg");
		super.setContentPane (mainpane);

		JMenuBar jmb = new JMenuBar ();
		super.setJMenuBar (jmb);
		jmb.setLayout (new FlowLayout ());

		JButton bseditor = new JButton ("Open Source Editor");
		bseditor.addActionListener (new SourceEditorButtonListener (this));
		JButton bscpu    = new JButton ("Open Sparc CPU");
		bscpu.addActionListener (new SparcCPUButtonListener (this));
		JButton bsmem    = new JButton ("Open Memory Viewer");
		bsmem.addActionListener (new MemoryButtonListener (this));
		JButton badxit   = new JButton ("Exit Simulator");
		badxit.addActionListener (new ExitButtonListener (this));
		JButton babout   = new JButton ("About");
		babout.addActionListener (new AboutButtonListener (this));

		jmb.add (bseditor);
		jmb.add (bscpu);
		jmb.add (bsmem);
		jmb.add (badxit);
		jmb.add (babout);

		minwindowx = newwindowx = 30;
		minwindowy = newwindowy = 0;
		addWindowListener (new MainWindowListener (this));
		setVisible (true);
	}
}
