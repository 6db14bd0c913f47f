/*
 * Drives the assembler through the Sim helper. Each test puts a program into a new editor, clicks
 * Assemble and then checks three things: the label beside each line (an address and object code,
 * or an error in red), the words placed in memory from 0x4000, and the CPU's PC. Programs need a
 * global _start. The tests cover forward references, symbols shared between editors, macros,
 * includes and expressions. Popups are answered from another thread that is set waiting before the
 * click that raises them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Assemble button and the assembler's rules.
 */
public class AssembleTest {
	@Before
	public void start () throws Exception { Sim.start (); }

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	/**
	 * Gives the text of the assembler label beside a 1-based line: "AAAAAAAA CCCCCCCC" for
	 * assembled code, or the message for an error.
	 */
	private static String code (SourceEditor se, int line)
	{
		return Sim.asmlabel (se, line).getText ();
	}

	@Test
	public void assemblestwopassesintomemory () throws Exception
	{
		// The ba refers to next before next is defined, so the result depends on a second pass:
		// next lands at 0x400C, three words after 0x4000, which gives displacement 3 in 10800003.
		SourceEditor se = Sim.assemble ("\t.global _start\n_start:\tba next\n\tnop\n\t.word 7\nnext:\tmov 5, %o0\n");
		assertEquals ("00004000 10800003", code (se, 2));
		assertEquals ("00004008 00000007", code (se, 4));
		assertEquals ("0000400C 90002005", code (se, 5));
		assertEquals (0x90002005, BigEndianMemory.read32 (0x400C));
		// Assembling sets the first CPU's PC (register -1) to _start and turns that line's label
		// green.
		assertEquals (0x4000, Sim.first (SparcCPU.class).getregister (-1));
		assertEquals (Color.GREEN, Sim.asmlabel (se, 2).getForeground ());
	}

	@Test
	public void datadirectivesandjumpforms () throws Exception
	{
		SourceEditor se = Sim.assemble ("\t.global _start\n_start:\tjmpl %o7+8, %g0\n\tjmp %o7+8\n\tcall %o1+4\n" +
			"\t.word 5\n\t.word 1, 2\n\t.half 0x1234, -1\n\t.byte 1, 2, 'a'\n");
		assertEquals ("00004000 81C3E008", code (se, 2));
		assertEquals ("00004004 81C3E008", code (se, 3));
		assertEquals ("00004008 9FC26004", code (se, 4));
		// Data starts at 0x400C, after three instructions. The .half pair packs into 0x1234FFFF.
		// The three .byte values fill only the top three bytes of the last word, so its low byte
		// is masked off.
		int[] words = { 5, 1, 2, 0x1234FFFF, 0x01026100 };
		for (int i = 0; i < words.length; i ++) assertEquals (words[i], BigEndianMemory.read32 (0x400C + 4 * i) & ((i == 4) ? 0xFFFFFF00 : -1));
	}

	@Test
	public void globalsymbolsjoineditorsinopeningorder () throws Exception
	{
		SourceEditor a = Sim.editor ("\t.global _start\n_start:\tsethi %hi(data), %o0\n\tcall sub\n\tnop\n");
		SourceEditor b = Sim.editor ("\t.global data, sub\nsub:\tretl\n\tnop\ndata:\t.word 0x55\n");
		// Assembling b also assembles a, which was opened first, so a's three words come first and
		// b's retl lands at 0x400C.
		Sim.click (b, "Assemble");
		assertEquals (0x400C, Sim.addr (b, 2));
		// data follows retl and nop at 0x4014, and sethi takes its upper 22 bits: 0x4014 >> 10 =
		// 0x10. call sub jumps 8 bytes (two words) from 0x4004.
		assertEquals ("00004000 " + HexTextField.hexstring (0x11000000 + (0x4014 >> 10)), code (a, 2));
		assertEquals ("00004004 40000002", code (a, 3));
	}

	@Test
	public void errorsshowredandinpopupsuntilcancel () throws Exception
	{
		// The answerer must be waiting before the click, since the click returns only once the
		// popup is gone. Only the first error pops up, with its line number, and Cancel stops the
		// rest.
		Future<String> popup = Sim.answer ("Cancel");
		SourceEditor se = Sim.assemble ("\t.global _start\n_start:\tnop\nx:\tnop\nx:\tnop\n\tmov nothere, %o0\n\tmov 5000, %o0\n");
		assertEquals ("Symbol multiple definition\n   4", popup.get ());
		// 5000 lies outside the signed 13-bit immediate range, -4096 to 4095.
		String[] said = { "Symbol multiple definition", "Undefined symbol nothere", "Immediate value 5000 out of range" };
		for (int i = 0; i < said.length; i ++) {
			assertEquals (said[i], code (se, 4 + i));
			assertEquals (Color.RED, Sim.asmlabel (se, 4 + i).getForeground ());
		}
	}

	@Test
	public void macrosincludesanddefinitions () throws Exception
	{
		File inc = new File ("inc.s").getAbsoluteFile ();
		Files.writeString (inc.toPath (), "\t.word 0x11223344\n");
		SourceEditor se = Sim.assemble ("\t.macro addto reg, n\n\tadd reg, n, reg\n\t.endm\n\t.global _start\n" +
			"_start:\taddto %o1, 3\n\t.include \"" + inc + "\"\n\tdefine(ptr, o3)\n\tmov 7, %ptr\n" +
			"\t.macro twonops\n\tnop\n\tnop\n\t.endm\n\ttwonops\n\tmov 1, %o0\n");
		// The macro call expands to add %o1, 3, %o1. The included word takes 0x4004, and the
		// define line takes no space, so mov 7, %o3 sits at 0x4008.
		assertEquals ("00004000 92026003", code (se, 5));
		assertEquals ("00004004 11223344", code (se, 6));
		assertEquals ("00004008 96002007", code (se, 8));
		assertEquals ("0000400C 80000000", code (se, 13));
		assertEquals ("00004014 90002001", code (se, 14));
	}

	@Test
	public void expressionsequatesandhilo () throws Exception
	{
		Sim.assemble ("\t.global _start\n_start:\tsethi %hi(0x12345678), %o0\n\tor %o0, %lo(0x12345678), %o0\n" +
			"n = 6\n\t.word 2+3*4, (1<<4)|3, n*2, -n, ~0 & 0xF0, .\n\t.align 8\n\t.skip 3\nhere:\t.byte here - 0x4000\n");
		// %hi and %lo split 0x12345678 into 0x48D15 and 0x278. 2+3*4 is expected as 20, that is
		// (2+3)*4, so operators are taken left to right. The "." word holds its own address:
		// 0x4008 + 5*4 = 0x401C.
		int[] words = { 0x11048D15, 0x90122278, 20, 19, 12, -6, 0xF0, 0x401C };
		for (int i = 0; i < words.length; i ++) assertEquals (words[i], BigEndianMemory.read32 (0x4000 + 4 * i));
		// .align 8 leaves 0x4020 unchanged and .skip 3 puts here at 0x4023, so the byte stored is
		// 0x23.
		assertEquals (0x23, BigEndianMemory.read8 (0x4023));
	}

	@Test
	public void missingstartisreported () throws Exception
	{
		Future<String> popup = Sim.answer ("OK");
		Sim.assemble ("\tnop\n");
		assertTrue (popup.get ().contains ("No global symbol _start defined"));
	}
}
