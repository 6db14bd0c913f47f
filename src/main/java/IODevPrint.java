import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *  Emulate devices that can be used to perform printf()-ish operations
 *  from within a simulated program.
 */
public class IODevPrint extends IODev {
    private JInternalFrame printframe;
    private JTextArea printarea;
    private boolean visible;

    public IODevPrint()
    {
	// Register offsets 0 through 16 in writereg are relative to this device's base; the symbols
	// below must use the same offsets.
	super(-32, 0xFFFFF000);

	// Each symbol is base plus the offset handled by the matching case in writereg, so a
	// renumbered case needs its symbol changed too.
	SparcAsm.defpermasym("IODevPrintStrz",base + 0);	// print zero-terminated string
	SparcAsm.defpermasym("IODevPrintHex",base + 4);		// print hex number (size based)
	SparcAsm.defpermasym("IODevPrintInt",base + 8);		// print signed number (size based)
	SparcAsm.defpermasym("IODevPrintUint",base + 12);	// print unsigned number (size based)
	SparcAsm.defpermasym("IODevPrintfArgs",base + 16);	// printf fmt + args

	printarea = new JTextArea(20,60);			// create the text area
	printarea.setFont(SparcSim.monofont);			// set monospaced font
	printarea.setEditable(false);				// make it read-only

	JScrollPane printscroll = new JScrollPane(printarea);	// make it scrollable

	JButton printsavebutt = new JButton("Save As");		// button to save string buffer in a file
	printsavebutt.addActionListener(new SaveButtonListener());

	JButton printclearbutt = new JButton("Clear");		// button to clear it
	printclearbutt.addActionListener(new ClearButtonListener());

	printframe = new JInternalFrame("IODevPrint", true, false, true, true);
	JPanel printpanel = (JPanel) printframe.getContentPane();
	GridBagLayout printgridbag = new GridBagLayout();
	GridBagConstraints printgridconst = new GridBagConstraints();

	printpanel.setLayout(printgridbag);
	printgridconst.weightx = 1.0;				// column widths expand proportionately
	printgridconst.gridwidth = GridBagConstraints.REMAINDER; // one column per row
	printgridconst.fill = GridBagConstraints.BOTH;
	printgridconst.gridheight = GridBagConstraints.RELATIVE; // bars are not the last in column
	printgridconst.weighty = 1.0;
	printgridbag.setConstraints (printscroll, printgridconst); // text area can expand vertically
	printpanel.add (printscroll);

	printgridconst.fill = GridBagConstraints.NONE; 
	printgridconst.gridheight = GridBagConstraints.REMAINDER; // bars are the last in column
	JPanel printpan = new JPanel();
	printpan.setLayout(new FlowLayout());
	printpan.add(printsavebutt);
	printpan.add(printclearbutt);
	printgridconst.weighty = 0.0;				// do not let it expand vertically
	printgridbag.setConstraints(printpan,printgridconst);
	printpanel.add (printpan);

	printframe.pack();

	visible = false;

	SparcSim.addtomainpane(printframe);
    }

    public int readreg(int offs, int size)
    {
	return 0;
    }

    public void writereg(int offs, int size, int value)
    {
	// The frame opens on the first write, so it stays hidden until the program prints something.
	if (!visible) {
	    printframe.setVisible(true);
	    visible = true;
	}

	switch (offs) {

	    // char *arg -> zero-terminated string
	    case 0: {
		char ch;
		StringBuffer sb = new StringBuffer();
		// Bytes are read up to the zero terminator, and each byte becomes one char without charset
		// decoding.
		while ((ch = (char)BigEndianMemory.read8 (value ++)) != '\0') {
		    sb.append (ch);
		}
		printarea.append (sb.toString());
		break;
	    }

	    // int arg -> print value in hex of given size
	    case 4: {
		// Prints two hex digits per byte, e.g. size 2 gives four digits.
		printarea.append (HexTextField.hexstring (value, size * 2));
		break;
	    }

	    // int arg -> print value in decimal of given size
	    case 8: {
		// Sign-extends narrow values, e.g. size 1 with 0xFF prints -1.
		if (size == 1) value = (byte)value;
		if (size == 2) value = (short)value;
		printarea.append (Integer.toString (value));
		break;
	    }

	    // unsigned arg -> print value in decimal of given size
	    case 12: {
		// Masks narrow values to their unsigned range, e.g. size 1 with 0xFF prints 255.
		if (size == 1) value &= 0xFF;
		if (size == 2) value &= 0xFFFF;
		if (value >= 0) {
		    printarea.append (Integer.toString (value));
		} else {
		    // A negative int here is an unsigned value of 2^31 or more. Subtracting 10^9 relies on
		    // int wraparound until the value lands in [0, 10^9), and b counts the steps. For
		    // 0xFFFFFFFF: -1 goes to 1294967295 after three steps and 294967295 after four,
		    // printed as "4" + "294967295".
		    int b = 0;
		    do {
			value -= 1000000000;
			b ++;
		    } while ((value < 0) || (value >= 1000000000));
		    // Adding 10^9 forces ten digits, so substring(1,10) keeps the low nine with their
		    // leading zeros.
		    printarea.append (Integer.toString (b) + Integer.toString (value + 1000000000).substring (1, 10));
		}
		break;
	    }

	    // printf-ish -> (char *fmt, args) just like printf() in C
	    case 16: {
		doprintf (value);
		break;
	    }
	}
    }

    /**
     * private parameters to printf()
     */
    private class Par {
	int fmtPtr;			// points to next format byte
	int argPtr;			// points to next argument

	int signednum;			// current value, signed
	int unsignednum;		// current value, unsigned, abs()

	int outIndex = 0;		// next non-decoded character in outBuf[<outIndex]
	char outBuf[] = new char[256];	// small translation buffer
	/**
	 * Every put method counts this down, so whatever stays positive after a field becomes right
	 * padding.
	 */
	int minwidth;			// minimum number of characters to print (-=as printed)
	int precision;			// maximum number of characters to print/minimum digits to print
	boolean negative;		// number is negative
	boolean altform;		// alternate form, with prefix such as 0x
	boolean zeropad;		// padding style, true: 0's, false: blanks
	boolean leftjust;		// justification, true: left, false: right
	boolean posblank;		// leave blank where plus would be
	boolean plussign;		// put plus sign where plus would be

	/**
	 * numBuf is filled right to left, and digits run from numIndex to the end.
	 */
	int numIndex;			// number digits start at numBuf[numIndex]
	char numBuf[] = new char[32];	// number being printed

	int numOut;			// total number of characters output

	public void getsignednum ()
	{
	    signednum = BigEndianMemory.read32 (argPtr);
	    argPtr += 4;
	    negative = (signednum < 0);
	    unsignednum = signednum;
	    if (signednum < 0) unsignednum = -signednum;
	}

	public void getunsignednum ()
	{
	    unsignednum = BigEndianMemory.read32 (argPtr);
	    argPtr += 4;
	    negative = false;
	}

	/**
	 * '*' takes the value from the next 32-bit argument. Otherwise decimal digits are read up to
	 * the first non-digit, and no digits gives 0.
	 */
	public int getfmtint ()
	{
	    int fi;
	    char fc;
	    if (BigEndianMemory.read8 (fmtPtr) == '*') {
		fmtPtr ++;
		fi = BigEndianMemory.read32 (argPtr);
		argPtr += 4;
	    } else {
		fi = 0;
		while ((fc = (char)BigEndianMemory.read8 (fmtPtr)) >= '0') {
		    if (fc > '9') break;
		    fi = fi * 10 + fc - '0';
		    fmtPtr ++;
		}
	    }
	    return fi;
	}

	/**
	 * Emits blanks, sign, prefix, zero fill, precision zeros, digits and right blanks in that
	 * order. With width 6, precision 4 and -42: preclen 2, sign 1 and zerolen 2 leave one blank,
	 * giving " -0042".
	 */
	public void putint (String prefix)
	{
	    int preclen = numBuf.length - numIndex;
	    int signlen = (((negative || plussign) || posblank) ? 1 : 0);
	    int prefixlen = (altform ? prefix.length() : 0);
	    int zerolen = (preclen < precision) ? precision - preclen : 0;
	    putleftfill (signlen + prefixlen + zerolen + preclen);	// output leading blanks, if any
	    putsign ();							// output leading sign, if any
	    putst (prefixlen, prefix);					// output '0x' prefix, if any
	    // minwidth has already dropped by the sign and prefix, so zeros fill between them and the
	    // digits, e.g. %06d of -42 gives "-00042".
	    putleftzero (zerolen + preclen);				// output leading zeroes, if any
	    putfc (zerolen, '0');					// padding zeroes to match precision
	    putst (preclen, new String (numBuf, numIndex, preclen));	// output the number filling entire mininum width
	    putrightfill ();						// pad extra blanks on the right
	}

	public void putleftfill (int len)		// output blanks on the left, if any
	{
	    if (!leftjust && !zeropad) {
		putfc (minwidth - len, ' ');
	    }
	}

	public void putleftzero (int len)		// output zeroes on the left, if any
	{
	    if (!leftjust && zeropad) {
		putfc (minwidth - len, '0');
	    }
	}

	public void putrightfill ()			// output blanks on the right, if any
	{
	    putfc (minwidth, ' ');
	}

	public void putsign ()		// sign of a number
	{
	    if (negative) {
		putch ('-');
	    } else if (plussign) {
		putch ('+');
	    } else if (posblank) {
		putch (' ');
	    }
	}

	public void putfc (int len, char c)		// put fill character
	{
	    if (len > 0) {
		numOut += len;
		minwidth -= len;
		while (len -- > 0) {
		    if (outIndex == outBuf.length) {
			printarea.append (new String (outBuf));
			outIndex = 0;
		    }
		    outBuf[outIndex++] = c;
		}
	    }
	}

	public void putst (int len, String st)
	{
	    if (len > 0) {
		numOut += len;
		minwidth -= len;
		for (int i = 0; i < len; i ++) {
		    if (outIndex == outBuf.length) {
			printarea.append (new String (outBuf));
			outIndex = 0;
		    }
		    outBuf[outIndex++] = st.charAt(i);
		}
	    }
	}

	public void putch (char c)
	{
	    if (outIndex == outBuf.length) {
		printarea.append (new String (outBuf));
		outIndex = 0;
	    }
	    outBuf[outIndex++] = c;
	    numOut ++;
	    minwidth --;
	}
    }

    private void doprintf (int ba)
    {
	char fc;
	Par par = new Par ();
	par.fmtPtr = BigEndianMemory.read32 (ba);
	par.argPtr = ba + 4;
	while ((fc = (char)BigEndianMemory.read8 (par.fmtPtr)) != 0) {
	    par.fmtPtr ++;

	    // anything besides a % sign is a non-conversion char
	    if (fc != '%') {
		// Only literal newlines get a preceding '\r'. Newlines from %s or %c do not.
		if (fc == '\n') par.putch ('\r');
		par.putch (fc);
		continue;
	    }

	    // decode format string character by character
	    par.altform = false;
	    par.zeropad = false;
	    par.leftjust = false;
	    par.posblank = false;
	    par.plussign = false;
	    par.minwidth = 0;
	    // A precision of -1 means none was given.
	    par.precision = -1;
	    while ((fc = (char)BigEndianMemory.read8 (par.fmtPtr)) != 0) {
		par.fmtPtr ++;

		// certain conversion singles
		switch (fc) {
		    // '+' wins over ' ' and '-' wins over '0' in either order.
		    case ' ': { if (!par.plussign) par.posblank = true; continue; }
		    case '#': { par.altform = true; continue; }
		    case '*': case '1': case '2': case '3': case '4':
		    case '5': case '6': case '7': case '8': case '9': {
			// Steps back so getfmtint sees the first digit or '*'. A leading '0' is a flag
			// instead.
			par.fmtPtr --;
			par.minwidth = par.getfmtint ();
			continue;
		    }
		    case '+': { par.plussign = true; par.posblank = false; continue; }
		    case '-': { par.leftjust = true; par.zeropad = false; continue; }
		    case '.': { par.precision = par.getfmtint (); continue; }
		    case '0': { if (!par.leftjust) par.zeropad = true; continue; }
		}
		// The first non-flag character is the conversion. A character with no case below, such as
		// a second '%', is printed as is.
		break;
	    }
	    switch (fc) {
		case 'D': case 'd': case 'i': {
		    par.getsignednum ();
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = (char)(Integer.remainderUnsigned (par.unsignednum, 10) + '0');
			par.unsignednum = Integer.divideUnsigned (par.unsignednum, 10);
		    } while (par.unsignednum != 0);
		    par.putint ("");
		    break;
		}
		case 'O': case 'o': {
		    par.getunsignednum ();
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = (char)((par.unsignednum & 7) + '0');
			// Masking the top bits makes the shift logical, so negative arguments still terminate.
			par.unsignednum = (par.unsignednum >> 3) & 0x1FFFFFFF;
		    } while (par.unsignednum != 0);
		    par.putint ("0");
		    break;
		}
		case 'U': case 'u': {
		    int b = 0;
		    par.getunsignednum ();
		    if (par.unsignednum < 0) {
			do {
			    b ++;
			    par.unsignednum -= 1000000000;
			} while ((par.unsignednum < 0) || (par.unsignednum > 999999999));
			par.unsignednum += 1000000000;
		    }
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = (char)(par.unsignednum % 10 + '0');
			par.unsignednum /= 10;
		    } while (par.unsignednum != 0);
		    if (b > 0) par.numBuf[par.numIndex] = (char)(b + '0');
		    par.putint ("");
		    break;
		}
		case 'X': {
		    par.getunsignednum ();
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = "0123456789ABCDEF".charAt(par.unsignednum & 0xF);
			par.unsignednum = (par.unsignednum >> 4) & 0xFFFFFFF;
		    } while (par.unsignednum != 0);
		    par.putint ("0x");
		    break;
		}
		case 'c': {
		    // Each argument takes a 4-byte slot, even for a char, which is its low byte.
		    char c = (char)BigEndianMemory.read8 (par.argPtr + 3);
		    par.argPtr += 4;
		    if (!par.leftjust) par.putfc (par.minwidth - 1, ' ');
		    par.putch (c);
		    par.putrightfill ();
		    break;
		}
		case 'n': {
		    int p = BigEndianMemory.read32 (par.argPtr);
		    par.argPtr += 4;
		    // Stores the count of characters output so far at the address given by the argument.
		    BigEndianMemory.write32 (p, par.numOut);
		    break;
		}
		case 'p': {
		    par.getunsignednum ();
		    par.negative = false;
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = "0123456789abcdef".charAt(par.unsignednum & 0xF);
			par.unsignednum = (par.unsignednum >> 4) & 0xFFFFFFF;
		    } while (par.unsignednum != 0);
		    // %p always gets the 0x prefix, with lowercase digits.
		    par.altform = true;
		    par.putint ("0x");
		    break;
		}
		case 's': {
		    StringBuffer sb = new StringBuffer ();
		    int p = BigEndianMemory.read32 (par.argPtr);
		    par.argPtr += 4;
		    int l;
		    if (par.precision < 0) {
			if (p == 0) {
			    // A null pointer prints "(nil)", which is five characters.
			    l = 5;
			} else {
			    l = 0;
			    while (BigEndianMemory.read8 (p + l) != 0) l ++;
			}
		    } else {
			l = 0;
			while (l < par.precision) {
			    if ((p == 0) ? (l == 5) : (BigEndianMemory.read8 (p + l) == 0)) break;
			    l ++;
			}
		    }
		    // From here precision is the exact count of characters to print, which the left
		    // padding also uses.
		    if ((par.precision < 0) || (par.precision > l)) par.precision = l;
		    if (!par.leftjust) par.putfc (par.minwidth - par.precision, ' ');
		    if (p == 0) {
			sb.append ("(nil)");
		    } else {
			for (int i = 0; i < par.precision; i ++) {
			    sb.append ((char)BigEndianMemory.read8 (p + i));
			}
		    }
		    par.putst (par.precision, sb.toString());
		    par.putrightfill ();
		    break;
		}
		case 'x': {
		    par.getunsignednum ();
		    par.numIndex = par.numBuf.length;
		    do {
			par.numBuf[--par.numIndex] = "0123456789abcdef".charAt(par.unsignednum & 0xF);
			par.unsignednum = (par.unsignednum >> 4) & 0xFFFFFFF;
		    } while (par.unsignednum != 0);
		    par.putint ("0x");
		    break;
		}
		default: par.putch (fc); break;
	    }
	}

	// say we made it to the end of the format string,
	// flush whatever is in the output buffer
	if (par.outIndex > 0) {
	    printarea.append (new String (par.outBuf, 0, par.outIndex));
	}
    }

    private File savefile = null;

    private class SaveButtonListener implements ActionListener {

	public SaveButtonListener ()
	{ }

	public void actionPerformed (ActionEvent ae)
	{
	    JFileChooser savechooser = new JFileChooser ();
	    // Starts the chooser at the file saved last time.
	    if (savefile != null) savechooser.setSelectedFile (savefile);
	    savechooser.setDialogTitle ("Save IODevPrint text to file");
	    if (savechooser.showSaveDialog (printframe) == JFileChooser.APPROVE_OPTION) {
		FileOutputStream fos = null;
		savefile = savechooser.getSelectedFile ();
		try {
		    // move an existing file aside as <name>.<n>~
		    int i = 0;
		    // createNewFile fails when the name exists. The existing file is then renamed to the
		    // first unused <name>.<n>~, e.g. to out.txt.2~ when out.txt.1~ exists; a file that
		    // can't be renamed to an unused name is an error.
		    while (! savefile.createNewFile ()) {
			File backup = new File (savefile.getAbsolutePath () + "." + (++ i) + "~");
			if (! backup.exists () && savefile.renameTo (backup)) break;
			if (! backup.exists ()) throw new IOException ("cannot rename it to " + backup.getName ());
		    }
		    fos = new FileOutputStream (savefile);
		} catch (IOException ioe) {
		    fos = null;
		    JOptionPane.showMessageDialog (null, "Error creating " + savefile.getAbsolutePath () + ": " + ioe.getMessage ());
		}
		if (fos != null) {
		    // No charset is given, so the platform default encoding is used.
		    OutputStreamWriter osw = new OutputStreamWriter (fos);
		    try {
			osw.write (printarea.getText ());
			osw.close ();
		    } catch (IOException ioe) {
			JOptionPane.showMessageDialog (null, "Error writing " + savefile.getAbsolutePath () + ": " + ioe.getMessage ());
			try { fos.close (); } catch (IOException closeioe) { }
		    }
		}
	    }
	}
    }

    private class ClearButtonListener implements ActionListener {

	public ClearButtonListener ()
	{ }

	public void actionPerformed (ActionEvent ae)
	{
	    // Only the text is cleared; the frame stays open.
	    printarea.setText ("");
	}
    }
}
