/*
 * Runs programs on the first CPU window, mostly through Sim.runprogram, which stops at the done
 * line. It checks memory and registers by number: 8 to 15 are %o0 to %o7, 16 to 23 %l0 to %l7, 24
 * is %i0 and -1 is the PC. The tests cover calls with register windows, every branch condition
 * against computed flags, annulled delay slots, and multiply and divide through Y. They also cover
 * sign and zero extension on loads, faults that stop a run with a message, and values typed into
 * register fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Sparc CPU runs assembled programs.
 */
public class SparcCPUTest {
	private SparcCPU cpu;

	@Before
	public void start () throws Exception
	{
		Sim.start ();
		cpu = Sim.first (SparcCPU.class);
	}

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	@Test
	public void runsloopandsubroutinetobreakpoint () throws Exception
	{
		// sum adds %i0 down to 1 in a new window, 10 + 9 + ... + 1 = 55, and returns it in %o0
		// after restore.
		SourceEditor se = Sim.runprogram (
			"\t.global _start\n" +
			"_start:\tmov 10, %o0\n" +
			"\tcall sum\n" +
			"\tnop\n" +
			"\tsethi %hi(result), %o1\n" +
			"\tst %o0, [%o1+%lo(result)]\n" +
			"done:\tba done\n" +
			"\tnop\n" +
			"sum:\tsave %sp, -96, %sp\n" +
			"\tmov 0, %l0\n" +
			"loop:\tadd %l0, %i0, %l0\n" +
			"\tsubcc %i0, 1, %i0\n" +
			"\tbne loop\n" +
			"\tnop\n" +
			"\tmov %l0, %i0\n" +
			"\tret\n" +
			"\trestore\n" +
			"result:\t.word 0\n");
		assertEquals (Sim.addr (se, 7), cpu.getregister (-1));
		assertEquals (55, cpu.getregister (8));
		assertEquals (55, BigEndianMemory.read32 (Sim.addr (se, 18)));
		// %sp (register 14) is back at the memory size after the save and restore.
		assertEquals (BigEndianMemory.getsize (), cpu.getregister (14));
	}

	@Test
	public void branchesfollowconditioncodesandannulbit () throws Exception
	{
		String[] br = { "ba", "bn", "be", "bne", "bg", "ble", "bge", "bl", "bgu", "bleu", "bcc", "bcs", "bpos", "bneg", "bvc", "bvs" };
		// The pairs cover equal, less, greater, signed overflow both ways and an unsigned wrap.
		int[][] pairs = { { 5, 5 }, { 1, 2 }, { 2, 1 }, { 0x80000000, 1 }, { 0x7FFFFFFF, -1 }, { -1, 1 } };
		StringBuilder p = new StringBuilder ("\t.global _start\n_start:\tsethi %hi(out), %l0\n\tor %l0, %lo(out), %l0\n");
		for (int[] ab : pairs) {
			p.append (Sim.set (ab[0], "%l1") + Sim.set (ab[1], "%l2"));
			for (String b : br) {
				// Each label is made unique from the program's length so far.
				String t = "t" + p.length ();
				// A taken branch skips mov 0, so the stored byte is the 1 set in the delay slot;
				// not taken, mov 0 overwrites it. Each pair gives 16 bytes.
				p.append ("\tsubcc %l1, %l2, %g0\n\t" + b + " " + t + "\n\tmov 1, %o0\n\tmov 0, %o0\n" + t + ":\tstb %o0, [%l0]\n\tadd %l0, 1, %l0\n");
			}
		}
		// be,a runs its slot (+1); bne,a, ba,a and bn,a skip theirs; bne runs its slot (+16)
		p.append ("\tmov 0, %o1\n\tcmp %g0, %g0\n\tbe,a a1\n\tadd %o1, 1, %o1\na1:\tbne,a a2\n\tadd %o1, 2, %o1\n" +
			"a2:\tba,a a3\n\tadd %o1, 4, %o1\na3:\tbn,a a4\n\tadd %o1, 8, %o1\na4:\tbne a5\n\tadd %o1, 16, %o1\n" +
			"a5:\tnop\ndone:\tba done\n\tnop\nout:\t.skip 96\n");
		SourceEditor se = Sim.runprogram (p.toString ());
		int out = cpu.getregister (16);
		for (int[] ab : pairs) {
			int a = ab[0], b = ab[1];
			// V is the signed overflow of a - b, found by comparing the 64-bit and 32-bit
			// differences.
			boolean v = (long) a - b != a - b;
			boolean[] want = { true, false, a == b, a != b, a > b, a <= b, a >= b, a < b,
				Integer.compareUnsigned (a, b) > 0, Integer.compareUnsigned (a, b) <= 0,
				Integer.compareUnsigned (a, b) >= 0, Integer.compareUnsigned (a, b) < 0,
				a - b >= 0, a - b < 0, ! v, v };
			for (int i = 0; i < br.length; i ++) {
				// %l0 ended 96 bytes past out, after six pairs of 16 bytes each.
				assertEquals (br[i] + " " + a + "," + b, want[i] ? 1 : 0, BigEndianMemory.read8 (out - 96 + i));
			}
			out += 16;
		}
		// %o1 (register 9) is 1 + 16.
		assertEquals (17, cpu.getregister (9));
	}

	@Test
	public void multiplyanddividethroughy () throws Exception
	{
		Sim.runprogram ("\t.global _start\n" +
			"_start:\tmov -3, %o0\n\tmov 7, %o1\n" +
			"\tumul %o0, %o1, %l0\n\trdy %l1\n" +		// FFFFFFFD * 7 = 6:FFFFFFEB
			"\tsmulcc %o0, %o1, %l2\n\trdy %l3\n" +		// -3 * 7 = FFFFFFFF:FFFFFFEB, N set
			"\twry %g0, 1\n\tmov 4, %o1\n\tudiv %g0, %o1, %l4\n" +	// 1:00000000 / 4
			"\twry %g0, -1\n\tmov -7, %o0\n\tmov 2, %o1\n\tsdiv %o0, %o1, %l5\n" +	// -7 / 2 = -3
			"\twry %g0, 5\n\tudivcc %g0, %o1, %l6\n" +	// 5:0 / 2 overflows
			Sim.set (0x80000000, "%o2") + "\twry %o2, 0\n\tmov -1, %o2\n\tsdiv %g0, %o2, %l7\n" +	// -2^63 / -1 overflows
			"\tmov %g0, %i0\n\tbvs ov\n\tnop\n\tmov 1, %i0\n" +
			"ov:\n" + Sim.set (100000, "%o0") + Sim.set (300000, "%o1") +
			"\twry %o0, 0\n\tandcc %g0, %g0, %o4\n" + "\tmulscc %o4, %o1, %o4\n".repeat (32) + "\tmulscc %o4, %g0, %o4\n\trdy %o5\n" +
			"done:\tba done\n\tnop\n");
		// %l4 is 2^32 / 4. On overflow, %l6 and %l7 take the largest values, 0xFFFFFFFF unsigned
		// and 0x7FFFFFFF signed.
		int[] want = { 0xFFFFFFEB, 6, 0xFFFFFFEB, -1, 0x40000000, -3, -1, 0x7FFFFFFF };
		for (int i = 0; i < want.length; i ++) assertEquals ("%l" + i, want[i], cpu.getregister (16 + i));
		// The bvs skipped mov 1, %i0, so %i0 (register 24) stays 0.
		assertEquals ("udivcc sets V", 0, cpu.getregister (24));
		// The mulscc steps multiply 100000 (in Y) by 300000: 30,000,000,000 = 6:FC23AC00. The high
		// word is in %o4 (register 12) and the low word in %o5, read from Y.
		assertEquals (6, cpu.getregister (12));
		assertEquals (0xFC23AC00, cpu.getregister (13));
	}

	@Test
	public void loadsextendsignorzero () throws Exception
	{
		Sim.runprogram ("\t.global _start\n" +
			"_start:\tsethi %hi(data), %l0\n\tor %l0, %lo(data), %l0\n" +
			"\tldub [%l0], %o0\n\tldsb [%l0], %o1\n\tlduh [%l0], %o2\n\tldsh [%l0], %o3\n" +
			"\tldsb [%l0+3], %o4\n\tld [%l0], %o5\n\tldd [%l0], %l2\n" +
			"\tmov 9, %l4\n\tswap [%l0+4], %l4\n\tstd %l2, [%l0+8]\n\tld [%l0+4], %l5\n\tld [%l0+12], %l6\n" +
			"done:\tba done\n\tnop\n" +
			"data:\t.word 0x80FF7F01, 0x12345678, 0, 0\n");
		// From 0x80FF7F01: ldub gives 0x80, ldsb sign-extends to FFFFFF80, the halfwords give 80FF
		// and FFFF80FF, and the byte at +3 is 01.
		int[] want = { 0x80, 0xFFFFFF80, 0x80FF, 0xFFFF80FF, 1, 0x80FF7F01 };
		for (int i = 0; i < want.length; i ++) assertEquals ("%o" + i, want[i], cpu.getregister (8 + i));
		// ldd fills %l2 and %l3 (18, 19). swap leaves the old 0x12345678 in %l4 and puts 9 in
		// memory, which is read back into %l5. std puts %l3 at +12, which is read into %l6.
		assertEquals (0x80FF7F01, cpu.getregister (18));
		assertEquals (0x12345678, cpu.getregister (19));
		assertEquals (0x12345678, cpu.getregister (20));
		assertEquals (9, cpu.getregister (21));
		assertEquals (0x12345678, cpu.getregister (22));
	}

	@Test
	public void faultsstopwithmessage () throws Exception
	{
		// One editor is reassembled for each fault.
		SourceEditor se = Sim.editor ("");
		String[][] faults = {
			{ "\t.word 0", "Illegal instruction" },
			{ "\tld [%g0+2], %o0", "Unaligned address" },
			{ "\tjmp %g0+6", "Unaligned jump address" },
			{ "\tudiv %g0, %g0, %o0", "Division by zero" },
			{ "\trestore", "Restore with no window" },
			{ "\tldd [%g0+8], %o1", "Odd register" },
			{ "\tsethi %hi(0x200000), %o0\n\tld [%o0], %o1", "out of bounds" },
		};
		for (String[] f : faults) {
			Sim.settext (se, "\t.global _start\n_start:\tnop\n" + f[0] + "\n");
			Sim.click (se, "Assemble");
			// After Assemble the PC sits at _start's nop.
			int start = cpu.getregister (-1);
			Future<String> msg = Sim.answer ("OK");
			Sim.click (cpu, "Run");
			String said = msg.get ();
			assertTrue (said, said.contains (f[1]));
			int pc = cpu.getregister (-1);
			assertTrue (said, said.endsWith ("at PC " + HexTextField.hexstring (pc)));
			// The PC is left on the faulting instruction: start + 4, or start + 8 where a sethi
			// comes before it.
			assertTrue (f[0], (pc == start + 4) || (pc == start + 8));
		}
	}

	@Test
	public void typedvaluesreachregisters () throws Exception
	{
		SourceEditor se = Sim.assemble ("\t.global _start\n_start:\tmov 1, %o2\n\tmov 2, %o2\n\tmov 3, %o2\n");
		List<HexTextField> f = Sim.all (cpu, HexTextField.class);
		Sim.enter (f.get (0), HexTextField.hexstring (Sim.addr (se, 4)));		// PC
		Sim.enter (f.get (9), "abcd");			// %o1
		// Typing into %g0 changes nothing, and the field shows zero again.
		Sim.enter (f.get (4), "5");			// %g0 stays 0
		assertEquals (0xABCD, cpu.getregister (9));
		assertEquals (0, cpu.getregister (0));
		assertEquals ("00000000", f.get (4).getText ());
		Sim.click (cpu, "Step");
		assertEquals (3, cpu.getregister (10));
		assertEquals (Sim.addr (se, 3), cpu.getregister (-1));
	}
}
