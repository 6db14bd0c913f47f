import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SparcSim extends JFrame {
    public  final static String namever   = "SparcSim v38";
    public  final static String aboutit   = "SparcSim v38 - Sparc Simulator\n" +
                                            "Copyright 2004,2005, Jane Doe, Springfield\n" +
                                            "EXPECT it to FAIL when someone's HeALTh or PROpeRTy is at RISk\n" +
                                            "See http://www.simulator.example/sparcsim.html\n\n" +
                                            "This program is free software; you can redistribute it and/or modify\n" +
                                            "it under the terms of the GNU General Public License as published by\n" +
                                            "the Free Software Foundation; version 2 of the License.\n" +
                                            "See http://www.gnu.org/licenses/gpl.html\n\n" +
                                            "This program is distributed in the hope that it will be useful,\n" +
                                            "but WITHOUT ANY WARRANTY; without even the implied warranty of\n" +
                                            "MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the\n" +
                                            "GNU General Public License for more details.";
    public  static BigEndianMemory memory;
    public  static Font            monofont;

    private static LinkedList      sourceeditorlist;
    private static LinkedList      sparccpulist;
    private static LinkedList      memwindowlist;
    private static MainPane        mainpane;
    private static int minwindowx, minwindowy, newwindowx, newwindowy;

    /*
     * Breakpoint table in memory.
     * - one bit per 32-bit word.
     */
    private static int breakpointlist[];

    /*
     * When SparcSim starts up, create all the main windows.
     */
    @SuppressWarnings("unchecked")
    public static void main (String[] args)
    {
        // The lists must exist before any window registers a FrameCloseListener that removes from
        // them.
        sparccpulist    = new LinkedList ();
        sourceeditorlist = new LinkedList ();
        memwindowlist   = new LinkedList ();
        monofont = new Font ("Monospaced", Font.PLAIN, 12);

        /*
         * Put up 'about' popup requiring acknowledge on first startup.
         */
        File accfile = new File ("SparcSim.gpl");
        if (! accfile.exists ()) {
            int bb = JOptionPane.showConfirmDialog (null, aboutit, namever + " License", JOptionPane.OK_CANCEL_OPTION);
            // Only OK continues. Cancel or closing the dialog ends the program before any
            // window opens.
            if (bb != JOptionPane.OK_OPTION) System.exit (0);
            try {
                // A failed create is ignored, so the license dialog just appears again on the next
                // start.
                accfile.createNewFile ();
            } catch (IOException ioe) { }
        }

        /*
         * Open up the first SparcSim window.
         */
        new SparcSim ();

        /*
         * Create a memory window.
         *  And also create a breakpoint table, one bit per word.
         */
        BigEndianMemory.setsize (1048576);
        BigEndianMemory memory = new BigEndianMemory ();
        memory.addInternalFrameListener (new FrameCloseListener (memory, memwindowlist));
        mainpane.add (memory);
        // whereitsat reads the pane size, which is only meaningful once the main frame is visible.
        memory.setLocation (whereitsat ());
        synchronized (memwindowlist) {
            memwindowlist.addLast (memory);
        }
        // One int per 128 bytes: each int holds 32 bits, one per 4-byte word. With 1048576 bytes
        // this gives 8192 ints. It must come after setsize, which fixes the size it divides.
        breakpointlist = new int[BigEndianMemory.getsize()/128];

        /*
         * Open IO devices.
         */
        new IODevPrint ();
        new IODevMuldiv ();

        /*
         * Create a Sparc CPU display.
         */
        SparcCPU th = new SparcCPU ();
        th.addInternalFrameListener (new FrameCloseListener (th, sparccpulist));
        mainpane.add (th);
        th.setLocation (whereitsat ());
        synchronized (sparccpulist) {
            sparccpulist.addLast (th);
        }

        /*
         * If there were no command line args, create 
         * an empty source editor.  If there were  
         * command line args, they are file names to 
         * be opened in their own window.
         */
        if (args.length <= 0) {
            SourceEditor se = new SourceEditor ();
            se.addInternalFrameListener (new FrameCloseListener (se, sourceeditorlist));
            mainpane.add (se);
            se.setLocation (whereitsat ());
            synchronized (sourceeditorlist) {
                sourceeditorlist.addLast (se);
            }
        } else {
            for (int i = 0; i < args.length; i ++) {
                SourceEditor se = new SourceEditor ();
                se.addInternalFrameListener (new FrameCloseListener (se, sourceeditorlist));
                mainpane.add (se);
                se.setLocation (whereitsat ());
                // The file is opened after the editor is placed in the pane but before it joins
                // the list, so compileall cannot see it half-loaded.
                se.openfile (args[i]);
                synchronized (sourceeditorlist) {
                    sourceeditorlist.addLast (se);
                }
            }
        }
    }

    /**
     * Add a window to the main pane.
     */
    public static void addtomainpane (JInternalFrame win)
    {
        mainpane.add (win);
        win.setLocation (whereitsat ());
    }

    /*
     * Calculate the next window position.
     * It is calculated so a person can see where
     * one window ends and another begins.
     */
    private static Point whereitsat ()
    {
        // Windows cascade 30 pixels right and down. When the next window would start within 30
        // pixels of the pane's right or bottom edge, the cascade restarts at the minimum corner.
        if ((newwindowx + 30 > mainpane.getWidth ()) || (newwindowy + 30 > mainpane.getHeight ())) {
            newwindowx = minwindowx;
            newwindowy = minwindowy;
        }
        Point p = new Point (newwindowx, newwindowy);
        newwindowx += 30;
        newwindowy += 30;
        return (p);
    }

    /*
     * Assemble the list of sources into simulator memory.
     */
    @SuppressWarnings("unchecked")
    public static void compileall ()
    {
        /*
         * We do two passes, first gets the locations of objects
         * and the second generates the actual code (when all
         * forward references are defined).
         */
        SparcAsm.reset ();
        boolean doit = false;
        do {
            /*
             * Assemble one source window at a time.
             */
            SparcAsm.currentlocation = 16384;
            // There is no bound in the header; the loop ends when the index passes the list end.
            for (int i = 0;; i ++) {
                SourceEditor se = null;
                synchronized (sourceeditorlist) {
                    // The lock is held only to fetch one editor, so assemble runs without holding
                    // the list. A window closed meanwhile shortens the list and ends the loop
                    // early.
                    if (i < sourceeditorlist.size ()) se = (SourceEditor)sourceeditorlist.get (i);
                }
                if (se == null) break;
                SparcAsm.assemble (se, doit, SparcAsm.currentlocation);
            }

            /*
             * After second pass, clear the breakpoints and
             * reset all CPU's.
             */
            if (doit) {
                // Breakpoints are tied to addresses, which may now hold different code, so they
                // are all dropped after the code is generated.
                clearallbreakpoints ();
                for (int i = 0;; i ++) {
                    SparcCPU th = null;
                    synchronized (sparccpulist) {
                        if (i < sparccpulist.size ()) th = (SparcCPU)sparccpulist.get (i);
                    }
                    if (th == null) break;
                    th.reset ();
                }
                // Exactly two passes are run: the first with doit false, the second with doit
                // true, then this break.
                break;
            }
            doit = true;
        } while (true);
    }

    /*
     * Check if any breakpoints are set on this word address.
     */
    public static boolean checkbreakpoints (int addr)
    {
        boolean rc = false;
        int i = addr / 128;
        if (i < breakpointlist.length) {
            // Word index (addr / 4) mod 32 picks the bit. Example: addr 16392 gives int 128 (16392
            // / 128) and bit 2 (4098 & 31). Addresses past the table report no breakpoint.
            rc = ((breakpointlist[i] >> ((addr / 4) & 31)) & 1) != 0;
        }
        return (rc);
    }

    /*
     * Set a breakpoint at the given address.
     */
    public static void setbreakpoint (int addr)
    {
        int i = addr / 128;
        if (i < breakpointlist.length) {
            // Same bit layout as checkbreakpoints, so a set breakpoint is found by the same
            // address.
            int b = 1 << ((addr / 4) & 31);
            breakpointlist[i] |= b;
        } else {
            JOptionPane.showMessageDialog (null, "Attempting to set breakpoint at invalid address " + HexTextField.hexstring (addr));
        }
    }

    /*
     * Clear a breakpoint at the given address.
     */
    public static void clearbreakpoint (int addr)
    {
        int i = addr / 128;
        if (i < breakpointlist.length) {
            // Addresses past the table are ignored here without a message, unlike setbreakpoint.
            int b = 1 << ((addr / 4) & 31);
            breakpointlist[i] &= (~ b);
        }
    }

    /*
     * Clear ALL breakpoints.  Usually called only by compileall()
     */
    public static void clearallbreakpoints ()
    {
        // The table is null until main sizes it after the memory window exists.
        if (breakpointlist != null) {
            synchronized (breakpointlist) {
                for (int i = breakpointlist.length; -- i >= 0;) {
                    breakpointlist[i] = 0;
                }
            }
        }
    }

    /*
     * Update where highlighted execution line is.
     */
    @SuppressWarnings("unchecked")
    public static void updateselocation ()
    {
        int[] locs;
        // CPU locations are copied under the CPU list lock, which is then released before the
        // editor lock is taken. The two locks are never held together here.
        synchronized (sparccpulist) {
            locs = new int[sparccpulist.size ()];
            for (int i = locs.length; -- i >= 0;) {
                // register -1 gives the CPU's current execution location
                locs[i] = ((SparcCPU)sparccpulist.get (i)).getregister (-1);
            }
        }
        synchronized (sourceeditorlist) {
            for (int i = sourceeditorlist.size (); -- i >= 0;) {
                ((SourceEditor)sourceeditorlist.get (i)).updatecpulocation (locs);
            }
        }
    }

    /**
     * Update memory windows showing this word address.
     */
    @SuppressWarnings("unchecked")
    public static void updatememwindows (int addr)
    {
        for (int i = 0;; i ++) {
            BigEndianMemory memwin = null;
            synchronized (memwindowlist) {
                if (i < memwindowlist.size ()) memwin = (BigEndianMemory)memwindowlist.get (i);
            }
            if (memwin == null) break;
            memwin.updatedisplay (addr);
        }
    }

    /**
     * Exit the program unless a source editor declines
     * to let go of its unsaved changes.
     */
    @SuppressWarnings("unchecked")
    private static void foad (int optiontype)
    {
        // The lock is held across every maybesavechanges prompt. One false return cancels the
        // exit, even if earlier editors already agreed.
        synchronized (sourceeditorlist) {
            for (int i = 0; i < sourceeditorlist.size (); i ++) {
                if (! ((SourceEditor)sourceeditorlist.get (i)).maybesavechanges (optiontype)) return;
            }
        }
        System.exit (0);
    }

    /*
     * Open up the main SparcSim window.
     */
    public SparcSim ()
    {
        super (namever);

        /*
         * Set it up to be big, with a small margin around the screen.
         */
        Dimension s = Toolkit.getDefaultToolkit ().getScreenSize ();
        // A 30-pixel margin on each side, hence 60 taken from each screen dimension.
        setBounds (30, 30, s.width - 60, s.height - 60);

        /*
         * Fill it with the main pane and its background picture.
         */
        mainpane = new MainPane ("salem1952.jpg");
        setContentPane (mainpane);
        JMenuBar bar = new JMenuBar ();
        setJMenuBar (bar);

        /*
         * Put control buttons along the top.
         */
        bar.setLayout (new FlowLayout ());
        JButton bed = new JButton ("Open Source Editor");
        bed.addActionListener (new SourceEditorButtonListener ());
        JButton bct = new JButton ("Open Sparc CPU");
        bct.addActionListener (new SparcCPUButtonListener ());
        JButton bmw = new JButton ("Open Memory Viewer");
        bmw.addActionListener (new MemoryButtonListener ());
        JButton bex = new JButton ("Exit Simulator");
        bex.addActionListener (new ExitButtonListener ());
        JButton bab = new JButton ("About");
        bab.addActionListener (new AboutButtonListener ());
        bar.add (bed);
        bar.add (bct);
        bar.add (bmw);
        bar.add (bex);
        bar.add (bab);

        /*
         * Starting point for cascading the new windows.
         */
        newwindowx = 30;
        minwindowx = 30;
        newwindowy = 0;
        minwindowy = 0;

        /*
         * Allow X exit box to exit the program,
         * and nothing else, so a cancelled exit leaves it showing.
         */
        addWindowListener (new MainWindowListener ());
        setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);

        /*
         * All done.  This will display the new program window.
         */
        setVisible (true);
    }

    /*************************************************\
     *  Inner classes to handle the various buttons.  *
    \*************************************************/

    /*
     * Open a new source editor.
     */
    private class SourceEditorButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent ae)
        {
            SourceEditor se = new SourceEditor ();
            se.addInternalFrameListener (new FrameCloseListener (se, sourceeditorlist));
            mainpane.add (se);
            se.setLocation (whereitsat ());
            se.moveToFront ();
            synchronized (sourceeditorlist) {
                sourceeditorlist.addLast (se);
            }
        }
    }

    /*
     * Create a Sparc CPU window.
     * There may be several of these.
     */
    private class SparcCPUButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent ae)
        {
            SparcCPU th = new SparcCPU ();
            th.addInternalFrameListener (new FrameCloseListener (th, sparccpulist));
            mainpane.add (th);
            th.setLocation (whereitsat ());
            th.moveToFront ();
            synchronized (sparccpulist) {
                sparccpulist.addLast (th);
            }
        }
    }

    /*
     * Open a new memory window.
     */
    private class MemoryButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent ae)
        {
            BigEndianMemory memory = new BigEndianMemory ();
            memory.addInternalFrameListener (new FrameCloseListener (memory, memwindowlist));
            mainpane.add (memory);
            memory.setLocation (whereitsat ());
            memory.moveToFront ();
            synchronized (memwindowlist) {
                memwindowlist.addLast (memory);
            }
        }
    }
    /*
     * Exit the program.
     */
    private class ExitButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent ae)
        {
            int bb = JOptionPane.showConfirmDialog (null, "Are you sure you want to exit?", "Exit Button", JOptionPane.YES_NO_OPTION);
            // Only Yes goes on; No or closing the dialog keeps the program running.
            if (bb == JOptionPane.YES_OPTION) foad (JOptionPane.YES_NO_CANCEL_OPTION);
        }
    }

    /*
     * About button pressed, put up GNU/GPL info.
     */
    private class AboutButtonListener implements ActionListener {
        public void actionPerformed (ActionEvent ae)
        {
            JOptionPane.showMessageDialog (null, aboutit, "About " + namever, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /*
     * Closing the main window exits the program,
     * once the source editors allow it.
     */
    private class MainWindowListener extends WindowAdapter {
        public void windowClosing (WindowEvent we)
        {
            // Unlike the Exit button, each editor's save check offers Yes and No only.
            foad (JOptionPane.YES_NO_OPTION);
        }
    }

    /*
     * Removes a subwindow from its list when it is being closed.
     */
    private static class FrameCloseListener extends InternalFrameAdapter {
        JInternalFrame internalframe;
        LinkedList linkedlist;

        public FrameCloseListener (JInternalFrame i, LinkedList l)
        {
            internalframe = i;
            linkedlist = l;
        }

        /**
         * Removal happens on closing, so the close is not vetoed and the closed window is no
         * longer visited by compile, display update or exit loops.
         */
        public void internalFrameClosing (InternalFrameEvent ife) 
        {
            // The list itself is the lock, matching the synchronized blocks that add to and walk
            // each list.
            synchronized (linkedlist) {
                linkedlist.remove (internalframe);
            }
        }
    }
}
