/*
 * Runs small programs that store to and load from device registers, each reached as an offset from
 * %g1. It checks what the print window shows and the words the multiply/divide device returns.
 * Each helper assembles a program ending in a done loop, runs it there and reads results from the
 * 64-byte block out, which %l0 points at. The helper then closes the editor, so one test can run
 * several programs. The print window is cleared before each test so it holds only that test's
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The print device and the multiply/divide device, driven by programs on the CPU.
 */
public class DeviceTest {
	private JInternalFrame printframe;
	private JTextArea printarea;

	@Before
	public void start () throws Exception
	{
		Sim.start ();
		// The print window is among the windows open from the start; its one text area holds all
		// printed output.
		printframe = Sim.find (Sim.mainframe, JInternalFrame.class, f -> "IODevPrint".equals (f.getTitle ()));
		printarea = Sim.find (printframe, JTextArea.class, x -> true);
		Sim.click (printframe, "Clear");
	}

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	/**
	 * Run a program that starts with %g1 at the devices and %l0 at a block "out", and give the block.
	 */
	private static int[] run (String code, int words) throws Exception
	{
		// Only %hi of IODevPrintStrz goes into %g1, so each device address is formed as %g1 plus
		// its own %lo part.
		Sim.runprogram ("\t.global _start\n_start:\tsethi %hi(IODevPrintStrz), %g1\n\tsethi %hi(out), %l0\n\tor %l0, %lo(out), %l0\n" +
			code + "done:\tba done\n\tnop\n\t.align 4\nout:\t.skip 64\n");
		// Register 16 is %l0, which still points at out after the run.
		int out = Sim.first (SparcCPU.class).getregister (16);
		int[] got = new int[words];
		for (int i = 0; i < words; i ++) got[i] = BigEndianMemory.read32 (out + 4 * i);
		Sim.cleanup ();
		return got;
	}

	/**
	 * Run code, then print through printf with a format and argument words (a string argument is
	 * its label).
	 */
	private String printf (String code, String format, String args) throws Exception
	{
		// args begins with the address of fmt, followed by the argument words; storing the address
		// of args to IODevPrintfArgs prints them. Nothing is read back, so words is 0.
		run (code + "\tsethi %hi(args), %o0\n\tor %o0, %lo(args), %o0\n\tst %o0, [%g1+%lo(IODevPrintfArgs)]\n\tba done\n\tnop\n" +
			"fmt:\t.ascii \"" + format + "\"\n\t.byte 0\nstr:\t.ascii \"abcdef\"\n\t.byte 0\nab:\t.ascii \"ab\"\n\t.byte 0\n" +
			"\t.align 4\nargs:\t.word fmt, " + args + "\n", 0);
		return printarea.getText ();
	}

	/**
	 * Divide DH:DL by Div, storing UQ UR SQ SR in "out".
	 */
	private static int[] divide (int dh, int dl, int div) throws Exception
	{
		return run (Sim.set (dh, "%o0") + "\tst %o0, [%g1+%lo(IODevDivDH)]\n" + Sim.set (dl, "%o0") + "\tst %o0, [%g1+%lo(IODevDivDL)]\n" +
			Sim.set (div, "%o0") + "\tst %o0, [%g1+%lo(IODevDivDiv)]\n" +
			"\tld [%g1+%lo(IODevDivUQ)], %o1\n\tst %o1, [%l0]\n\tld [%g1+%lo(IODevDivUR)], %o1\n\tst %o1, [%l0+4]\n" +
			"\tld [%g1+%lo(IODevDivSQ)], %o1\n\tst %o1, [%l0+8]\n\tld [%g1+%lo(IODevDivSR)], %o1\n\tst %o1, [%l0+12]\n", 4);
	}

	@Test
	public void printdeviceprintsstoredvalues () throws Exception
	{
		String stores = "";
		for (String dev : new String[] { "Hex", "Int", "Uint" }) {
			// Each value in %o1 is stored to Hex, Int and Uint as a word, a halfword and a byte.
			// After each store, the string at out is printed: a 0x20 space followed by a zero
			// byte, which separates the values.
			for (String st : new String[] { "st", "sth", "stb" }) stores += "\t" + st + " %o1, [%g1+%lo(IODevPrint" + dev + ")]\n\tst %l0, [%g1+%lo(IODevPrintStrz)]\n";
		}
		printf (Sim.set (0x20000000, "%o0") + "\tst %o0, [%l0]\n" + Sim.set (0xFFFFABFB, "%o1") + stores,
			"%d %s %x %u%%\\n", "-42, ab, 255, 7");
		assertTrue (printframe.isVisible ());
		// 0xFFFFABFB as a word, its low halfword ABFB and its low byte FB print as signed -21509,
		// -21509 and -5, and as unsigned 4294945787, 44027 and 251. The format's \n comes out as
		// \r\n.
		assertEquals ("FFFFABFB ABFB FB -21509 -21509 -5 4294945787 44027 251 -42 ab ff 7%\r\n", printarea.getText ());

		File f = new File ("print.txt").getAbsoluteFile ();
		f.delete ();
		new File (f + ".1~").delete ();
		// The second Save As to the same file first keeps the earlier copy as print.txt.1~.
		for (int i = 0; i < 2; i ++) {
			Sim.choose (f);
			Sim.click (printframe, "Save As");
		}
		assertEquals (printarea.getText (), Files.readString (f.toPath ()));
		assertTrue (new File (f + ".1~").exists ());
		Sim.click (printframe, "Clear");
		assertEquals ("", printarea.getText ());
	}

	@Test
	public void printfconversionsflagswidthandprecision () throws Exception
	{
		// 0 passed for %s prints (nil), and 0x80000000 for %d prints the most negative int.
		assertEquals ("   42|42   |-0042|+42| 42|007|0xff|010|     abc|ab  |(nil)|Z|ABC|0x10|-2147483648\r\n",
			printf ("", "%5d|%-5d|%05d|%+d|% d|%.3d|%#x|%#o|%8.3s|%-4s|%s|%c|%X|%p|%d\\n",
				"42, 42, -42, 42, 42, 7, 255, 8, str, ab, 0, 0x5A, 0xABC, 0x10, 0x80000000"));
	}

	@Test
	public void muldivdevicegivesproductsandquotients () throws Exception
	{
		int[] p = run (Sim.set (-2, "%o0") + "\tst %o0, [%g1+%lo(IODevMulM1)]\n\tmov 3, %o0\n\tst %o0, [%g1+%lo(IODevMulM2)]\n" +
			"\tld [%g1+%lo(IODevMulUPH)], %o1\n\tst %o1, [%l0]\n\tld [%g1+%lo(IODevMulUPL)], %o1\n\tst %o1, [%l0+4]\n" +
			"\tld [%g1+%lo(IODevMulSPH)], %o1\n\tst %o1, [%l0+8]\n\tld [%g1+%lo(IODevMulSPL)], %o1\n\tst %o1, [%l0+12]\n", 4);
		// -2 times 3 gives unsigned 0xFFFFFFFE × 3 = 2:FFFFFFFA and signed -6 = FFFFFFFF:FFFFFFFA.
		// 100 / 7 gives quotient 14 and remainder 2 either way.
		assertEquals ("00000002 FFFFFFFA FFFFFFFF FFFFFFFA", hex (p));
		assertEquals ("0000000E 00000002 0000000E 00000002", hex (divide (0, 100, 7)));
	}

	@Test
	public void divisionroundingandlargedividends () throws Exception
	{
		// -7 / 2 gives -3 remainder -1, so the signed quotient is truncated toward zero.
		int[] q = divide (-1, -7, 2);
		assertEquals ("FFFFFFFD FFFFFFFF", hex (q[2], q[3]));
		// 2^63 / 0xFFFFFFFF unsigned is 0x80000000 remainder 0x80000000, which still fits a word.
		q = divide (0x80000000, 0, 0xFFFFFFFF);
		assertEquals ("80000000 80000000", hex (q[0], q[1]));
		// The full quotient is 0x7FFFFFFFFFFFFFFC remainder 1; UQ holds only its low word.
		q = divide (0xFFFFFFFF, 0xFFFFFFF9, 2);
		assertEquals ("FFFFFFFC 00000001", hex (q[0], q[1]));
	}

	/**
	 * Formats words as 8-digit hex, one space apart.
	 */
	private static String hex (int... v)
	{
		String s = "";
		for (int x : v) s += (s.isEmpty () ? "" : " ") + HexTextField.hexstring (x);
		return s;
	}
}
