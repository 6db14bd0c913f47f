import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * An editable field that displays a fixed number of hex digits.
 */

public class HexTextField extends JTextField implements FocusListener {

	// value and how many digits are displayed
	private int binaryvalue;
	private int ndigits;

	/*
	 * String last passed to setString.
	 */
	private String oldstring;

	/**
	 * Constructor.
	 */
	public HexTextField (int ndigits) {
		super (ndigits+1);
		this.ndigits = ndigits;
		super.setFont (SparcSim.monofont);
		super.setHorizontalAlignment (SwingConstants.TRAILING);
		// super.setText is used because this class's setText throws.
		super.setText (hexstring (0, ndigits));
		super.addKeyListener (new HexKeyListener ());
		super.addFocusListener (this);
	}
	
	/**
	 * Get the binary value.
	 */
	public int getBinary ()
	{
		// Parses any pending typed text into binaryvalue. focusLost ignores its event, so null is
		// fine.
		focusLost (null);		// make sure entry has been processed
		return binaryvalue;
	}

	/**
	 * Set the binary value.
	 */
	public void setBinary (int value)
	{
		binaryvalue = value;
		setString (hexstring (value, ndigits));
	}

	/**
	 * Set the string on the screen, and remember it for later.
	 * Since JTextField.setText is overridden, do not modify the value during the 
	 * course of JTextField.setText() call as it would get stepped on.
	 */
	private void setString (String s)
	{
		// oldstring is the last accepted text, which keyhit restores on a rejected keystroke.
		oldstring = s;
		super.setText (s);
	}

	/**
	 * Prevent the real setText from being called from outside this class.
	 */
	public void setText (String s) 
	{
		// Every displayed value goes through setBinary, so the text and binaryvalue stay in step.
		throw new IllegalArgumentException ("cannot set to arbitrary string, use setBinary");
	}

	/**
	 * Listener that listens for when any key is hit while this field is being edited.
	 */
	private class HexKeyListener implements KeyListener {
	
		/**
		 * Listen for keystrokes.
		 */
		public void keyTyped (KeyEvent ke) { keyhit (); }
		/**
		 * One key fires all three events. Valid unchanged text is left alone, so repeated checks
		 * are harmless.
		 */
		public void keyPressed (KeyEvent ke) { keyhit (); }
		public void keyReleased (KeyEvent ke) { keyhit (); }
	}
	
	/**
	 * Listen for keystrokes.
	 *  - erase leading 0's while leaving cursor in same place
	 *  - allow only hexadecimal digits
	 */
	private void keyhit ()
	{
		/*
		 * Get the string and caret position.
		 */
		String s = getText ();
		int caret = getCaretPosition ();
		
		/*
		 * Remove leading zeroes, leaves cursor in same position relative others.
		 */
		int len = s.length ();
		// Typing into a full field drops a leading zero. With ndigits 8, "000012345" becomes
		// "00012345" and the caret moves back with it.
		while (len > ndigits) {
			if (s.charAt (0) != '0') break;
			s = s.substring (1, len);
			len --;
			if (caret > 0) caret --;
		}
			
		/*
		 * Only allow hexadecimal digits, ie, 0..9a..fA..F.
		 * Force alphabetics to uppercase.
		 * Reject anything invalid without losing cursor position.
		 */
		if (len <= ndigits) {
			StringBuffer sb = new StringBuffer (s);
			int i;
			// The scan runs backwards; i ends below 0 only if every character is a hex digit.
			for (i = len; -- i >= 0;) {
				char ch = s.charAt (i);
				if ((ch >= '0') && (ch <= '9')) continue;
				if ((ch >= 'A') && (ch <= 'F')) continue;
				if ((ch < 'a') || (ch > 'f')) break;
				sb.setCharAt (i, (char)(ch - 'a' + 'A'));
			}
			if (i < 0) {
				String newstring = sb.toString ();
				// The text is reset only when uppercasing changed it.
				if (! newstring.equals (oldstring)) {
					setString (newstring);
					setCaretPosition (caret);
				}
				return;
			}
		}
		
		/*
		 * String got longer than we want or it contains invalid characters, 
		 * so restore to the old string and roll caret back one.
		 */
		setString (oldstring);
		// The caret moves back over the rejected character.
		setCaretPosition (--caret);
		Toolkit.getDefaultToolkit ().beep ();
	}
	
	/**
	 * Triggered by the JTextField losing focus.
	 */
	public void focusGained (FocusEvent e) { }
	public void focusLost (FocusEvent e)
	{
		String s = this.getText ();
		int i, newval = 0;
		for (i = 0; i < s.length (); i ++) {
			char ch = s.charAt (i);
			if ((ch >= '0') && (ch <= '9')) {
				newval = newval * 16 + ch - '0';
				continue;
			}
			if ((ch >= 'A') && (ch <= 'F')) {
				newval = newval * 16 + ch - 'A' + 10;
				continue;
			}
			if ((ch >= 'a') && (ch <= 'f')) {
				newval = newval * 16 + ch - 'a' + 10;
				continue;
			}
			JOptionPane.showMessageDialog (null, "Invalid hexadecimal number");
			// With i at -1, the old binaryvalue is kept after an invalid character.
			i = -1;
			break;
		}
		// An empty field leaves i at 0, so the old value is kept and redisplayed.
		if (i > 0) binaryvalue = newval;
		// Canonical form with leading zeros: "1f" with ndigits 8 becomes "0000001F".
		String newstr = hexstring (binaryvalue, ndigits);
		if (! s.equals (newstr)) setString (newstr);
	}

	/*
	 * Hexadecimal character string representation of an integer.
	 */
	public static String hexstring (int val) { return hexstring (val, 8); }
	public static String hexstring (int val, int len)
	{
		int i;
		char arr[] = new char[len];
		for (i = 0; i < len; i ++) {
			// Digit i comes from bit 4 * (len - 1 - i). Higher bits are dropped, so
			// hexstring(0x12345, 4) is "2345" and hexstring(-4064) is "FFFFF020".
			int hexdig = (val >> (len * 4 - i * 4 - 4)) & 15;
			if (hexdig < 10) {
				arr[i] = (char)(hexdig + '0');
			} else {
				arr[i] = (char)(hexdig + 'A' - 10);
			}
		}
		return new String (arr);
	}
}
