/*
 * JUnit tests that drive the simulator's Swing windows through the Sim helper, which is started
 * before and cleaned up after each test. They check the startup notice and windows, that menu
 * buttons open further windows linked to the first ones, that exiting asks first and honours No or
 * Cancel, and the About notice. Each dialog answer is queued with Sim.answer before the click that
 * raises the dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JInternalFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start, opening more windows, exit and About.
 */
public class StartTest {
	@Before
	public void start () throws Exception { Sim.start (); }

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	@Test
	public void startshowsnoticethenmainwindow () throws Exception
	{
		assertTrue (Sim.gplnotice.contains ("GNU General Public License"));
		assertTrue (new File ("SparcSim.gpl").exists ());
		// The menu bar must hold exactly five buttons.
		assertEquals (5, Sim.all (Sim.mainframe.getJMenuBar (), JButton.class).size ());
		assertTrue (Sim.first (BigEndianMemory.class).isVisible ());
		assertTrue (Sim.first (SparcCPU.class).isVisible ());
		SourceEditor se = Sim.first (SourceEditor.class);
		assertEquals (Sim.startfile.getPath (), se.getTitle ());
		// The first editor shows the file named at startup, with its path as the title and its
		// content as the text.
		assertEquals ("! named on the command line\n", se.gettextstring ());

		// the background picture, light grey, is drawn once it has loaded
		MainPane pane = (MainPane) Sim.mainframe.getContentPane ();
		int grey = 0;
		// Polls up to 100 times at 50 ms, about 5 seconds, because the picture is drawn only after
		// it loads.
		for (int tries = 0; (grey < 10000) && (tries < 100); tries ++) {
			Thread.sleep (50);
			BufferedImage img = new BufferedImage (pane.getWidth (), pane.getHeight (), BufferedImage.TYPE_INT_RGB);
			Sim.onedt (() -> { pane.paint (img.getGraphics ()); return null; });
			grey = 0;
			// Only every fourth pixel each way is sampled, so 10000 grey samples need roughly
			// 160000 pixels of picture.
			for (int x = 0; x < img.getWidth (); x += 4) {
				for (int y = 0; y < img.getHeight (); y += 4) {
					int p = img.getRGB (x, y) & 0xFFFFFF;
					// A pixel counts when red, green and blue are equal and within 3 of 0xD3:
					// 0xD1D1D1 counts, 0xD3D2D3 does not.
					if (Math.abs ((p & 0xFF) - 0xD3) < 4 && p == (p & 0xFF) * 0x010101) grey ++;
				}
			}
		}
		assertTrue ("picture drawn: " + grey + " grey points", grey >= 10000);
	}

	@Test
	public void buttonsopenmorewindows () throws Exception
	{
		SourceEditor se = Sim.open ("Open Source Editor", SourceEditor.class);
		SparcCPU cpu = Sim.open ("Open Sparc CPU", SparcCPU.class);
		BigEndianMemory mem = Sim.open ("Open Memory Viewer", BigEndianMemory.class);
		assertTrue (se.isVisible () && cpu.isVisible () && mem.isVisible ());

		// the new editor is assembled and the new CPU reset to _start with the first one
		Sim.settext (se, "\t.global _start\n\tnop\n_start:\tnop\n");
		Sim.click (se, "Assemble");
		assertEquals (Sim.addr (se, 3), cpu.getregister (-1));
		assertEquals (Sim.addr (se, 3), Sim.first (SparcCPU.class).getregister (-1));
	}

	@Test
	public void exitaskedfirstandcancelkeepsrunning () throws Exception
	{
		Future<String> q = Sim.answer ("No");
		Sim.click (Sim.mainframe.getJMenuBar (), "Exit Simulator");
		assertTrue (q.get ().contains ("exit"));

		// an editor with unsaved changes asks, and Cancel keeps the program running
		SourceEditor se = Sim.editor ("");
		Sim.type (Sim.area (se), "x");
		q = Sim.answer ("Yes");
		// Both answers are queued before the click: Yes to the exit question, then Cancel to the
		// save question.
		Future<String> save = Sim.answer ("Cancel");
		Sim.click (Sim.mainframe.getJMenuBar (), "Exit Simulator");
		q.get ();
		assertTrue (save.get ().contains ("save this new source file"));
		assertTrue (Sim.mainframe.isShowing () && se.isVisible ());

		// so does closing the main window, then the editor's question
		q = Sim.answer (null);
		Sim.onedt (() -> { Sim.mainframe.dispatchEvent (new WindowEvent (Sim.mainframe, WindowEvent.WINDOW_CLOSING)); return null; });
		assertTrue (q.get ().contains ("save this new source file"));
		assertTrue (Sim.mainframe.isShowing () && se.isVisible ());

		// Answering No to the save question closes the editor without saving.
		q = Sim.answer ("No");
		Sim.onedt (() -> { se.doDefaultCloseAction (); return null; });
		q.get ();
		assertFalse (se.isVisible ());
	}

	@Test
	public void aboutshowsnotice () throws Exception
	{
		Future<String> q = Sim.answer ("OK");
		Sim.click (Sim.mainframe.getJMenuBar (), "About");
		// The About text must include the program name and version.
		assertTrue (q.get ().contains ("SparcSim v38 - Sparc Simulator"));
	}
}
