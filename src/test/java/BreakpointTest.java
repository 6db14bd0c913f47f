/*
 * Checks breakpoints set with the check boxes beside an editor's lines. A Run halts at a ticked
 * line and can resume past it. Once the line is unticked, the program runs freely, and a fresh
 * assembly clears every tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Breakpoints ticked beside assembled lines.
 */
public class BreakpointTest {
	private static final String loop = "\t.global _start\n_start:\tmov 0, %o0\nloop:\tadd %o0, 1, %o0\n\tba loop\n\tnop\n";

	@Before
	public void start () throws Exception { Sim.start (); }

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	@Test
	public void runstopsattickedlineuntilunticked () throws Exception
	{
		SourceEditor se = Sim.editor (loop);
		SparcCPU cpu = Sim.runto (se, 3);
		assertEquals (0, cpu.getregister (8));

		// Run goes on from the breakpoint, once round the loop
		Sim.click (cpu, "Run");
		for (int i = 0; (i < 500) && ((cpu.getregister (8) == 0) || (cpu.getregister (-1) != Sim.addr (se, 3))); i ++) Thread.sleep (20);
		Thread.sleep (100);
		assertEquals (1, cpu.getregister (8));
		assertEquals (Sim.addr (se, 3), cpu.getregister (-1));

		Sim.click (Sim.breakpoint (se, 3));
		Sim.click (cpu, "Run");
		Thread.sleep (300);
		Sim.click (cpu, "Stop");
		Thread.sleep (100);
		int n = cpu.getregister (8);
		// Unticked, the loop runs without stopping, so %o0 passes 1000; after Stop it no longer
		// changes.
		assertTrue (n > 1000);
		Thread.sleep (100);
		assertEquals (n, cpu.getregister (8));
	}

	@Test
	public void newassemblyclearsbreakpoints () throws Exception
	{
		SourceEditor se = Sim.assemble (loop);
		Sim.click (Sim.breakpoint (se, 3));
		assertTrue (SparcSim.checkbreakpoints (Sim.addr (se, 3)));
		Sim.click (se, "Assemble");
		assertFalse (SparcSim.checkbreakpoints (Sim.addr (se, 3)));
		assertFalse (Sim.breakpoint (se, 3).isSelected ());
	}
}
