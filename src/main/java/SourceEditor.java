/*
 * Shows assembly source text in an internal frame, with a gutter of line numbers, assembler-output
 * labels and breakpoint checkboxes, one row per text line. The buttons open a file, save it with
 * numbered backups of any existing file, and run SparcSim.compileall. The first key typed after a
 * load, save or gutter rebuild marks the text changed and empties the gutter. Before the per-line
 * calls objcode and errormsg can be used, resetasminfo must rebuild the gutter for the current
 * line count; updatecpulocation then colours labels whose address matches a CPU location. The
 * changesmade and sourcefile fields link loading, saving and the close prompt, and the two static
 * directory fields are shared by every editor instance.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SourceEditor extends JInternalFrame {
    private JInternalFrame sourceframe;
    private Container sourcepanel;
    /**
     * Both arrays are indexed by source line number minus one, stay null until the first
     * resetasminfo, and are replaced on each rebuild.
     */
    private BptButton bptbuttonarray[];
    private JLabel assemblerlabelarray[];
    private JTextArea sourcetextarea;
    private JPanel bptbuttonpanel, assemblerlabelpanel, linenumberpanel;
    /**
     * loaddress and hiaddress hold the lowest and highest address seen by objcode since the last
     * reset, with both zero meaning none yet; sourcetextheight and sourcetextwidth are pixels per
     * text row and per character.
     */
    private int linecount, loaddress, hiaddress, sourcetextheight, sourcetextwidth;
    /**
     * Its length of four sets both the width of the line-number column in characters and the
     * padding of each number.
     */
    private final String linenumberspaces = "    ";
    /**
     * Counted in characters; it is multiplied by sourcetextwidth to get pixels.
     */
    private final int assemblerlabelwidth = 20;
    private final int defaulttextareawidth = 60;
    private final int defaulttextarealines = 20;
    private JButton openbutton, savebutton, compilebutton;
    private boolean changesmade;
    private File sourcefile;
    /**
     * Static, so every editor shares them; each is used only when no sourcefile is set.
     */
    private static File lastmanualsavedirectory = null;
    private static File lastmanualopendirectory = null;

    public SourceEditor() {
	super("Source Editor", true, true, true, true);
	sourceframe = this;
	sourcepanel = sourceframe.getContentPane();

	// create source-code display and assembler-output panels:

	bptbuttonpanel = new JPanel();
	assemblerlabelpanel = new JPanel();
	linenumberpanel = new JPanel();
	sourcetextarea = new JTextArea();
	sourcetextarea.setFont(SparcSim.monofont);

	sourcetextarea.addKeyListener(new SourceTextListener());
	// Gutter rows are placed at multiples of this height so they line up with text lines, which
	// holds only while the text area keeps this same font.
	sourcetextheight = sourceframe.getFontMetrics(SparcSim.monofont).getHeight();
	sourcetextwidth = sourceframe.getFontMetrics(SparcSim.monofont).charWidth('m');

	// Gutter columns from left to right: line numbers, assembler output, breakpoint checkboxes.
	JPanel innerigppanel = new JPanel();
	innerigppanel.setLayout(new BoxLayout(innerigppanel, BoxLayout.X_AXIS));
	innerigppanel.add(linenumberpanel);
	innerigppanel.add(assemblerlabelpanel);
	innerigppanel.add(bptbuttonpanel);

	JPanel mainigppanel = new JPanel();
	GridBagLayout igplayout = new GridBagLayout();
	GridBagConstraints igpconstraints = new GridBagConstraints();
	mainigppanel.setLayout(igplayout);
	igpconstraints.weighty = 1.0;
	// The gutter takes the next-to-last column at fixed width (weightx 0), and the text area
	// takes the rest and absorbs extra space.
	igpconstraints.gridheight = GridBagConstraints.REMAINDER;
	igpconstraints.anchor = GridBagConstraints.NORTH;
	igpconstraints.fill = GridBagConstraints.NONE;
	igpconstraints.gridwidth = GridBagConstraints.RELATIVE;
	igpconstraints.weightx = 0.0;
	igplayout.setConstraints(innerigppanel, igpconstraints);
	mainigppanel.add(innerigppanel);
	igpconstraints.fill = GridBagConstraints.BOTH;
	igpconstraints.gridwidth = GridBagConstraints.REMAINDER;
	igpconstraints.weightx = 1.0;
	igplayout.setConstraints(sourcetextarea, igpconstraints);
	mainigppanel.add(sourcetextarea);

	// The gutter and the text sit in one panel inside the scroll pane, so they scroll together.
	JScrollPane textscrollpanel = new JScrollPane(mainigppanel);

	openbutton = new JButton("Open");
	openbutton.addActionListener(new OpenButtonListener());
	savebutton = new JButton("Save (As)");
	savebutton.addActionListener(new SaveButtonListener());
	compilebutton = new JButton("Assemble");
	compilebutton.addActionListener(new CompileButtonListener());

	JPanel bottompanel = new JPanel();
	bottompanel.setLayout(new FlowLayout());
	bottompanel.add(openbutton);
	bottompanel.add(savebutton);
	bottompanel.add(compilebutton);

	GridBagLayout layout = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
	sourcepanel.setLayout(layout);
	constraints.weightx = 1.0;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.gridheight = GridBagConstraints.RELATIVE;
	constraints.weighty = 1.0;
	layout.setConstraints(textscrollpanel, constraints);
	sourcepanel.add(textscrollpanel);
	constraints.fill = GridBagConstraints.NONE;
	constraints.gridheight = GridBagConstraints.REMAINDER;
	constraints.weighty = 0.0;
	layout.setConstraints(bottompanel, constraints);
	sourcepanel.add(bottompanel);
	// Example: with a character width of 8 and a line height of 16, the width is 8 * (1 + 4 + 20 +
	// 60) + 16 = 696 and the height is 16 * 20 + 50 = 370.
	sourceframe.setSize
		(sourcetextwidth * (1 + linenumberspaces.length() + assemblerlabelwidth + defaulttextareawidth)
			 + sourcetextheight, // scrollbar width
		 sourcetextheight * defaulttextarealines + 50); // 50 is rough extra height for bottom panel, etc.
	sourceframe.addInternalFrameListener(new SourceEditorListener());
	sourceframe.setVisible(true);
	// Saving stays disabled until the first typed key sets changesmade.
	changesmade = false;
	savebutton.setEnabled(false);
	sourcefile = null;
    }

    /**
     * Returns false when the user cancels the save prompt, when the file can't be opened (the
     * previous sourcefile is then restored), or when reading fails.
     */
    public boolean openfile(String filename) {
	FileInputStream inputstream = null;
	InputStreamReader reader = null;

	if (!maybesavechanges(JOptionPane.YES_NO_CANCEL_OPTION)) {
	    return false;
	}
	File oldsourcefile = sourcefile;
	sourcefile = new File(filename);
	try {
	    inputstream = new FileInputStream(sourcefile);
	} catch (IOException excp) {
	    JOptionPane.showMessageDialog(null, "Error opening " + sourcefile.getAbsolutePath() + ": " + excp.getMessage());
	    sourcefile = oldsourcefile;
	    return false;
	}
	reader = new InputStreamReader(inputstream);
	try {
	    // Reads in 4096-character chunks and appends each one, stopping when read returns -1 at
	    // end of file; the reader decodes with the platform default charset.
	    char cbuf[] = new char[4096];
	    int read;
	    sourcetextarea.setText("");
	    while ((read = reader.read(cbuf, 0, cbuf.length)) > 0) {
		sourcetextarea.append(new String(cbuf, 0, read));
	    }
	    // Closing the reader also closes the underlying stream.
	    reader.close();
	} catch (IOException excp) {
	    JOptionPane.showMessageDialog(null, "Error reading " + sourcefile.getAbsolutePath() + ": " + excp.getMessage());
	    try {
		inputstream.close();
	    } catch (IOException closeexcp) { }
	    return false;
	}
	String fullpathname = sourcefile.getAbsolutePath();
	sourceframe.setTitle(fullpathname);
	// Stored by absolute path, so getsourcename and later dialogs show the full path.
	sourcefile = new File(fullpathname);
	changesmade = false;
	savebutton.setEnabled(false);
	return true;
    }

    /**
     * The option type is passed straight to the dialog: openfile asks Yes/No/Cancel, and the close
     * handler asks only Yes/No.
     */
    public boolean maybesavechanges(int optiontype) {
	// returns true if the changes may be discarded (saved, or otherwise)
	// returns false if the user cancels the confirmation dialog

	String msg;
	if (!changesmade) {
	    return true;
	}
	if (sourcefile == null) {
	    msg = "Do you wish to save this new source file?";
	} else {
	    msg = "Do you wish to save changes to " + sourcefile.getAbsolutePath() + "?";
	}

	// Closing the dialog counts as Cancel, and Yes as Cancel unless the text is saved. Any other
	// result throws IllegalArgumentException.
	switch (JOptionPane.showConfirmDialog
		(sourceframe, msg, "Closing source editor", optiontype)) {
	case JOptionPane.YES_OPTION:
	    // Yes returns the result of the save, so a dismissed chooser or a failed write keeps the
	    // text and reports false.
	    return writesourcefile();
	case JOptionPane.NO_OPTION:
	    return true;
	case JOptionPane.CLOSED_OPTION:
	case JOptionPane.CANCEL_OPTION:
	    return false;
	default:
	    throw (new IllegalArgumentException());
	}
    }

    /**
     * The save chooser is always shown, even when a file is already known, so this acts as Save
     * As; it preselects the current file or else the last save directory.
     */
    private boolean writesourcefile() {
	// returns true once the text is written to a file
	JFileChooser chooser = new JFileChooser();
	if (sourcefile != null) {
	    chooser.setSelectedFile(sourcefile);
	} else if (lastmanualsavedirectory != null) {
	    chooser.setSelectedFile(lastmanualsavedirectory);
	}
	chooser.setDialogTitle("Save source to file");
	if (chooser.showSaveDialog(sourceframe) == JFileChooser.APPROVE_OPTION) {
	    int backupcount = 0;
	    FileOutputStream outputstream = null;
	    // Both fields are updated as soon as a file is approved, before the write succeeds.
	    sourcefile = chooser.getSelectedFile();
	    lastmanualsavedirectory = sourcefile.getParentFile();
	    try {
		// An existing file is kept as a numbered backup before writing, using the first free
		// suffix: "prog.s" moves to "prog.s.1~", or to "prog.s.2~" if that exists, and so on. A file
		// that can't be moved to a free suffix is an error.
		while (!sourcefile.createNewFile()) {
		    File intermedfile = new File(sourcefile.getAbsolutePath() + "." + (++backupcount) + "~");
		    // After a successful rename, break leaves the loop without calling createNewFile
		    // again; the FileOutputStream below then creates the file.
		    if (!intermedfile.exists() && sourcefile.renameTo(intermedfile)) {
			break;
		    }
		    // If the suffix exists, the loop tries the next number; if it doesn't exist, the
		    // rename itself failed.
		    if (!intermedfile.exists()) {
			throw new IOException("cannot rename it to " + intermedfile.getName());
		    }
		}
		outputstream = new FileOutputStream(sourcefile);
	    } catch (IOException excp) {
		JOptionPane.showMessageDialog(null, "Error creating " +
			sourcefile.getAbsolutePath() + ": " + excp.getMessage());
	    }
	    // A null stream means creation failed and a message was already shown, so control falls
	    // through to return false.
	    if (outputstream != null) {
		OutputStreamWriter writer = new OutputStreamWriter(outputstream);
		try {
		    writer.write(sourcetextarea.getText());
		    // Closing the writer flushes the text and closes the stream.
		    writer.close();
		} catch (IOException excp) {
		    JOptionPane.showMessageDialog(null, "Error writing " +
			    sourcefile.getAbsolutePath() + ": " + excp.getMessage());
		    try {
			outputstream.close();
		    } catch (IOException closeexcp) { }
		    return false;
		}
		sourceframe.setTitle(sourcefile.getAbsolutePath());
		changesmade = false;
		savebutton.setEnabled(false);
		return true;
	    }
	}
	return false;
    }

    private class OpenButtonListener implements ActionListener {

	/**
	 * Preselects the current file or else the last open directory; that directory is recorded
	 * before openfile runs, even if opening then fails, and openfile's result is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
	    JFileChooser chooser = new JFileChooser();
	    if (sourcefile != null) {
		chooser.setSelectedFile(sourcefile);
	    } else if (lastmanualopendirectory != null) {
		chooser.setSelectedFile(lastmanualopendirectory);
	    }
	    chooser.setDialogTitle("Open source file");
	    if (chooser.showOpenDialog(sourceframe) == JFileChooser.APPROVE_OPTION) {
		lastmanualopendirectory = chooser.getSelectedFile().getParentFile();
		openfile(chooser.getSelectedFile().getAbsolutePath());
	    }
	}
    }


    private class SaveButtonListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // The result is ignored; writesourcefile reports its own errors in dialogs.
	    writesourcefile();
	}
    }

    public String getsourcename() {
        if (sourcefile == null) {
            // An empty string means the text has never been loaded or saved.
            return "";
        } else {
            return sourcefile.getAbsolutePath();
        }
    }

    public String gettextstring() {
        return sourcetextarea.getText();
    }

    private class CompileButtonListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // The editor's unsaved text is available to other code through gettextstring.
	    SparcSim.compileall();
	}
    }

    private class SourceEditorListener extends InternalFrameAdapter {
	public void internalFrameClosing(InternalFrameEvent event) {
	    if (changesmade) {
		// The answer is not used, so this handler does not stop the frame from closing.
		maybesavechanges(JOptionPane.YES_NO_OPTION);
	    }
	}
    }


    private class SourceTextListener extends KeyAdapter {
	public void keyTyped(KeyEvent e) {
	    // Only the first typed key after a load, save or rebuild has an effect: the gutter is
	    // emptied, since its rows may no longer match the lines, and saving is enabled.
	    if (!changesmade) {
		bptbuttonpanel.removeAll();
		assemblerlabelpanel.removeAll();
		linenumberpanel.removeAll();
		changesmade = true;
		savebutton.setEnabled(true);
	    }
	}
    }

    /**
     * Rebuilds the gutter with one row per current text line, and each column's preferred height
     * is linecount * line height, so 30 lines at 16 pixels gives 480. New arrays replace the old
     * ones, so earlier addresses and ticked breakpoints are dropped.
     */
    public void resetasminfo() {
	linecount = sourcetextarea.getLineCount();
	bptbuttonpanel.removeAll();
	assemblerlabelpanel.removeAll();
	linenumberpanel.removeAll();
	if (linecount <= 0) {
	    return;
	}
	bptbuttonpanel.setPreferredSize(new Dimension(sourcetextheight, linecount * sourcetextheight));
	linenumberpanel.setPreferredSize(new Dimension
		(sourcetextwidth * (1 + linenumberspaces.length()), linecount * sourcetextheight));
	assemblerlabelpanel.setPreferredSize(new Dimension(sourcetextwidth * assemblerlabelwidth, linecount * sourcetextheight));
	bptbuttonarray = new BptButton[linecount];
	assemblerlabelarray = new JLabel[linecount];
	SpringLayout bptbuttonlayout = new SpringLayout();
	bptbuttonpanel.setLayout(bptbuttonlayout);
	SpringLayout assemblerlabellayout = new SpringLayout();
	assemblerlabelpanel.setLayout(assemblerlabellayout);
	SpringLayout linenumberlayout = new SpringLayout();
	linenumberpanel.setLayout(linenumberlayout);
	for (int i = 0; i < linecount; i++) {
	    bptbuttonarray[i] = new BptButton();
	    // Hidden until objcode gives its line an address.
	    bptbuttonarray[i].setVisible(false);
	    bptbuttonlayout.putConstraint(SpringLayout.WEST, bptbuttonarray[i], 0, SpringLayout.WEST, bptbuttonpanel);
	    // Row i is placed i line-heights down, level with text line i + 1.
	    bptbuttonlayout.putConstraint(SpringLayout.NORTH, bptbuttonarray[i], i * sourcetextheight, SpringLayout.NORTH, bptbuttonpanel);
	    bptbuttonpanel.add(bptbuttonarray[i]);
	    assemblerlabelarray[i] = new JLabel("");
	    assemblerlabelarray[i].setFont(SparcSim.monofont);
	    assemblerlabellayout.putConstraint(SpringLayout.WEST, assemblerlabelarray[i], 0, SpringLayout.WEST, assemblerlabelpanel);
	    assemblerlabellayout.putConstraint(SpringLayout.NORTH, assemblerlabelarray[i], i * sourcetextheight, SpringLayout.NORTH, assemblerlabelpanel);
	    assemblerlabelpanel.add(assemblerlabelarray[i]);
	    String linenumber = Integer.toString(i + 1);
	    // Right-aligns the number in four characters: line 7 gives "   7" and line 123 gives "
	    // 123". Longer numbers get no padding.
	    JLabel linenumberlabel = new JLabel(linenumberspaces.substring(Math.min(linenumber.length(), linenumberspaces.length())) + linenumber);
	    linenumberlabel.setFont(SparcSim.monofont);
	    linenumberlayout.putConstraint(SpringLayout.WEST, linenumberlabel, 0, SpringLayout.WEST, linenumberpanel);
	    linenumberlayout.putConstraint(SpringLayout.NORTH, linenumberlabel, i * sourcetextheight, SpringLayout.NORTH, linenumberpanel);
	    linenumberpanel.add(linenumberlabel);
	}
	// Both zero marks that no address range has been recorded yet.
	hiaddress = loaddress = 0;
    }

    /**
     * lineno is 1-based and must be within the line count of the last resetasminfo. Only the first
     * call for a line sets its label text, and only the first call with a nonzero address sets its
     * checkbox address and widens the low/high range.
     */
    public void objcode(int lineno, int address, int datasize, int val) {
	if (assemblerlabelarray[lineno - 1].getText().equals("")) {
	    assemblerlabelarray[lineno - 1].setText(HexTextField.hexstring(address) + " "
		    + HexTextField.hexstring(val, datasize * 2));
	}
	if (bptbuttonarray[lineno - 1].address == 0) {
	    // Because zero means unset both here and in a checkbox address, an address of 0 is treated
	    // the same as no address.
	    if ((loaddress | hiaddress) == 0) {
		loaddress = hiaddress = address;
	    } else if (address < loaddress) {
		loaddress = address;
	    } else if (address > hiaddress) {
		hiaddress = address;
	    }
	    bptbuttonarray[lineno - 1].address = address;
	    bptbuttonarray[lineno - 1].setVisible(true);
	}
    }

    public void errormsg(int lineno, String msg) {
	// A red foreground marks a line as an error, so only the first message per line is kept; the
	// frame is then brought to the front so the error is visible.
	if (assemblerlabelarray[lineno - 1].getForeground() != Color.RED) {
	    assemblerlabelarray[lineno - 1].setText(msg);
	    assemblerlabelarray[lineno - 1].setForeground(Color.RED);
	    sourceframe.setVisible(true);
	    sourceframe.moveToFront();
	}
    }

    /**
     * Colours green each label whose checkbox address equals any entry in cpulocation, and black
     * otherwise. Example: if cpulocation is {0x40}, a line assembled at 0x40 turns green. Red
     * error labels are left as they are, and nothing happens before the first resetasminfo.
     */
    public void updatecpulocation(int[] cpulocation) {
        if(bptbuttonarray == null)
            return;
	for (int i = bptbuttonarray.length; --i >= 0;) {
	    Color fgcolor = Color.BLACK;
	    Color currentfgcolor = assemblerlabelarray[i].getForeground();
	    if (currentfgcolor != Color.RED) {
		for (int j = cpulocation.length; --j >= 0;) {
		    if (bptbuttonarray[i].address == cpulocation[j]) {
			fgcolor = Color.GREEN;
		    }
		}
		// The foreground is set only when it differs from the current colour.
		if (currentfgcolor != fgcolor) {
		    assemblerlabelarray[i].setForeground(fgcolor);
		}
	    }
	}
    }


    /**
     * Mirrors its checked state to a SparcSim breakpoint at its address. A ChangeListener on a
     * button also fires on rollover, press and arm changes, so set or clear can repeat for the
     * same address.
     */
    private class BptButton extends JCheckBox implements ChangeListener {
	public int address = 0;

	public BptButton() {
	    addChangeListener(this);
	}

	public void stateChanged(ChangeEvent event) {
	    if (isSelected()) {
		SparcSim.setbreakpoint(address);
	    } else {
		SparcSim.clearbreakpoint(address);
	    }
	}
    }

}
