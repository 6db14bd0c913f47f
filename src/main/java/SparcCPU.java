import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * This class implements a Sparc CPU that executes the code SparcAsm puts in BigEndianMemory.
 * It displays its registers in a window on the screen.
 */

public class SparcCPU extends JInternalFrame {
	/**
	 * Program counters, Y register and condition codes (N Z V C, N the high bit).
	 */
	private int pc, npc, y, icc;

	/**
	 * Global registers, and the windowed registers: window k has its ins at 16*k, its locals
	 * at 16*k+8 and its outs at 16*k+16, where the ins of window k+1 start.
	 */
	private int[] globals;
	private int[] windowregs;
	private int cwp;

	/**
	 * Fields for registers -4 (condition codes), -3 (Y), -2 (nPC), -1 (PC) and 0 to 31, at index
	 * register + 4.
	 */
	private HexTextField[] fields = new HexTextField[36];

	/**
	 * Values last shown in the fields, which are not refreshed while running.
	 */
	private int[] shown = new int[36];

	/**
	 * Thread running the program, null when stopped.
	 */
	private volatile Thread runthread;

	/**
	 * Constructor.
	 */
	public SparcCPU ()
	{
		// Resizable, closable, maximizable and iconifiable.
		super ("Sparc CPU", true, true, true, true);

		/*
		 * Special registers along the top.
		 */
		JPanel specialpanel = new JPanel ();
		specialpanel.setLayout (new FlowLayout ());
		String[] specialnames = { "NZVC", "Y", "nPC", "PC" };
		for (int i = 4; -- i >= 0;) {
			specialpanel.add (new JLabel (specialnames[i]));
			fields[i] = new HexTextField ((i == 0) ? 1 : 8);
			fields[i].addFocusListener (new RegisterFocusListener (i - 4));
			specialpanel.add (fields[i]);
		}

		/*
		 * Registers %g, %o, %l, %i in columns, 0 to 7 in rows.
		 */
		JPanel registerpanel = new JPanel ();
		registerpanel.setLayout (new GridLayout (8, 8));
		for (int i = 0; i < 32; i ++) {
			int reg = (i % 4) * 8 + i / 4;
			JLabel l = new JLabel ("%" + "goli".charAt (i % 4) + (i / 4) + " ");
			l.setHorizontalAlignment (JLabel.RIGHT);
			registerpanel.add (l);
			fields[reg+4] = new HexTextField (8);
			fields[reg+4].addFocusListener (new RegisterFocusListener (reg));
			registerpanel.add (fields[reg+4]);
		}

		/*
		 * Buttons along the bottom.
		 */
		JPanel buttonpanel = new JPanel ();
		buttonpanel.setLayout (new FlowLayout ());
		JButton resetbutton = new JButton ("Reset");
		resetbutton.addActionListener (new ResetButtonListener ());
		JButton stepbutton = new JButton ("Step");
		stepbutton.addActionListener (new StepButtonListener ());
		JButton runbutton = new JButton ("Run");
		runbutton.addActionListener (new RunButtonListener ());
		JButton stopbutton = new JButton ("Stop");
		stopbutton.addActionListener (new StopButtonListener ());
		buttonpanel.add (resetbutton);
		buttonpanel.add (stepbutton);
		buttonpanel.add (runbutton);
		buttonpanel.add (stopbutton);

		getContentPane ().add (specialpanel, BorderLayout.NORTH);
		getContentPane ().add (registerpanel, BorderLayout.CENTER);
		getContentPane ().add (buttonpanel, BorderLayout.SOUTH);
		addInternalFrameListener (new CloseListener ());
		pack ();
		setVisible (true);
		reset ();
	}

	/**
	 * Stop any run, clear the registers and start over at _start.
	 */
	public void reset ()
	{
		stop ();
		globals = new int[8];
		windowregs = new int[24];
		cwp = 0;
		y = 0;
		icc = 0;
		pc = SparcAsm.getstartaddr ();
		npc = pc + 4;
		// The stack starts at the top of memory and grows down.
		setregister (14, BigEndianMemory.getsize ());
		refresh ();
		SparcSim.updateselocation ();
	}

	/**
	 * Get a register: -1 gives PC, -2 nPC, -3 Y, -4 the condition codes, 0 to 31 that register
	 * of the current window.
	 */
	public int getregister (int reg)
	{
		switch (reg) {
			case -1: return pc;
			case -2: return npc;
			case -3: return y;
			case -4: return icc;
		}
		if (reg < 8) return globals[reg];
		return windowregs[windowindex (reg)];
	}

	/**
	 * Set a register, numbered as for getregister.  %g0 stays 0.
	 */
	private void setregister (int reg, int value)
	{
		switch (reg) {
			case -1: pc = value; return;
			case -2: npc = value; return;
			case -3: y = value; return;
			case -4: icc = value & 15; return;
			case 0: return;
		}
		if (reg < 8) globals[reg] = value;
		else windowregs[windowindex (reg)] = value;
	}

	/**
	 * Index in windowregs of %o (8-15), %l (16-23) or %i (24-31) register of the current window.
	 */
	private int windowindex (int reg)
	{
		return 16 * cwp + ((reg < 16) ? reg + 8 : (reg < 24) ? reg - 8 : reg - 24);
	}

	/**
	 * Show the registers.
	 */
	private void refresh ()
	{
		for (int i = 0; i < 36; i ++) fields[i].setBinary (shown[i] = getregister (i - 4));
	}

	/**
	 * Stop a run in progress and wait for it to end.
	 */
	private void stop ()
	{
		Thread t = runthread;
		runthread = null;
		if ((t != null) && (t != Thread.currentThread ())) {
			try {
				t.join ();
			} catch (InterruptedException ie) { }
		}
	}

	/**
	 * Condition codes from a result, with overflow and carry in the sign bits of v and c.
	 */
	private void setcc (int result, int v, int c)
	{
		icc = ((result < 0) ? 8 : 0) + ((result == 0) ? 4 : 0) + ((v < 0) ? 2 : 0) + ((c < 0) ? 1 : 0);
	}

	/**
	 * Execute one instruction.
	 * A fault throws a RuntimeException before PC and nPC move.
	 */
	private void execute ()
	{
		int inst = BigEndianMemory.read32 (pc);
		int newpc = npc;
		int newnpc = npc + 4;
		int rd = (inst >> 25) & 31;
		int op3 = (inst >> 19) & 63;

		// Second operand: rs2, or simm13 sign-extended when bit 13 is set.
		int a = getregister ((inst >> 14) & 31);
		int b = ((inst & 0x2000) != 0) ? (inst << 19) >> 19 : getregister (inst & 31);

		switch (inst >>> 30) {

			/*
			 * sethi and Bicc.
			 */
			case 0: {
				if (((inst >> 22) & 7) == 4) {
					setregister (rd, inst << 10);
					break;
				}
				if (((inst >> 22) & 7) != 2) throw new IllegalStateException ("Illegal instruction " + HexTextField.hexstring (inst));
				boolean n = (icc & 8) != 0, z = (icc & 4) != 0, v = (icc & 2) != 0, c = (icc & 1) != 0;
				boolean taken;
				switch ((inst >> 25) & 7) {
					case 0:  taken = false; break;		// bn
					case 1:  taken = z; break;			// be
					case 2:  taken = z | (n ^ v); break;	// ble
					case 3:  taken = n ^ v; break;		// bl
					case 4:  taken = c | z; break;		// bleu
					case 5:  taken = c; break;			// bcs
					case 6:  taken = n; break;			// bneg
					default: taken = v; break;			// bvs
				}
				// Conditions 8 to 15 are the opposites of 0 to 7: ba bne bg bge bgu bcc bpos bvc.
				if ((inst & 0x10000000) != 0) taken = ! taken;
				if (taken) newnpc = pc + ((inst << 10) >> 8);

				// The annul bit skips the delay slot of an untaken branch, and of ba.
				if (((inst & 0x20000000) != 0) && (! taken || (((inst >> 25) & 15) == 8))) {
					newpc = newnpc;
					newnpc += 4;
				}
				break;
			}

			/*
			 * call, with the word displacement in the low 30 bits.
			 */
			case 1: {
				setregister (15, pc);
				newnpc = pc + (inst << 2);
				break;
			}

			/*
			 * Arithmetic, logical, shift, multiply, divide, Y, jmpl, save and restore.
			 * op3 0x10 to 0x1F are the cc forms of 0x00 to 0x0F.
			 */
			case 2: {
				int r, v = 0, c = 0;
				long l;
				switch ((op3 < 0x20) ? op3 & 15 : op3) {
					case 0x00: case 0x08: {		// add addx
						r = a + b + (((op3 & 8) != 0) ? icc & 1 : 0);
						v = (a & b & ~ r) | (~ a & ~ b & r);
						c = (a & b) | ((a | b) & ~ r);
						break;
					}
					case 0x04: case 0x0C: {		// sub subx
						r = a - b - (((op3 & 8) != 0) ? icc & 1 : 0);
						v = (a & ~ b & ~ r) | (~ a & b & r);
						c = (~ a & b) | (~ (a ^ b) & r);
						break;
					}
					case 0x01: r = a & b; break;
					case 0x02: r = a | b; break;
					case 0x03: r = a ^ b; break;
					case 0x05: r = a & ~ b; break;
					case 0x06: r = a | ~ b; break;
					case 0x07: r = ~ (a ^ b); break;
					case 0x0A: case 0x0B: {		// umul smul, high word to Y
						l = ((op3 & 1) != 0) ? (long)a * b : (a & 0xFFFFFFFFL) * (b & 0xFFFFFFFFL);
						y = (int)(l >> 32);
						r = (int)l;
						break;
					}
					case 0x0E: case 0x0F: {		// udiv sdiv of Y:rs1, too big a quotient gives the largest value
						if (b == 0) throw new IllegalStateException ("Division by zero");
						l = ((long)y << 32) | (a & 0xFFFFFFFFL);
						if ((op3 & 1) == 0) {
							l = Long.divideUnsigned (l, b & 0xFFFFFFFFL);
							if ((l >>> 32) != 0) { l = 0xFFFFFFFFL; v = -1; }
						} else {
							long q = l / b;
							if (q != (int)q) { q = ((l < 0) != (b < 0)) ? Integer.MIN_VALUE : Integer.MAX_VALUE; v = -1; }
							l = q;
						}
						r = (int)l;
						break;
					}
					case 0x24: {				// mulscc
						int s = ((((icc >> 3) ^ (icc >> 1)) & 1) << 31) | (a >>> 1);
						int m = ((y & 1) != 0) ? b : 0;
						r = s + m;
						v = (s & m & ~ r) | (~ s & ~ m & r);
						c = (s & m) | ((s | m) & ~ r);
						y = (a << 31) | (y >>> 1);
						break;
					}
					// Java shifts take the count's low 5 bits.
					case 0x25: r = a << b; break;
					case 0x26: r = a >>> b; break;
					case 0x27: r = a >> b; break;
					case 0x28: r = y; break;
					case 0x30: {				// wry, which writes no register
						y = a ^ b;
						r = rd = 0;
						break;
					}
					case 0x38: {				// jmpl
						if (((a + b) & 3) != 0) throw new IllegalStateException ("Unaligned jump address " + HexTextField.hexstring (a + b));
						r = pc;
						newnpc = a + b;
						break;
					}
					case 0x3C: {				// save, into a window of its own
						cwp ++;
						if (windowregs.length < 16 * cwp + 24) windowregs = Arrays.copyOf (windowregs, 16 * cwp + 24);
						r = a + b;
						break;
					}
					case 0x3D: {				// restore
						if (cwp == 0) throw new IllegalStateException ("Restore with no window to return to");
						cwp --;
						r = a + b;
						break;
					}
					default: throw new IllegalStateException ("Illegal instruction " + HexTextField.hexstring (inst));
				}
				if (((op3 & 0x30) == 0x10) || (op3 == 0x24)) setcc (r, v, c);
				setregister (rd, r);
				break;
			}

			/*
			 * Loads and stores at rs1 + operand.
			 * Valid op3: ld ldub lduh ldd st stb sth std (0-7), ldsb ldsh (9, 10), swap (15).
			 */
			case 3: {
				int addr = a + b;
				if ((op3 > 15) || (((0x86FF >> op3) & 1) == 0)) throw new IllegalStateException ("Illegal instruction " + HexTextField.hexstring (inst));
				int size = (op3 == 15) ? 4 : accesssize[op3 & 3];
				if ((addr & (size - 1)) != 0) throw new IllegalStateException ("Unaligned address " + HexTextField.hexstring (addr));
				if ((size == 8) && ((rd & 1) != 0)) throw new IllegalStateException ("Odd register for ldd/std");
				switch (op3) {
					case 0x00: setregister (rd, BigEndianMemory.read32 (addr)); break;
					case 0x01: setregister (rd, BigEndianMemory.read8 (addr) & 0xFF); break;
					case 0x02: setregister (rd, BigEndianMemory.read16 (addr) & 0xFFFF); break;
					case 0x03: {
						int lo = BigEndianMemory.read32 (addr + 4);
						setregister (rd, BigEndianMemory.read32 (addr));
						setregister (rd + 1, lo);
						break;
					}
					case 0x04: BigEndianMemory.write32 (addr, getregister (rd)); break;
					case 0x05: BigEndianMemory.write8 (addr, getregister (rd)); break;
					case 0x06: BigEndianMemory.write16 (addr, getregister (rd)); break;
					case 0x07: {
						BigEndianMemory.write32 (addr, getregister (rd));
						BigEndianMemory.write32 (addr + 4, getregister (rd + 1));
						break;
					}
					case 0x09: setregister (rd, BigEndianMemory.read8 (addr)); break;
					case 0x0A: setregister (rd, BigEndianMemory.read16 (addr)); break;
					case 0x0F: {
						int old = BigEndianMemory.read32 (addr);
						BigEndianMemory.write32 (addr, getregister (rd));
						setregister (rd, old);
						break;
					}
				}
				break;
			}
		}
		pc = newpc;
		npc = newnpc;
	}

	/**
	 * Bytes moved by load and store op3 values, by their low two bits.
	 */
	private static final int[] accesssize = { 4, 1, 2, 8 };

	/**
	 * Show the registers and the execution line, and why the CPU stopped if it faulted.
	 */
	private class Stopped implements Runnable {
		String fault;

		public Stopped (String fault) { this.fault = fault; }

		public void run ()
		{
			refresh ();
			SparcSim.updateselocation ();
			if (fault != null) {
				JOptionPane.showMessageDialog (null, fault + " at PC " + HexTextField.hexstring (pc), "Sparc CPU fault", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Thread that runs the program until Stop, a breakpoint or a fault.
	 */
	private class RunThread extends Thread {
		public void run ()
		{
			String fault = null;
			try {
				// The breakpoint check comes after the first instruction, so a run can leave a
				// breakpoint it stopped at.
				do {
					execute ();
				} while ((runthread == this) && ! SparcSim.checkbreakpoints (pc));
			} catch (RuntimeException re) {
				fault = re.getMessage ();
			}
			if (runthread == this) runthread = null;
			SwingUtilities.invokeLater (new Stopped (fault));
		}
	}

	private class ResetButtonListener implements ActionListener {
		public void actionPerformed (ActionEvent ae) { reset (); }
	}

	private class StepButtonListener implements ActionListener {
		public void actionPerformed (ActionEvent ae)
		{
			if (runthread != null) return;
			String fault = null;
			try {
				execute ();
			} catch (RuntimeException re) {
				fault = re.getMessage ();
			}
			new Stopped (fault).run ();
		}
	}

	private class RunButtonListener implements ActionListener {
		public void actionPerformed (ActionEvent ae)
		{
			if (runthread != null) return;
			runthread = new RunThread ();
			runthread.start ();
		}
	}

	private class StopButtonListener implements ActionListener {
		public void actionPerformed (ActionEvent ae) { runthread = null; }
	}

	/**
	 * A closed CPU window stops its run.
	 */
	private class CloseListener extends InternalFrameAdapter {
		public void internalFrameClosed (InternalFrameEvent ife) { runthread = null; }
	}

	/**
	 * Listener that writes a typed value to its register when the field loses focus.
	 */
	private class RegisterFocusListener extends FocusAdapter {
		int reg;

		public RegisterFocusListener (int reg) { this.reg = reg; }

		public void focusLost (FocusEvent fe)
		{
			// Only a typed value is written, not an old one shown before a run.
			int value = fields[reg+4].getBinary ();
			if (value != shown[reg+4]) {
				setregister (reg, value);
				fields[reg+4].setBinary (shown[reg+4] = getregister (reg));
			}
		}
	}
}
