import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives SparcSim as a user does: started once per test JVM, buttons clicked, keys typed and
 * dialogs answered.
 */
public class Sim {
	public static JFrame mainframe;
	public static String gplnotice;		// what the GPL notice at the start said
	public static File startfile;		// the file named on the command line
	private static List<JInternalFrame> startframes;
	// Dialogs whose WINDOW_OPENED went through the event queue, after the COMPONENT_SHOWN that
	// resets an option pane's value: an answer sent before that would be lost.
	private static final Set<Window> opened = ConcurrentHashMap.newKeySet ();

	/**
	 * Start the program once, with no SparcSim.gpl, answering its GPL notice OK.
	 */
	public static synchronized void start () throws Exception
	{
		if (mainframe != null) return;
		startfile = new File ("start.s").getAbsoluteFile ();
		Files.writeString (startfile.toPath (), "! named on the command line\n");
		new File ("SparcSim.gpl").delete ();
		Toolkit.getDefaultToolkit ().addAWTEventListener (e -> {
			if (e.getID () == WindowEvent.WINDOW_OPENED) opened.add (((WindowEvent) e).getWindow ());
		}, AWTEvent.WINDOW_EVENT_MASK);
		Future<String> gpl = answer ("OK");
		SparcSim.main (new String[] { startfile.getPath () });
		gplnotice = gpl.get ();
		for (Frame f : Frame.getFrames ()) if (f instanceof SparcSim) mainframe = (JFrame) f;
		startframes = all (mainframe, JInternalFrame.class);
	}

	/**
	 * Close the windows a test opened.
	 */
	public static void cleanup () throws Exception
	{
		for (JInternalFrame f : all (mainframe, JInternalFrame.class)) {
			if (! startframes.contains (f)) onedt (() -> { f.doDefaultCloseAction (); return null; });
		}
	}

	/**
	 * Press the button of the next option dialog that shows, or with no button close the dialog,
	 * and give what it said.
	 */
	public static Future<String> answer (String button)
	{
		return ondialog (w -> {
			if (find (w, JOptionPane.class, x -> true) == null) return null;
			if (button == null) return () -> w.dispatchEvent (new WindowEvent (w, WindowEvent.WINDOW_CLOSING));
			AbstractButton b = find (w, AbstractButton.class, x -> button.equals (x.getText ()));
			return (b == null) ? null : b::doClick;
		});
	}

	/**
	 * Pick this file in the next file chooser that shows, or with no file cancel the next save
	 * chooser.
	 */
	public static Future<String> choose (File file)
	{
		return ondialog (w -> {
			JFileChooser c = find (w, JFileChooser.class, x -> (file != null) || (x.getDialogType () == JFileChooser.SAVE_DIALOG));
			if (c == null) return null;
			return (file == null) ? c::cancelSelection : () -> { c.setSelectedFile (file); c.approveSelection (); };
		});
	}

	private static Future<String> ondialog (Function<Window, Runnable> action)
	{
		FutureTask<String> task = new FutureTask<> (() -> {
			for (long end = System.currentTimeMillis () + 20000; System.currentTimeMillis () < end; Thread.sleep (20)) {
				for (Window w : Window.getWindows ()) {
					if (! (w instanceof JDialog) || ! w.isShowing () || ! opened.contains (w)) continue;
					Runnable r = action.apply (w);
					if (r == null) continue;
					JOptionPane p = find (w, JOptionPane.class, x -> true);
					String said = (p == null) ? "" : String.valueOf (p.getMessage ());
					SwingUtilities.invokeLater (r);
					while (w.isShowing ()) Thread.sleep (10);
					return said;
				}
			}
			throw new AssertionError ("no dialog showed");
		});
		new Thread (task).start ();
		return task;
	}

	/**
	 * Run on the event thread; a dialog nobody answers is closed and fails the test.
	 */
	public static <T> T onedt (Callable<T> c) throws Exception
	{
		FutureTask<T> t = new FutureTask<> (c);
		SwingUtilities.invokeLater (t);
		try {
			return t.get (20, TimeUnit.SECONDS);
		} catch (TimeoutException te) {
			StringBuilder said = new StringBuilder ("unanswered dialog:");
			while (! t.isDone ()) {
				said.append (' ').append (ondialog (w -> {
					List<JButton> b = all (w, JButton.class);
					return ((find (w, JOptionPane.class, x -> true) == null) || b.isEmpty ()) ? null : b.get (b.size () - 1)::doClick;
				}).get ());
			}
			throw new AssertionError (said);
		}
	}

	public static void click (AbstractButton b) throws Exception
	{
		assertTrue (b.getText () + " enabled", b.isEnabled ());
		onedt (() -> { b.doClick (); return null; });
	}

	public static void click (Component c, String text) throws Exception
	{
		click (find (c, AbstractButton.class, b -> text.equals (b.getText ())));
	}

	/**
	 * Keys pressed, typed and released, one character at a time.
	 */
	public static void type (JComponent c, String text) throws Exception
	{
		onedt (() -> {
			for (char ch : text.toCharArray ()) {
				int code = KeyEvent.getExtendedKeyCodeForChar (ch);
				long t = System.currentTimeMillis ();
				c.dispatchEvent (new KeyEvent (c, KeyEvent.KEY_PRESSED, t, 0, code, ch));
				c.dispatchEvent (new KeyEvent (c, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, ch));
				c.dispatchEvent (new KeyEvent (c, KeyEvent.KEY_RELEASED, t, 0, code, ch));
			}
			return null;
		});
	}

	/**
	 * Clear a field with backspaces from its end, type into it and leave it.
	 */
	public static void enter (JTextComponent f, String text) throws Exception
	{
		onedt (() -> { f.setCaretPosition (f.getText ().length ()); return null; });
		type (f, "\b".repeat (f.getText ().length ()) + text);
		onedt (() -> {
			for (FocusListener l : f.getFocusListeners ()) l.focusLost (new FocusEvent (f, FocusEvent.FOCUS_LOST));
			return null;
		});
	}

	public static <T> T find (Component c, Class<T> cls, java.util.function.Predicate<T> p)
	{
		for (T t : all (c, cls)) if (p.test (t)) return t;
		return null;
	}

	public static <T> List<T> all (Component c, Class<T> cls)
	{
		List<T> l = new ArrayList<> ();
		if (cls.isInstance (c)) l.add (cls.cast (c));
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents ()) l.addAll (all (k, cls));
		}
		return l;
	}

	/**
	 * Click a main window button and give the window it opened.
	 */
	public static <T extends JInternalFrame> T open (String button, Class<T> cls) throws Exception
	{
		List<T> before = all (mainframe, cls);
		click (mainframe, button);
		List<T> after = all (mainframe, cls);
		after.removeAll (before);
		return after.get (0);
	}

	/**
	 * A new source editor holding this text.
	 */
	public static SourceEditor editor (String text) throws Exception
	{
		SourceEditor se = open ("Open Source Editor", SourceEditor.class);
		settext (se, text);
		return se;
	}

	public static void settext (SourceEditor se, String text) throws Exception
	{
		onedt (() -> { area (se).setText (text); return null; });
	}

	public static JTextArea area (SourceEditor se)
	{
		return find (se, JTextArea.class, x -> true);
	}

	/**
	 * A new editor with this program, assembled.
	 */
	public static SourceEditor assemble (String text) throws Exception
	{
		SourceEditor se = editor (text);
		click (se, "Assemble");
		return se;
	}

	/**
	 * The first window of a class opened at the start.
	 */
	public static <T> T first (Class<T> cls)
	{
		for (JInternalFrame f : startframes) if (cls.isInstance (f)) return cls.cast (f);
		return null;
	}

	/**
	 * The assembler's label beside a line (1-based): its address and object code, or an error.
	 */
	public static JLabel asmlabel (SourceEditor se, int line)
	{
		List<JLabel> l = all (se, JLabel.class);
		return l.get (l.size () / 2 + line - 1);
	}

	public static int addr (SourceEditor se, int line)
	{
		return Integer.parseUnsignedInt (asmlabel (se, line).getText ().substring (0, 8), 16);
	}

	public static JCheckBox breakpoint (SourceEditor se, int line)
	{
		return all (se, JCheckBox.class).get (line - 1);
	}

	/**
	 * Wait until the line at the CPU's location turns green.
	 */
	public static void waitgreen (SourceEditor se, int line) throws Exception
	{
		for (int i = 0; i < 500; i ++) {
			if (onedt (() -> asmlabel (se, line).getForeground () == Color.GREEN)) return;
			Thread.sleep (20);
		}
		throw new AssertionError ("line " + line + " never turned green");
	}

	/**
	 * Assemble, tick a breakpoint at a line and Run the first CPU to it.
	 */
	public static SparcCPU runto (SourceEditor se, int line) throws Exception
	{
		SparcCPU cpu = first (SparcCPU.class);
		click (se, "Assemble");
		click (breakpoint (se, line));
		click (cpu, "Run");
		waitgreen (se, line);
		return cpu;
	}

	/**
	 * A new editor with this program, run to its line "done:".
	 */
	public static SourceEditor runprogram (String text) throws Exception
	{
		SourceEditor se = editor (text);
		runto (se, text.substring (0, text.indexOf ("\ndone:")).split ("\n").length + 1);
		return se;
	}

	/**
	 * Instructions that set a register to a 32-bit value.
	 */
	public static String set (int value, String reg)
	{
		return String.format ("\tsethi %%hi(0x%08X), %s\n\tor %s, %%lo(0x%08X), %s\n", value, reg, reg, value, reg);
	}
}
