import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JDesktopPane;

/**
 *  Define the main desktop pane that can be enlarged so as
 *  to cover the whole window.
 *
 *  Has a background image.
 */

public class MainPane extends JDesktopPane implements ImageObserver {
    private Image image = null;
    private int image_height = 0;
    private int image_width = 0;
    private String picfilename;

    public MainPane (String picfilename)
    {
	String cpstr = System.getProperty ("java.class.path");
	String fstr  = System.getProperty ("file.separator");
	String pstr  = System.getProperty ("path.separator");

	this.picfilename = picfilename;

	// try to get image from inside the first classpath jar, or from <first-classpath-directory>/<picfilename>
	if ((cpstr != null) && (fstr != null) && (pstr != null)) {
	    // Only the first classpath entry is used. With no separator, the whole string is that
	    // entry.
	    int i = cpstr.indexOf (pstr.charAt (0));
	    if (i > 0) {
		cpstr = cpstr.substring (0, i);
	    }
	    if ((i = cpstr.length ()) > 4 && cpstr.substring (i - 4).equals (".jar")) {
		// For example "jar:file:/x/sim.jar!/bg.png". Any other entry is treated as a directory.
		String urlstr = "jar:file:" + cpstr + "!/" + this.picfilename;
		try {
		    URL url = new URL (urlstr);
		    // getImage loads asynchronously, so the size stays 0 until imageUpdate reports it.
		    image = Toolkit.getDefaultToolkit (). getImage (url);
		} catch (MalformedURLException mue) {
		    System.err.println ("Malformed URL " + urlstr + ": " + mue.getMessage ());
		}
	    } else {
		String fname = cpstr + fstr + this.picfilename;
		image = Toolkit.getDefaultToolkit (). getImage (fname);
	    }
	}
    }

    /**
     *  Called asynchronously while reading the background image.
     */
    public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height)
    {
	if ((infoflags & ImageObserver.ERROR) != 0) {
	    image = null;
	    System.err.println ("Error reading background image");
	    // Returning false stops further updates after an error. True keeps them coming until
	    // ALLBITS arrives.
	    return false;
	}
	if ((infoflags & ImageObserver.HEIGHT) != 0) image_height = height;
	if ((infoflags & ImageObserver.WIDTH) != 0) image_width = width;
	repaint ();
	return (infoflags & ImageObserver.ALLBITS) == 0;
    }

    // possible scales for background image
    private static final double picscales[] = {
	0.25,	// _smallest_ we want to go
	0.50,
	0.75,
	1.00,
	1.50,
	2.00	// _largest_ we want to go
    };

    public void paint (Graphics g)
    {
	int bgheight = getHeight ();
	int bgwidth = getWidth ();

	g.setColor (getBackground ());
	g.fillRect (0, 0, bgwidth, bgheight);

	if (image != null) {

	    // the size may have been read before this pane was watching the image
	    if (image_width <= 0) image_width = image.getWidth (this);
	    if ((image_height <= 0) && (image != null)) image_height = image.getHeight (this);

	    // maybe draw image
	    if ((image_height > 0) && (image_width > 0)) {

		// find biggest scale that shows entire image
		for (int i = picscales.length; -- i >= 0;) {
		    int picheight = (int) (picscales[i] * image_height);
		    int picwidth  = (int) (picscales[i] * image_width);
		    if ((picheight <= bgheight) && (picwidth <= bgwidth)) {
			g.drawImage (image,
			    (bgwidth-picwidth)/2, (bgheight-picheight)/2,
			    picwidth, picheight, getBackground (), this);
			break;
		    }
		}
	    } else {
		// size not known yet, draw a dot so the image gets loaded
		g.drawImage (image, 0, 0, 1, 1, getBackground (), this);
	    }
	}

	// repaint the sub-children (eg, internal frames)
	super.paintChildren (g);
    }
}
