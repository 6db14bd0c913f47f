/*
 * Opens a memory viewer and checks that it shows a range of words with their characters and
 * follows stores made by a running program. It also checks that the range rounds to whole 16-byte
 * rows capped at 256 bytes, and that typed hex is written back to memory.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Memory viewers show and change memory.
 */
public class MemoryViewerTest {
	private BigEndianMemory mem;

	@Before
	public void start () throws Exception
	{
		Sim.start ();
		mem = Sim.open ("Open Memory Viewer", BigEndianMemory.class);
	}

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	/**
	 * Fields 0 and 1 are the range's start and end. The list is fetched again after each entry
	 * because changing the range replaces the word fields.
	 */
	private List<HexTextField> range (String start, String end) throws Exception
	{
		Sim.enter (Sim.all (mem, HexTextField.class).get (0), start);
		Sim.enter (Sim.all (mem, HexTextField.class).get (1), end);
		return Sim.all (mem, HexTextField.class);
	}

	@Test
	public void showsmemoryfollowswritesandtakestypedwords () throws Exception
	{
		SourceEditor se = Sim.assemble ("\t.global _start\n_start:\tsethi %hi(data), %o0\n\tmov 0x41, %o1\n" +
			"\tstb %o1, [%o0+%lo(data)]\ndone:\tba done\n\tnop\n\t.align 16\ndata:\t.word 0x12345678, 0x5A5A5A5A\n");
		int data = Sim.addr (se, 8);
		String hex = HexTextField.hexstring (data);
		List<HexTextField> f = range (hex, hex);
		// Six fields: the start, the end and one row of four words.
		assertEquals (6, f.size ());
		assertEquals ("12345678", f.get (2).getText ());
		assertEquals ("5A5A5A5A", f.get (3).getText ());
		// The character line shows one character per byte, with a dot for 0x12: ".4Vx" for
		// 12345678 and "ZZZZ" for 5A5A5A5A.
		JLabel chars = Sim.find (mem, JLabel.class, l -> l.getText ().startsWith (".4Vx"));
		assertEquals (".4VxZZZZ", chars.getText ());

		// The stb of 0x41 changes only the first byte, which shows as A.
		Sim.runto (se, 5);
		assertEquals ("41345678", f.get (2).getText ());
		assertEquals ("A4VxZZZZ", chars.getText ());

		Sim.enter (f.get (3), "cafebabe");
		assertEquals (0xCAFEBABE, BigEndianMemory.read32 (data + 4));
	}

	@Test
	public void rangeroundstorowsandstopsat256bytes () throws Exception
	{
		List<HexTextField> f = range ("4003", "4011");
		// 4003 rounds down to 4000, and 4011 rounds up to the end of its row, 401F: two rows of
		// four words.
		assertEquals ("00004000 0000401F", f.get (0).getText () + " " + f.get (1).getText ());
		assertEquals (2 + 8, f.size ());
		Sim.enter (f.get (1), "FFFF");
		f = Sim.all (mem, HexTextField.class);
		assertEquals ("00004000 000040FF", f.get (0).getText () + " " + f.get (1).getText ());
		// FFFF is cut to 256 bytes from 4000, which is 64 words.
		assertEquals (2 + 64, f.size ());
	}

	@Test
	public void hexfieldstakehexdigitsonly () throws Exception
	{
		HexTextField f = range ("4000", "400F").get (2);
		// The non-hex g is dropped.
		Sim.enter (f, "12ag");
		assertEquals ("0000012A", f.getText ());
		assertEquals (0x12A, BigEndianMemory.read32 (0x4000));
	}
}
