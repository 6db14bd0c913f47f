/*
 * Drives a source editor's Open, Save (As) and close actions through file choosers and popups
 * answered from other threads. It checks that saving keeps numbered backups, and that a save
 * unable to make its backup leaves both the file and the edits untouched. It also checks that
 * unsaved changes are offered for saving before another file is opened or the editor is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The source editor opens, edits and saves files.
 */
public class SourceEditorTest {
	@Before
	public void start () throws Exception { Sim.start (); }

	@After
	public void cleanup () throws Exception { Sim.cleanup (); }

	/**
	 * Deletes the file and its first two backups so each run starts with none.
	 */
	private static File newfile (String name) throws Exception
	{
		File f = new File (name).getAbsoluteFile ();
		for (String n : new String[] { "", ".1~", ".2~" }) new File (f + n).delete ();
		return f;
	}

	@Test
	public void opensavesandkeepsnumberedbackups () throws Exception
	{
		File f = newfile ("edit.s");
		Files.writeString (f.toPath (), "\tnop\n");
		SourceEditor se = Sim.open ("Open Source Editor", SourceEditor.class);
		Sim.choose (f);
		Sim.click (se, "Open");
		assertEquals (f.getPath (), se.getTitle ());
		assertEquals ("\tnop\n", se.gettextstring ());

		JButton save = Sim.find (se, JButton.class, b -> "Save (As)".equals (b.getText ()));
		// Save is disabled until the text changes, and disabled again after each save.
		assertFalse (save.isEnabled ());
		for (int i = 0; i < 2; i ++) {
			Sim.type (Sim.area (se), "x");
			Sim.choose (f);
			Sim.click (save);
			assertFalse (save.isEnabled ());
		}
		assertEquals (se.gettextstring (), Files.readString (f.toPath ()));
		// The first save kept the original as .1~, and the second kept the one-x version (six
		// characters) as .2~, so later backups take higher numbers.
		assertEquals ("\tnop\n", Files.readString (new File (f + ".1~").toPath ()));
		assertEquals (6, Files.readString (new File (f + ".2~").toPath ()).length ());

		// a file whose backup name would be too long stays, and so do the changes, with an error
		File longname = newfile ("x".repeat (251) + ".s");
		// The name is 253 characters, 251 x's plus .s, so its .1~ backup name would be 256.
		Files.writeString (longname.toPath (), "\tnop\n");
		Sim.type (Sim.area (se), "x");
		Sim.choose (longname);
		Future<String> error = Sim.answer ("OK");
		Sim.click (save);
		assertTrue (error.get ().startsWith ("Error creating " + longname.getPath ()));
		assertEquals ("\tnop\n", Files.readString (longname.toPath ()));
		assertTrue (save.isEnabled ());
		// Closing with unsaved changes asks whether to save; No discards them.
		Future<String> discard = Sim.answer ("No");
		Sim.onedt (() -> { se.doDefaultCloseAction (); return null; });
		discard.get ();
	}

	@Test
	public void unsavedchangesofferedbeforeopenandclose () throws Exception
	{
		File other = newfile ("other.s");
		Files.writeString (other.toPath (), "\tretl\n");
		SourceEditor se = Sim.editor ("\tnop\n");
		Sim.type (Sim.area (se), "x");
		Sim.choose (other);
		// Open with unsaved changes asks first; Cancel leaves the text as it is and opens nothing.
		Future<String> q = Sim.answer ("Cancel");
		Sim.click (se, "Open");
		assertEquals ("Do you wish to save this new source file?", q.get ());
		assertTrue (se.gettextstring ().contains ("x"));

		// Yes, then no file chosen to save to, keeps the text too
		Sim.choose (other);
		q = Sim.answer ("Yes");
		Future<String> nosave = Sim.choose (null);
		Sim.click (se, "Open");
		q.get ();
		nosave.get ();
		assertTrue (se.gettextstring ().contains ("x"));

		File f = newfile ("closed.s");
		// On close, Yes saves to the chosen file and then the editor closes.
		q = Sim.answer ("Yes");
		Sim.choose (f);
		Sim.onedt (() -> { se.doDefaultCloseAction (); return null; });
		q.get ();
		assertEquals (se.gettextstring (), Files.readString (f.toPath ()));
		assertFalse (se.isVisible ());
	}
}
