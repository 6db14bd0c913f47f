/*
 * Assembles SPARC source text from an editor into big-endian memory in a two-pass scheme. assemble
 * pulls lines through fetchsourceline, which serves the active macro expansion first, then the
 * open include-file stack, then the editor text. processsourceline tokenizes each line with Tok
 * and dispatches on the opcode table built by reset. The expression, register and address helpers
 * return instruction fields, which are added to the opcode words. All state is static and shared:
 * the line buffer and cursor, the location counter symbol ".", per-editor and global symbol
 * tables, macros and define substitutions. reset must run before assemble. Only a call with pass2
 * true writes memory, reports object code and shows errors.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Every member is static, so helpers pass state through the fields below rather than parameters,
 * and one assembly can be in progress at a time.
 */
public class SparcAsm {
  /**
   * Seeded from the assemble argument and overwritten with the final "." value when assemble
   * finishes, so the caller can read where output ended.
   */
  public static int currentlocation;

  /**
   * When false, the output methods only advance "." and errormessage does nothing, so this call
   * just sizes code and collects labels.
   */
  private static boolean pass2;
  private static SourceEditor sourceeditor;
  /**
   * Whole editor text; lines are cut from it on demand using sourcefileidx.
   */
  private static String sourcefilebuf;
  /**
   * Line currently being tokenized, which may come from a macro body or an include file rather
   * than the editor.
   */
  private static String sourcelinebuf;
  /**
   * Counts editor lines only, so object code and errors from macro or include lines are tagged
   * with the editor line that led to them.
   */
  private static int sourcelinenum;

  /**
   * Scanner cursor into sourcelinebuf; Tok and getquotedstring advance it, Tok.undo moves it back,
   * and fetchsourceline sets it to 0.
   */
  private static int sourcelineidx;
  /**
   * Offset of the first unread character of sourcefilebuf; it ends up past the end once the last
   * line is taken.
   */
  private static int sourcefileidx;
  /**
   * Only set in pass two, because errormessage ignores every call made in pass one.
   */
  private static boolean haveerrors;
  /**
   * The "." entry of the current editor's local table; its value is the location counter that
   * labels take and the output methods advance.
   */
  private static Sym dot;

  /**
   * Cleared when the user cancels an error dialog; set again only by reset.
   */
  private static boolean popuperrorsenabled;

  /**
   * Token codes; each fits in the bits above the packed characters in Tok's dchrlist and schrlist
   * tables.
   */
  private static final int TOK_ENDLINE  = 1;
  private static final int TOK_SYMBOL   = 2;
  private static final int TOK_COLON    = 3;
  private static final int TOK_COMMA    = 4;
  private static final int TOK_OPBRACK  = 5;
  private static final int TOK_CLBRACK  = 6;
  private static final int TOK_ASSIGN   = 7;
  private static final int TOK_QUOTED   = 8;
  private static final int TOK_INTEGER  = 9;
  private static final int TOK_MINUS    = 10;
  private static final int TOK_TILDE    = 11;
  private static final int TOK_PERCENT  = 12;
  private static final int TOK_AMPER    = 13;
  private static final int TOK_OPPAREN  = 14;
  private static final int TOK_CLPAREN  = 15;
  private static final int TOK_PLUS     = 16;
  private static final int TOK_SLASH    = 17;
  private static final int TOK_SPLAT    = 18;
  private static final int TOK_BAR      = 19;
  private static final int TOK_LSHIFT   = 20;
  private static final int TOK_RSHIFT   = 21;

  /**
   * Characters allowed in symbols; also used for whole-word checks in macro substitution and for
   * catching letters glued to numbers.
   */
  private static final String valsymchars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_.$";

  /**
   * Operand formats; each selects one case of the switch in processsourceline.
   */
  private static final int OP_ALIGN = 1;
  private static final int OP_ARITH1A = 2;
  private static final int OP_ARITH1C = 3;
  private static final int OP_ARITH2A = 4;    // mov rs2,rd; mov imm,rd
  private static final int OP_ARITH2C = 5;    // wry rs1,imm
  private static final int OP_ARITH3  = 6;
  private static final int OP_ASCII   = 7;
  private static final int OP_BRANCH  = 8;
  private static final int OP_CALL    = 9;
  private static final int OP_DATA    = 10;
  private static final int OP_DEFINE  = 11;
  private static final int OP_FIXED   = 12;
  private static final int OP_GLOBAL  = 13;
  private static final int OP_JMP     = 14;
  private static final int OP_JMPL    = 15;
  private static final int OP_LOAD    = 16;
  private static final int OP_SETHI   = 17;
  private static final int OP_SKIP    = 18;
  private static final int OP_STORE   = 19;
  private static final int OP_MACRO   = 20;
  private static final int OP_INCL    = 21;

  /**
   * Table entry: optype picks how operands are parsed, opcode holds the fixed bits of the
   * instruction word, or the item size in bytes for OP_DATA.
   */
  private static class Op {
    int optype;
    int opcode;
    public Op (int optype, int opcode)
    {
      this.optype = optype;
      this.opcode = opcode;
    }
  }

  /**
   * Built once by the first reset and kept afterwards; keys are lowercase because lookups
   * lowercase the mnemonic.
   */
  private static HashMap ops = null;

  /**
   * Symbols exported by any assembled editor, filled when assemble finishes and read by getoperand
   * and getstartaddr.
   */
  private static HashMap globalsymbols;
  /**
   * One local table per SourceEditor, kept across calls, so pass two finds labels defined later in
   * the text during pass one.
   */
  private static HashMap localsymboltables;
  /**
   * Table of the editor being assembled; null outside assemble.
   */
  private static HashMap localsymbols;
  /**
   * define substitutions from the current assemble call only; Tok replaces matching symbol tokens
   * with the stored token.
   */
  private static HashMap definitions;
  /**
   * Permanent symbols from defpermasym; reset does not clear them, and getoperand consults them
   * last.
   */
  private static HashMap permasymbols;
  /**
   * Innermost open include file, linked outward through outerfile.
   */
  private static SrcFile srcfile;
  /**
   * Macros by name; they persist between assemble calls until reset.
   */
  private static HashMap macrodefs;
  /**
   * Innermost active macro expansion, linked outward through nextouter.
   */
  private static MacExp macroexpand;

  /**
   * isdefined is false for a name only listed in .global; fixed is true for labels and permanent
   * symbols and false for equates, which may be reassigned.
   */
  private static class Sym {
    boolean markedglobal;
    boolean isdefined;
    boolean fixed;
    int value;
  }

  /**
   * One level of include nesting, holding enough state (name, line, line number) for error
   * messages.
   */
  private static class SrcFile {
    public SrcFile outerfile;
    public String filename;
    public String currentline;
    public int linenumber;
    private BufferedReader sourcefile;

    public SrcFile (String filename)
    {
      this.filename = filename;
    }

    /**
     * Returns false after reporting the error, so the caller pushes the file only when it opened.
     */
    public boolean open ()
    {
      try {
        sourcefile = new BufferedReader (new FileReader (filename));
      } catch (IOException ioe) {
        errormessage ("Error opening " + filename + ": " + ioe.getMessage ());
        return false;
      }
      linenumber = 0;
      return true;
    }

    /**
     * Returns null at end of file; the line is kept in currentline so error dialogs can show it.
     */
    public String readline ()
    {
      try {
        currentline = sourcefile.readLine ();
        linenumber ++;
      } catch (IOException ioe) {
        errormessage ("Error reading " + filename + ": " + ioe.getMessage ());
        currentline = null;
      }
      return currentline;
    }

    /**
     * A failure to close is ignored because the file has already been read to its end.
     */
    public void close ()
    {
      try {
        sourcefile.close ();
      } catch (IOException ioe) { }
      sourcefile = null;
    }
  }

  /**
   * parameters holds the parameter names in order; codelines holds the raw body lines without the
   * .endm line.
   */
  private static class Mac {
    public String name;
    public ArrayList parameters;
    public ArrayList codelines;

    public Mac (String name)
    {
      this.name = name;
      parameters = new ArrayList ();
      codelines  = new ArrayList ();
    }
  }

  /**
   * One running expansion; lineindex is the next body line to serve and currentline the last one
   * served, used in error dialogs.
   */
  private static class MacExp {
    public int lineindex;
    public String currentline;

    private Mac mac;
    private MacExp nextouter;
    private String[] arguments;

    /**
     * Reads the arguments from the rest of the invoking line, starting at the cursor just after
     * the macro name, one argument per comma.
     */
    public MacExp (Mac mac)
    {
      Tok t;

      this.mac = mac;
      lineindex = 0;
      arguments = new String[mac.parameters.size ()];

      int i = 0;
      // Each argument is the raw text from j up to the end of its last token; k moves only past
      // tokens that are neither comma nor end of line, so " %o1 , 5" yields " %o1" (leading space
      // kept) and " 5".
      do {
        int j = sourcelineidx;
        int k = sourcelineidx;
        while ((t = new Tok ()).tokentype != TOK_COMMA) {
          if (t.tokentype == TOK_ENDLINE) break;
          k = sourcelineidx;
        }
        // Text beyond the declared parameter count is reported once and dropped; an empty tail (k
        // equal to j) is not an error.
        if (i >= arguments.length) {
          if (k > j) errormessage ("Extra macro parameter "
            + sourcelinebuf.substring (j, k));
          break;
        }
        arguments[i++] = sourcelinebuf.substring (j, k);
      } while (t.tokentype != TOK_ENDLINE);

      // Arguments that are not supplied become empty strings, so substitution simply deletes the
      // parameter.
      if (i < arguments.length) {
        errormessage ("Missing macro parameter " + mac.parameters.get (i));
        while (i < arguments.length) arguments[i++] = "";
      }
    }

    /**
     * Returns the next body line with parameters replaced by arguments, or null when the body is
     * used up, which tells fetchsourceline to pop this expansion.
     */
    public String getnextline ()
    {
      currentline = null;
      if (lineindex >= mac.codelines.size ()) return null;

      StringBuffer b = new StringBuffer ((String) mac.codelines.get (lineindex ++));
      int l = b.length ();

      for (int i = 0; i < l; i ++) {

        // make sure it isn't at end of previous symbol
        if ((i <= 0) || (valsymchars.indexOf (b.charAt (i - 1)) < 0)) {

          // search for parameter that matches the characters starting here
          for (int j = 0; j < arguments.length;) {
            // A match needs the parameter text at i followed by the end of the buffer or a
            // non-symbol character, so parameter "r" does not match inside "r1".
            String s = (String) mac.parameters.get (j);
            int k = s.length ();
            if ((i + k > l) ||
                (i + k < l) &&
                  (valsymchars.indexOf (b.charAt (i + k)) >= 0) ||
                (!s.equals (b.substring (i, i + k)))) {    // mismatch
              j ++;
            } else {

              // match, insert corresponding parameter
              s = arguments[j];
              // For parameter "x" with argument "%o1" in "add x,1,x": replacement at i=4 grows l
              // from 9 to 11 and sets i to 6, so scanning resumes at the comma and the inserted
              // text is never rescanned.
              b.replace (i, i + k, s);
              l += s.length () - k;
              i += s.length () - 1;
              break;  // resume searching for parameter after inserted one
            }
          }
        }
      }

      currentline = b.toString ();
      return currentline;
    }
  }

  /**
   * Define 'permanent' symbol
   */
  public static void defpermasym (String name, int value)
  {
    // Creates the table on first use, so this may be called before reset.
    if (permasymbols == null) permasymbols = new HashMap ();
    Sym s = new Sym ();
    s.markedglobal = true;
    s.isdefined = true;
    s.fixed = true;
    s.value = value;
    permasymbols.put (name, s);
  }

  /**
   * Reset assember for new project to be assembled.
   */
  public static void reset ()
  {
    // Symbols, per-editor tables and macros start empty for the new project; permasymbols are
    // kept.
    globalsymbols   = new HashMap ();
    localsymboltables = new HashMap ();
    macrodefs       = new HashMap ();
    popuperrorsenabled = true;

    // The opcode table never changes, so it is built only on the first reset.
    if (ops != null) return;
    ops = new HashMap ();

    // Directives; for .byte, .half and .word the opcode field carries the item size used by
    // OP_DATA.
    ops.put (".align", new Op (OP_ALIGN,  0));
    ops.put (".ascii", new Op (OP_ASCII,  0));
    ops.put (".byte",  new Op (OP_DATA,   1));
    ops.put (".global", new Op (OP_GLOBAL, 0));
    ops.put (".half",  new Op (OP_DATA,   2));
    ops.put (".include", new Op (OP_INCL, 0));
    ops.put (".macro", new Op (OP_MACRO, 0));
    ops.put (".skip",  new Op (OP_SKIP,   0));
    ops.put (".word",  new Op (OP_DATA,   4));

    // Instruction words hold only the fixed bits; processsourceline adds register fields at bit 14
    // (rs1) and bit 25 (rd) and the operand from getregimm.
    ops.put ("add",   new Op (OP_ARITH3,  0x80000000));
    ops.put ("addcc", new Op (OP_ARITH3,  0x80800000));
    ops.put ("addx",  new Op (OP_ARITH3,  0x80400000));
    ops.put ("addxcc",new Op (OP_ARITH3,  0x80C00000));

    ops.put ("and",   new Op (OP_ARITH3,  0x80080000));
    ops.put ("andcc", new Op (OP_ARITH3,  0x80880000));
    ops.put ("andn",  new Op (OP_ARITH3,  0x80280000));
    ops.put ("andncc",new Op (OP_ARITH3,  0x80A80000));

    // Several mnemonics share a word, such as b and ba, or bcc and bgeu, so they assemble
    // identically.
    ops.put ("b",     new Op (OP_BRANCH,  0x10800000));   // jmp pcrel
    ops.put ("ba",    new Op (OP_BRANCH,  0x10800000));
    ops.put ("bcc",   new Op (OP_BRANCH,  0x1A800000));   // == bgeu
    ops.put ("bcs",   new Op (OP_BRANCH,  0x0A800000));   // == blu
    ops.put ("be",    new Op (OP_BRANCH,  0x02800000));
    ops.put ("bg",    new Op (OP_BRANCH,  0x14800000));
    ops.put ("bge",   new Op (OP_BRANCH,  0x16800000));
    ops.put ("bgeu",  new Op (OP_BRANCH,  0x1A800000));
    ops.put ("bgu",   new Op (OP_BRANCH,  0x18800000));
    ops.put ("bl",    new Op (OP_BRANCH,  0x06800000));
    ops.put ("ble",   new Op (OP_BRANCH,  0x04800000));
    ops.put ("bleu",  new Op (OP_BRANCH,  0x08800000));
    ops.put ("blu",   new Op (OP_BRANCH,  0x0A800000));
    ops.put ("bn",    new Op (OP_BRANCH,  0x00800000));
    ops.put ("bne",   new Op (OP_BRANCH,  0x12800000));
    ops.put ("bneg",  new Op (OP_BRANCH,  0x0C800000));
    ops.put ("bpos",  new Op (OP_BRANCH,  0x1C800000));
    ops.put ("bvc",   new Op (OP_BRANCH,  0x1E800000));
    ops.put ("bvs",   new Op (OP_BRANCH,  0x0E800000));

    ops.put ("call",  new Op (OP_CALL,    0x9FC00000));

    // cmp uses the same word as subcc but takes no destination, so rd stays 0; likewise tst shares
    // orcc's word and mov and nop share add's.
    ops.put ("cmp",   new Op (OP_ARITH2C, 0x80A00000));

    ops.put ("define",new Op (OP_DEFINE,  0));

    ops.put ("jmp",   new Op (OP_JMP,     0x81C00000));
    ops.put ("jmpl",  new Op (OP_JMPL,    0x81C00000));

    ops.put ("ld",    new Op (OP_LOAD,    0xC0000000));
    ops.put ("ldd",   new Op (OP_LOAD,    0xC0180000));
    ops.put ("ldsb",  new Op (OP_LOAD,    0xC0480000));
    ops.put ("ldsh",  new Op (OP_LOAD,    0xC0500000));
    ops.put ("ldub",  new Op (OP_LOAD,    0xC0080000));
    ops.put ("lduh",  new Op (OP_LOAD,    0xC0100000));

    ops.put ("mov",   new Op (OP_ARITH2A, 0x80000000));
    ops.put ("mulscc",new Op (OP_ARITH3,  0x81200000));

    ops.put ("nop",   new Op (OP_FIXED,   0x80000000));

    ops.put ("or",    new Op (OP_ARITH3,  0x80100000));
    ops.put ("orcc",  new Op (OP_ARITH3,  0x80900000));
    ops.put ("orn",   new Op (OP_ARITH3,  0x80300000));
    ops.put ("orncc", new Op (OP_ARITH3,  0x80B00000));

    ops.put ("rdy",   new Op (OP_ARITH1C, 0x81400000));

    ops.put ("restore", new Op (OP_FIXED, 0x81E80000));
    ops.put ("ret",   new Op (OP_FIXED,   0x81C7E008));
    ops.put ("retl",  new Op (OP_FIXED,   0x81C3E008));

    ops.put ("save",  new Op (OP_ARITH3,  0x81E00000));
    ops.put ("sdiv",  new Op (OP_ARITH3,  0x80780000));
    ops.put ("sdivcc",new Op (OP_ARITH3,  0x80F80000));
    ops.put ("sethi", new Op (OP_SETHI,   0x01000000));
    ops.put ("sll",   new Op (OP_ARITH3,  0x81280000));
    ops.put ("smul",  new Op (OP_ARITH3,  0x80580000));
    ops.put ("smulcc",new Op (OP_ARITH3,  0x80D80000));
    ops.put ("sra",   new Op (OP_ARITH3,  0x81380000));
    ops.put ("srl",   new Op (OP_ARITH3,  0x81300000));

    ops.put ("st",    new Op (OP_STORE,   0xC0200000));
    ops.put ("stb",   new Op (OP_STORE,   0xC0280000));
    ops.put ("std",   new Op (OP_STORE,   0xC0380000));
    ops.put ("sth",   new Op (OP_STORE,   0xC0300000));

    ops.put ("sub",   new Op (OP_ARITH3,  0x80200000));
    ops.put ("subcc", new Op (OP_ARITH3,  0x80A00000));
    ops.put ("subx",  new Op (OP_ARITH3,  0x80600000));
    ops.put ("subxcc",new Op (OP_ARITH3,  0x80E00000));

    ops.put ("swap",  new Op (OP_LOAD,    0xC0780000));

    ops.put ("tst",   new Op (OP_ARITH1A, 0x80900000));

    ops.put ("udiv",  new Op (OP_ARITH3,  0x80700000));
    ops.put ("udivcc", new Op (OP_ARITH3, 0x80F00000));
    ops.put ("umul",  new Op (OP_ARITH3,  0x80500000));
    ops.put ("umulcc", new Op (OP_ARITH3, 0x80D00000));

    ops.put ("wry",   new Op (OP_ARITH2C, 0x81800000));

    ops.put ("xnor",  new Op (OP_ARITH3,  0x80380000));
    ops.put ("xnorcc",new Op (OP_ARITH3,  0x80B80000));
    ops.put ("xor",   new Op (OP_ARITH3,  0x80180000));
    ops.put ("xorcc", new Op (OP_ARITH3,  0x80980000));
  }

  /**
   * Runs one pass over an editor's text starting at currentlocation; returns false only if pass
   * two reported an error.
   */
  public static boolean assemble (SourceEditor sourceeditor, boolean pass2, int currentlocation)
  {
    // Per-call state; an expansion left over from a previous call is discarded.
    SparcAsm.currentlocation = currentlocation;
    SparcAsm.sourceeditor = sourceeditor;
    SparcAsm.sourcefilebuf = SparcAsm.sourceeditor.gettextstring ();
    SparcAsm.sourcelinenum = 0;
    SparcAsm.sourcefileidx = 0;
    SparcAsm.pass2 = pass2;
    SparcAsm.haveerrors = false;
    SparcAsm.macroexpand = null;

    // The first call for an editor creates its table with a movable "." symbol; later calls reuse
    // the table, so labels found in pass one are already defined when pass two resolves forward
    // references.
    localsymbols = (HashMap) localsymboltables.get (sourceeditor);
    if (localsymbols == null) {
      SparcAsm.dot = new Sym ();
      SparcAsm.dot.fixed = false;
      SparcAsm.dot.isdefined = true;
      SparcAsm.dot.markedglobal = false;
      localsymbols = new HashMap ();
      localsymbols.put (".", SparcAsm.dot);
      localsymboltables.put (sourceeditor, localsymbols);
    } else {
      SparcAsm.dot = (Sym) localsymbols.get (".");
    }
    // Each pass restarts the location counter at the given address, so labels must land on the
    // same values in both passes.
    SparcAsm.dot.value = currentlocation;

    // Definitions are fresh for each call and dropped afterwards, so define lines do not carry
    // over to other editors.
    SparcAsm.definitions = new HashMap ();
    SparcAsm.sourceeditor.resetasminfo ();
    while (fetchsourceline ()) processsourceline ();
    SparcAsm.definitions = null;

    // Exports local symbols that are both defined and marked global; a name already exported with
    // an equal value is accepted, while a different value is a conflict, reported only in pass
    // two.
    for (Iterator i = SparcAsm.localsymbols.keySet ().iterator (); i.hasNext ();) {
      String n = (String) (i.next ());
      Sym s = (Sym) SparcAsm.localsymbols.get (n);
      if (s.isdefined && s.markedglobal) {
        Sym g = (Sym) SparcAsm.globalsymbols.get (n);
        if (g == null) {
          SparcAsm.globalsymbols.put (n, s);
        } else if (g.value != s.value) {
          errormessage (n + " definition conflict");
        }
      }
    }
    SparcAsm.localsymbols = null;
    // Hands the end address back so a caller can continue with the next editor from there.
    SparcAsm.currentlocation = SparcAsm.dot.value;
    SparcAsm.dot = null;

    return !SparcAsm.haveerrors;
  }

  /**
   * Fetch next line from source file.
   */
  private static boolean fetchsourceline ()
  {
    // see if in middle of macro expansion, if so, give that line
    sourcelinebuf = null;
    // An expansion that has run out of lines is popped, and the next outer one is tried.
    while (macroexpand != null) {
      sourcelinebuf = macroexpand.getnextline ();
      if (sourcelinebuf != null) break;
      macroexpand = macroexpand.nextouter;
    }

    // if not in macro expansion, see if in an included file
    if (sourcelinebuf == null) {
      // An include file at end of file is closed and popped, so reading resumes in the file that
      // included it.
      while (srcfile != null) {
        sourcelinebuf = srcfile.readline ();
        if (sourcelinebuf != null) break;
        srcfile.close ();
        srcfile = srcfile.outerfile;
      }
    }

    // otherwise, we must be at end of included files
    // so return a line from the main source file
    if (sourcelinebuf == null) {
      // A last line without a newline ends at the text length; for "a\nb" the lines are "a" and
      // "b", and for "a\n" they are "a" and an empty line.
      int endol = sourcefilebuf.indexOf ('\n', sourcefileidx);
      if (endol < 0) endol = sourcefilebuf.length ();
      // True only once sourcefileidx has moved past the text end, which marks the end of input.
      if (endol < sourcefileidx) return false;
      sourcelinebuf = sourcefilebuf.substring (sourcefileidx, endol);
      sourcefileidx = endol + 1;
      sourcelinenum ++;
    }

    // Every new line is scanned from its first character.
    sourcelineidx = 0;
    return true;
  }

  /**
   * Process a line of source code.
   */
  private static void processsourceline ()
  {
    // t1 holds the leading symbol and t the token after it; t stays null when the line is empty.
    Tok t = null, t1;

    // maybe line starts with symbol
    t1 = new Tok ();

    // keep processing as long as colon follows symbol
    while (t1.tokentype != TOK_ENDLINE) {
      // A line must start with a symbol (label, name, mnemonic, directive or macro); anything else
      // discards the whole line.
      if (t1.tokentype != TOK_SYMBOL) {
        errormessage ("Bad token %s at beg of line" + t1.strvalue);
        return;  // ERROR if doesn't start with symbol
      }

      // A colon makes t1 a label and repeats the loop, so "a: b: nop" defines both a and b at the
      // same address.
      t = new Tok ();
      if (t.tokentype != TOK_COLON) break;

      // symbol followed by colon
      // it is a label, so define it then check for more symbols
      Sym l = (Sym) localsymbols.get (t1.strvalue);
      // New label: fixed at the current location counter.
      if (l == null) {
        l = new Sym ();
        l.fixed = true;             // label values don't change
        l.isdefined = true;
        l.markedglobal = false;
        l.value = dot.value;
        localsymbols.put (t1.strvalue, l);
      } else if (!l.isdefined) {
        l.fixed = true;             // first pass through
        l.isdefined = true;         // - validate label definition
        l.value = dot.value;
      } else if (l.fixed && (l.value == dot.value)) {     // second pass through
                                    // - label still at original address?
                                    // - error is attempt to redefine label
      } else {
        errormessage ("Symbol multiple definition");
      }
      t1 = new Tok ();
    }

    // The line held only labels.
    if (t1.tokentype == TOK_ENDLINE) return;

    // what follows symbol is an equate
    if (t.tokentype == TOK_ASSIGN) {
      Sym l = (Sym) localsymbols.get (t1.strvalue);
      if (l == null) {
        l = new Sym ();
        l.fixed = false;              // equate values change
        l.isdefined = true;
        l.markedglobal = false;
        l.value = evaluate (TOK_ENDLINE);   // get equate value
        localsymbols.put (t1.strvalue, l);
      } else {
        // Labels and permanent-style fixed symbols keep their value; equates may be assigned
        // again, for example in each pass.
        if (l.fixed) errormessage ("Fixed symbol cannot be redefined");
        else {
          l.value = evaluate (TOK_ENDLINE);
        }
        l.isdefined = true;
      }
      return;     // - no other stuff allowed on line
    }

    // Rewinds to just after the name so operand parsing sees the token that followed it.
    t.undo ();    // push back whatever did follow symbol

    // maybe it is a macro expansion
    Mac mac = (Mac) macrodefs.get (t1.strvalue);
    // Macro names are tried before opcodes, so a macro can shadow an instruction; the new
    // expansion is pushed and its lines are read before any further text.
    if (mac != null) {
      MacExp mex = new MacExp (mac);
      mex.nextouter = macroexpand;
      macroexpand = mex;
      return;
    }

    // not an equate, so verify this is a valid opcode
    Op op = (Op) ops.get (t1.strvalue.toLowerCase ());
    if (op == null) {
      errormessage ("Bad opcode/directive/macro " + t1.strvalue);
      return;     // - opcode, directive or macro
    }

    // process assembly language statement according to the opcode,
    // one operand from opcode
    // rest from what follows opcode symbol
    switch (op.optype) {

      // set next location to alignment boundary
      case OP_ALIGN: {
        // Rounds "." up to a power-of-two boundary: with "." at 0x1005 and a=4, (0x1005+3) & -4
        // gives 0x1008.
        int a = evaluate (TOK_ENDLINE);
        if ((a != 1) && (a != 2) && (a != 4) && (a != 8) && (a != 16)) {
          errormessage ("Alignment must be 1,2,4,8,16");
        } else {
          dot.value = (dot.value + a - 1) & (- a);
        }
        break;
      }

      // source register only
      case OP_ARITH1A: {
        // Single register in the rs1 field.
        int rs1 = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rs1 << 14));
        break;
      }

      // dest register only
      case OP_ARITH1C: {
        // Single register in the rd field.
        int rd = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rd << 25));
        break;
      }

      // Source may be a register or an immediate, for example "mov 5, %o0".
      case OP_ARITH2A: {    // source -> dest
        int rs2 = getregimm (TOK_COMMA);
        int rd = getregnum (TOK_ENDLINE);
        output32 (op.opcode + rs2 + (rd << 25));
        break;
      }

      // Register, then register or immediate, for example "cmp %o0, 10".
      case OP_ARITH2C: {    // rs1,regimm
        int rs1 = getregnum (TOK_COMMA);
        int rs2 = getregimm (TOK_ENDLINE);
        output32 (op.opcode + (rs1 << 14) + rs2);
        break;
      }

      // Operand order is rs1, rs2 or immediate, rd, as in "add %o0, 1, %o2".
      case OP_ARITH3: {
        int rs1 = getregnum (TOK_COMMA);
        int rs2 = getregimm (TOK_COMMA);
        int rd = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rs1 << 14) + rs2 + (rd << 25));
        break;
      }

      // Double-quoted strings emit one byte per character and integers, including single-quoted
      // ones, emit one byte; commas are skipped and no terminator is appended.
      case OP_ASCII: {
        while (true) {
          t = new Tok ();
          if (t.tokentype == TOK_ENDLINE) return;
          if (t.tokentype == TOK_QUOTED) {
            for (int i = 0; i < t.strvalue.length (); i ++) {
              output8 (t.strvalue.charAt (i));
            }
          } else if (t.tokentype == TOK_INTEGER) {
            output8 (t.intvalue);
          } else if (t.tokentype !=  TOK_COMMA) {
            errormessage ("Bad string token " + t.strvalue);
            break;
          }
        }
        break;
      }

      // <,a> dest
      case OP_BRANCH: {

        // get optional <,a> then branch destination
        t = new Tok ();
        int k = 0;
        if (t.tokentype == TOK_COMMA) {
          t1 = new Tok ();
          if ((t1.tokentype == TOK_SYMBOL) && (t1.strvalue.equalsIgnoreCase ("a"))) {
            k = 0x20000000;
          } else {
            errormessage ("Branch comma not followed by 'a' annul flag");
          }
        } else t.undo ();

        // generate branch word
        int o = evaluate (TOK_ENDLINE) - dot.value;
        if ((o & 3) != 0) errormessage ("Unaligned branch destination");
        output32 (op.opcode + k + ((o >> 2) & 0x3FFFFF));
        break;
      }

      case OP_CALL: {
        // Peeks at the first operand token and puts it back so the chosen parser sees it.
        t1 = new Tok ();
        t1.undo ();       // put back leading %

        // call addrexp
        if (t1.tokentype == TOK_PERCENT) {
          // Register form is encoded like jmpl, with rs1 and an optional offset in call's word.
          int o = getaddrexpnb (TOK_ENDLINE);
          output32 (op.opcode + o);
        }

        // call label
        else {
          // Label form uses a 30-bit word displacement: target 0x1000 from "." 0x1100 gives
          // o=-256, o>>2=-64, masked to 0x3FFFFFC0 and added to 0x40000000.
          int o = evaluate (TOK_ENDLINE) - dot.value;
          if ((o & 3) != 0) errormessage ("Unaligned call destination");
          output32 (0x40000000 + ((o >> 2) & 0x3FFFFFFF));
        }
        break;
      }

      // Comma-separated list; evaluate with delimiter 0 stops before the first non-operator token,
      // so ".byte 1, 2+3" emits 1 then 5.
      case OP_DATA: {
        Tok t2;
        do {
          int i = evaluate (0);
          switch (op.opcode) {
            case 4: output32 (i); break;
            case 2: output16 (i); break;
            case 1: output8  (i); break;
          }
          t2 = new Tok ();
        } while (t2.tokentype == TOK_COMMA);
        if (t2.tokentype != TOK_ENDLINE) {
          errormessage ("Bad data value " + t2.strvalue);
        }
        break;
      }

      // "define(name, value)" records a textual substitution; the name and value are read without
      // substitution so an earlier define cannot rewrite them.
      case OP_DEFINE: {
        Tok tdefine;
        Tok tsymbol;
        String symname;
        if ((new Tok ()).tokentype != TOK_OPPAREN) {
          errormessage ("Missing ( after define");
          break;
        }
        tsymbol = new Tok (false);
        if (tsymbol.tokentype != TOK_SYMBOL) {
          errormessage ("Missing symbolname after (");
          break;
        }
        symname = tsymbol.strvalue;
        if ((new Tok ()).tokentype != TOK_COMMA) {
          errormessage ("Missing , after symbolname");
          break;
        }
        tdefine = new Tok (false);
        if ((tdefine.tokentype != TOK_INTEGER) && (tdefine.tokentype != TOK_SYMBOL)) {
          errormessage ("Missing integer or symbolname after ,");
          break;
        }
        if ((new Tok ()).tokentype != TOK_CLPAREN) {
          errormessage ("Missing ) at end");
          break;
        }
        if ((new Tok ()).tokentype != TOK_ENDLINE) {
          errormessage ("Extra stuff after )");
          break;
        }
        definitions.put (symname, tdefine);
        break;
      }

      // The fixed word is emitted even when extra text is reported.
      case OP_FIXED: {
        if ((new Tok ()).tokentype != TOK_ENDLINE) errormessage ("Extra stuff at end of line");
        output32 (op.opcode);
        break;
      }

      // Marks symbols for export; an unknown name gets an undefined placeholder that a later label
      // or equate fills in.
      case OP_GLOBAL: {
        while (true) {
          t = new Tok ();
          if (t.tokentype == TOK_ENDLINE) break;
          if (t.tokentype == TOK_COMMA) continue;
          if (t.tokentype != TOK_SYMBOL) {
            errormessage ("bad symbol name " + t.strvalue);
            continue;
          }
          Sym s = (Sym) localsymbols.get (t.strvalue);
          if (s != null) s.markedglobal = true;
          else {
            s = new Sym ();
            s.isdefined = false;
            s.markedglobal = true;
            localsymbols.put (t.strvalue, s);
          }
        }
        break;
      }

      // Address forms such as "%o7+8" without brackets; the result supplies rs1 and the offset
      // field.
      case OP_JMP: {
        int k = getaddrexpnb (TOK_ENDLINE);
        output32 (op.opcode + k);
        break;
      }

      // Address, then destination register.
      case OP_JMPL: {
        int rs1 = getaddrexpnb (TOK_COMMA);
        int rd  = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rd << 25) + rs1);
        break;
      }

      // Bracketed address, then destination register, as in "ld [%o0+4], %o1".
      case OP_LOAD: {
        int a1 = getaddrexp (TOK_COMMA);
        int rd = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rd << 25) + a1);
        break;
      }

      case OP_SETHI: {
        // Only the low 22 bits are kept, which matches the %hi operator's result, as in "sethi
        // %hi(x), %o0".
        int imm22 = evaluate (TOK_COMMA) & 0x3FFFFF;
        int rd = getregnum (TOK_ENDLINE);
        output32 (op.opcode + (rd << 25) + imm22);
        break;
      }

      case OP_SKIP: {
        // Reserves space by moving "." without writing anything.
        int sk = evaluate (TOK_ENDLINE);
        dot.value += sk;
        break;
      }

      // Register first, then bracketed address, the reverse of loads.
      case OP_STORE: {
        int rd = getregnum (TOK_COMMA);
        int a1 = getaddrexp (TOK_ENDLINE);
        output32 (op.opcode + (rd << 25) + a1);
        break;
      }

      // .macro name params
      case OP_MACRO: {
        // Syntax ".macro name p1, p2"; parameter symbols alternate with commas until the line
        // ends.
        Tok mn = new Tok ();
        if (mn.tokentype != TOK_SYMBOL) {
          errormessage ("Bad or missing macro name");
          break;
        }
        Mac newmac = new Mac (mn.strvalue);

        // accumulate parameter list
        Tok mp;
        while ((mp = new Tok ()).tokentype == TOK_SYMBOL) {
          newmac.parameters.add (mp.strvalue);
          mp = new Tok ();
          if (mp.tokentype != TOK_COMMA) break;
        }
        if (mp.tokentype != TOK_ENDLINE) errormessage ("Bad macro parameter token " + mp.strvalue);

        // accumulate body lines until .endm
        while (true) {
          if (!fetchsourceline ()) {
            errormessage ("End-of-file during macro definition " + mn.strvalue);
            // End of input inside a body drops the macro without storing it.
            return;
          }
          Tok e = new Tok ();
          if ((e.tokentype == TOK_SYMBOL) && (e.strvalue.equalsIgnoreCase (".endm"))) break;
          newmac.codelines.add (sourcelinebuf);
        }

        // The definition is repeated in pass two, which simply replaces the copy from pass one.
        macrodefs.put (mn.strvalue, newmac);   // save macro in list
        break;
      }

      case OP_INCL: {
        Tok f = new Tok ();
        if (f.tokentype != TOK_QUOTED) {
          errormessage ("Included filename must be in double quotes");
        } else {
          // A file that opens becomes the innermost include, and its lines are read from the next
          // fetch on; an open failure is only reported.
          SrcFile i = new SrcFile (f.strvalue);
          if (i.open ()) {
            i.outerfile = srcfile;
            srcfile = i;
          }
        }
        break;
      }
    }
  }

  /**
   * Get start address (start of _start())
   */
  public static int getstartaddr ()
  {
    // Returns 0 before any assembly has run, or after a dialog when "_start" is not a defined
    // global.
    if (globalsymbols != null) {
      Sym g = (Sym) globalsymbols.get ("_start");
      if ((g != null) && g.isdefined) return g.value;
      JOptionPane.showMessageDialog (null, "No global symbol _start defined");
    }
    return 0;
  }

  /**
   * Get address expression = [reg] [+- regimm]
   */
  private static int getaddrexp (int delim)
  {
    Tok t;
    if ((new Tok ()).tokentype != TOK_OPBRACK) {
      errormessage ("Missing [ for address expression");
    }
    // Delimiter 0 tells getregnum not to consume a terminator, leaving the + - or ] for the check
    // below.
    int rs1 = getregnum (0);
    int rs2 = 0;

    // see if there is + number or constant
    t = new Tok ();
    if ((t.tokentype == TOK_PLUS) || (t.tokentype == TOK_MINUS)) {
      // A minus is put back so evaluate reads it as unary minus, making the offset negative.
      if (t.tokentype == TOK_MINUS) t.undo ();
      rs2 = getregimm (TOK_CLBRACK);
    } else if (t.tokentype != TOK_CLBRACK) {
      errormessage ("Missing ] or +-regimm] after load register");
    }
    t = new Tok ();
    if (t.tokentype != delim) errormessage ("Bad address expression terminator " + t.strvalue);
    return (rs1 << 14) + rs2;
  }

  /**
   * Get address expression without open/close brackets
   */
  private static int getaddrexpnb (int delim)
  {
    Tok t;
    int rs1 = getregnum (0);
    int rs2 = 0;

    // see if there is + number or constant
    t = new Tok ();
    if ((t.tokentype == TOK_PLUS) || (t.tokentype == TOK_MINUS)) {
      if (t.tokentype == TOK_MINUS) t.undo ();
      // Delimiter 0 leaves the terminator unread for the check below.
      rs2 = getregimm (0);
    } else {
      t.undo ();
    }
    t = new Tok ();
    if (t.tokentype != delim) errormessage ("Bad address expression terminator " + t.strvalue);
    return (rs1 << 14) + rs2;
  }

  /**
   * Get operand.
   * If %reg, make sure it is just that.
   * If it is not %reg, generate immediate value and verify range.
   */
  private static int getregimm (int delim)
  {
    Tok t = new Tok ();
    if (t.tokentype == TOK_PERCENT) {
      // Only %hi and %lo start an expression; any other % introduces a register.
      Tok t1 = new Tok ();
      if ((t1.tokentype != TOK_SYMBOL) ||
          !(t1.strvalue.equalsIgnoreCase ("hi") ||
            t1.strvalue.equalsIgnoreCase ("lo"))) {
        t.undo ();
        return getregnum (delim);
      }
    }
    t.undo ();
    int i = evaluate (delim);
    // An out-of-range value is reported but still masked and emitted.
    if ((i < -0x1000) || (i > 0x0FFF)) errormessage ("Immediate value " + i + " out of range");
    return (i & 0x1FFF) | 0x2000;
  }

  /**
   * Get % reg number.
   */
  private static int getregnum (int delim)
  {
    final int[] regnames = {
        // values are regnumber<<16 + firstletter*256 + secondletter
        0x00006730, // %g0
        0x00106C30, // %l0
        0x00016731, // %g1
        0x00116C31, // %l1
        0x00026732, // %g2
        0x00126C32, // %l2
        0x00036733, // %g3
        0x00136C33, // %l3
        0x00046734, // %g4
        0x00146C34, // %l4
        0x00056735, // %g5
        0x00156C35, // %l5
        0x00066736, // %g6
        0x00166C36, // %l6
        0x00076737, // %g7
        0x00176C37, // %l7
        0x00086F30, // %o0
        0x00186930, // %i0
        0x00096F31, // %o1
        0x00196931, // %i1
        0x000A6F32, // %o2
        0x001A6932, // %i2
        0x000B6F33, // %o3
        0x001B6933, // %i3
        0x000C6F34, // %o4
        0x001C6934, // %i4
        0x000D6F35, // %o5
        0x001D6935, // %i5
        0x000E6F36, // %o6
        0x001E6936, // %i6
        0x000F6F37, // %o7
        0x001F6937, // %i7
        0x000E7370, // %sp
        0x001E6670, // %fp
    };
    Tok t = new Tok ();
    if (t.tokentype != TOK_PERCENT) {
      errormessage ("Expected register at " + t.strvalue);
      // Errors return 0, which encodes register %g0.
      return 0;
    }
    Tok t1 = new Tok ();
    // intvalue is the symbol length, so only two-character names are considered.
    if ((t1.tokentype != TOK_SYMBOL) || (t1.intvalue != 2)) {
      errormessage ("Expected register at " + t1.strvalue);
      return 0;
    }
    int c = t1.strvalue.charAt (0);
    if ((c >= 'A') && (c <= 'Z')) c += 0x20;
    int d = (c << 8) + t1.strvalue.charAt (1);
    if ((d & 0xFF) >= 'A' && (d & 0xFF) <= 'Z') d += 0x20;
    for (int i = regnames.length; -- i >= 0;) {
      if ((regnames[i] & 0x0000FFFF) == d) {
        c = regnames[i] >> 16;
        // With a nonzero delim, the following token is consumed and must be that delimiter.
        if ((delim != 0) && ((new Tok ()).tokentype != delim)) {
          errormessage ("Invalid terminator following register at " + t1.strvalue);
          return 0;
        }
        return c;
      }
    }
    errormessage ("Bad register name " + t1.strvalue);
    return 0;
  }

  /**
   * Main driver for arithmetic expression evaluator.
   */
  private static int evaluate (int delim)
  {
    int r = getoperand ();

    while (true) {
      Tok t = new Tok ();
      // The expected delimiter is consumed and ends the expression.
      if (t.tokentype == delim) return r;
      switch (t.tokentype) {
        case TOK_PLUS:    r += getoperand (); break;
        case TOK_MINUS:   r -= getoperand (); break;
        case TOK_AMPER:   r &= getoperand (); break;
        case TOK_BAR:     r |= getoperand (); break;
        case TOK_SPLAT:   r *= getoperand (); break;
        case TOK_SLASH: {
          int o = getoperand ();
          // On a zero divisor the error is reported and r is left unchanged.
          if (o == 0) {
            errormessage ("Divide by zero");
            break;
          }
          r /= o;
          break;
        }
        // In operator position % means remainder; %hi and %lo are recognised only where an operand
        // is expected.
        case TOK_PERCENT: {
          int o = getoperand ();
          if (o == 0) {
            errormessage ("Divide by zero");
            break;
          }
          r %= o;
          break;
        }
        case TOK_LSHIFT:  r <<= getoperand (); break;
        case TOK_RSHIFT:  r >>= getoperand (); break;
        default: {
          // With delimiter 0 the first non-operator token is pushed back for the caller; otherwise
          // the rest of the expression up to the delimiter or end of line is skipped.
          if (delim == 0) {
            t.undo ();
          } else {
            errormessage ("Invalid operator " + t.strvalue);
            // skip to the delimiter, but never past end of line
            while ((t.tokentype != delim) && (t.tokentype != TOK_ENDLINE)) {
              t = new Tok ();
            }
          }
          return r;
        }
      }
    }
  }

  /**
   * Get operand - either symbol, integer, or expression in parenthesis,
   * or expression prefixed by unary operator.
   */
  private static int getoperand ()
  {
    Tok t = new Tok ();
    switch (t.tokentype) {
      case TOK_INTEGER: return t.intvalue;
      case TOK_SYMBOL: {
        // Lookup order is defined local symbol, then global, then permanent.
        Sym s = (Sym) localsymbols.get (t.strvalue);
        if ((s == null) || !s.isdefined) s = (Sym) globalsymbols.get (t.strvalue);
        if ((s == null) || !s.isdefined) {
          if (permasymbols == null) permasymbols = new HashMap ();
          s = (Sym) permasymbols.get (t.strvalue);
        }
        if ((s != null) && s.isdefined) return s.value;
        errormessage ("Undefined symbol " + t.strvalue);
        // In pass one this error is silent, so forward references evaluate to 0 there and get
        // their real value in pass two from the kept local table.
        return 0;       // undefined symbols are zero
      }
      // The parenthesised expression consumes its closing parenthesis.
      case TOK_OPPAREN: return evaluate (TOK_CLPAREN);
      case TOK_MINUS:   return - getoperand ();
      case TOK_TILDE:   return ~ getoperand ();
      case TOK_PERCENT: {
        Tok t1 = new Tok ();
        if (t1.tokentype == TOK_SYMBOL) {
          // %hi yields value>>10 and %lo the low 10 bits: for 0x12345678, hi is 0x48D15 and lo is
          // 0x278.
          if (t1.strvalue.equalsIgnoreCase ("hi")) return getoperand () >> 10;
          if (t1.strvalue.equalsIgnoreCase ("lo")) return getoperand () & 0x03FF;
        }
        // Any other symbol after % is put back and the operand is rejected.
        t1.undo ();
      }
    }
    errormessage ("Invalid operand " + t.strvalue);
    return 0;
  }

  /**
   * Use this class to get next token from source stream.
   */
  private static class Tok {
    /**
     * Two-character operators packed as type<<16 plus both characters.
     */
    private final int[] dchrlist = {
          (TOK_LSHIFT << 16) | 0x3C3C,  // <<
          (TOK_RSHIFT << 16) | 0x3E3E   // >>
        };
    /**
     * Single-character tokens packed as type<<8 plus the character.
     */
    private final int[] schrlist = {
          (TOK_COLON << 8) | ':',
          (TOK_COMMA << 8) | ',',
          (TOK_OPBRACK << 8) | '[',
          (TOK_CLBRACK << 8) | ']',
          (TOK_ASSIGN << 8) | '=',
          (TOK_OPPAREN << 8) | '(',
          (TOK_CLPAREN << 8) | ')',
          (TOK_MINUS << 8) | '-',
          (TOK_TILDE << 8) | '~',
          (TOK_PLUS << 8) | '+',
          (TOK_PERCENT << 8) | '%',
          (TOK_AMPER << 8) | '&',
          (TOK_SLASH << 8) | '/',
          (TOK_SPLAT << 8) | '*',
          (TOK_BAR << 8) | '|',
        };

    public int tokentype;     // TOK_ value
    public String strvalue;   // string value (whitespace removed)
    /**
     * For symbols this is the name length, which getregnum uses to require two characters.
     */
    public int intvalue;      // integer value or string length

    /**
     * Start of the scan, before leading whitespace, so undo restores the cursor exactly.
     */
    private int srcindex;     // where token started in source

    /**
     * Applies define substitution to symbol tokens.
     */
    public Tok ()
    {
      this (true);
    }

    /**
     * Scans one token from the cursor, skipping any character at or below space; end of line or a
     * '!' comment yields TOK_ENDLINE.
     */
    public Tok (boolean chkdef)
    {
      srcindex = sourcelineidx;
      int i = 0, j, linelen = sourcelinebuf.length ();
      while (sourcelineidx < linelen) {
        char c = sourcelinebuf.charAt (sourcelineidx);

        if (c <= ' ') {                         // whitespace
          sourcelineidx ++;
          continue;
        }

        if (c == '!') {                         // comment
          sourcelineidx = sourcelinebuf.length ();
          tokentype = TOK_ENDLINE;
          return;
        }

        // strvalue holds the unescaped contents without quotes.
        if (c == '"') {                         // double-quoted string literal
          tokentype = TOK_QUOTED;
          sourcelineidx ++;
          strvalue = getquotedstring ('"');
          intvalue = strvalue.length ();
          return;
        }

        // Packs up to four characters big-endian into an integer, so 'AB' gives 0x4142; strvalue
        // keeps the source text with its quotes.
        if (c == '\'') {                        // quoted string literal
          tokentype = TOK_INTEGER;
          int srcidx0 = sourcelineidx ++;
          String sb = getquotedstring ('\'');
          intvalue = 0;
          strvalue = sourcelinebuf.substring (srcidx0, sourcelineidx);
          if (sb.length () > 4) {
            errormessage ("Single-quoted string too long " + sb);
          } else for (i = 0; i < sb.length (); i ++) {
            intvalue = (intvalue << 8) + sb.charAt (i);
          }
          return;
        }

        // Decimal, octal with a leading 0, or hex with 0x: "0x1F" gives 31 and "017" gives 15.
        if ((c >= '0') && (c <= '9')) {         // integer
          tokentype = TOK_INTEGER;
          intvalue = 0;
          int base = 10;
          if (c == '0') {

            // could be octal or hex
            base = 8;
            if (((sourcelineidx + 1) < linelen) &&
                ((sourcelinebuf.charAt (sourcelineidx + 1) == 'x') ||
                 (sourcelinebuf.charAt (sourcelineidx + 1) == 'X'))) {
              for (i = 2; (i + sourcelineidx) < linelen; i ++) {
                c = sourcelinebuf.charAt (sourcelineidx + i);
                if ((c >= '0') && (c <= '9')) {
                  c -= '0';
                } else if ((c >= 'A') && (c <= 'F')) {
                  c -= 'A' - 10;
                } else if ((c >= 'a') && (c <= 'f')) {
                  c -= 'a' - 10;
                } else break;
                intvalue = intvalue * 16 + c;
              }
              // Base 0 skips the octal or decimal loop; i already counts the "0x" prefix and the
              // hex digits.
              base = 0;
            }
          }

          // parse remaining decimal or octal digits
          if (base > 0) {
            for (i = 0; (i + sourcelineidx) < linelen; i ++) {
              c = sourcelinebuf.charAt (sourcelineidx + i);
              if ((c < '0') || (c >= ('0' + base))) break;
              intvalue = intvalue * base + (c - '0');
              // Clearing c means a number ending at end of line, or on a non-symbol character, is
              // not taken for an illegal digit.
              c = '\0';     // digit consumed
            }
          }

          // unallowed digits are illegal
          if (valsymchars.indexOf (c) >= 0) {
            errormessage ("Illegal digit in " + sourcelinebuf.substring (sourcelineidx, Math.min (sourcelineidx + i + 1, linelen)));
          }
          strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + i);
          sourcelineidx += i;
          return;
        }

        // Symbols cannot start with a digit because numbers are handled above.
        if (valsymchars.indexOf (c) >= 0) {     // symbol, just letters and digits
          tokentype = TOK_SYMBOL;
          for (i = 1; (i + sourcelineidx) < linelen; i ++) {
            if (valsymchars.indexOf (sourcelinebuf.charAt (sourcelineidx + i)) < 0) break;
          }
          intvalue = i;
          strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + i);
          sourcelineidx += i;
          // A symbol matching a define takes the stored token's type and values.
          if (chkdef) {
            Tok tdef = (Tok) definitions.get (strvalue); // see if it is a known definition
            if (tdef != null) {     // it is, use definition for the token
              tokentype = tdef.tokentype;
              strvalue = tdef.strvalue;
              intvalue = tdef.intvalue;
            }
          }
          return;
        }

        // Two-character operators are tried before single characters.
        if (sourcelineidx + 1 < linelen) {      // maybe a two-character token
          int k = (c << 8) + sourcelinebuf.charAt (sourcelineidx + 1);
          for (j = dchrlist.length; -- j >= 0;) {
            if ((dchrlist[j] & 0x0000FFFF) == k) break;
          }
          if (j >= 0) {
            tokentype = dchrlist[j] >> 16;
            strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + 2);
            sourcelineidx += 2;
            return;
          }
        }

        for (j = schrlist.length; -- j >= 0;) {
          if ((schrlist[j] & 0x00FF) == c) break;
        }
        if (j >= 0) {
          tokentype = schrlist[j] >> 8;
          strvalue = sourcelinebuf.substring (sourcelineidx, sourcelineidx + 1);
          sourcelineidx ++;
          return;
        }

        // The bad character is skipped and scanning goes on.
        errormessage ("Invalid character " + c);
        sourcelineidx ++;
      }

      tokentype = TOK_ENDLINE;
    }

    // push back last token just read
    private void undo ()
    {
      sourcelineidx = srcindex;
    }
  }

  /**
   * Get quoted string.
   */
  private static String getquotedstring (char delim)
  {
    StringBuffer sb = new StringBuffer ();
    while (sourcelineidx < sourcelinebuf.length ()) {
      char c = sourcelinebuf.charAt (sourcelineidx ++);
      if (c == delim) return sb.toString ();
      if (c == '\\') {
        if (sourcelineidx >= sourcelinebuf.length ()) break;
        c = sourcelinebuf.charAt (sourcelineidx ++);
        if (c == 'b') c = '\b';
        if (c == 'n') c = '\n';
        if (c == 't') c = '\t';
        if (c == '\\') c = '\\';
        if (c == '\'') c = '\'';
        if (c == '"') c = '"';
      }
      sb.append (c);
    }
    // An unterminated string is reported and returns what was collected.
    errormessage ("End-of-line in quoted string");
    return sb.toString ();
  }

  /**
   * Output 32-bit value
   */
  private static void output32 (int val)
  {
    // An unaligned word is reported and not written, but "." still advances so the two passes stay
    // in step.
    if ((dot.value & 3) != 0) {
      errormessage ("Writing 32-bit unaligned value at " + HexTextField.hexstring (dot.value));
    } else if (pass2) {
      // Writes the word to memory and reports the editor line, address, size and value to the
      // editor.
      BigEndianMemory.write32 (dot.value, val);
      sourceeditor.objcode (sourcelinenum, dot.value, 4, val);
    }
    dot.value += 4;
  }

  /**
   * Output 16-bit value
   */
  private static void output16 (int val)
  {
    // Halfwords need even addresses; "." advances even on error.
    if ((dot.value & 1) != 0) {
      errormessage ("Writing 16-bit unaligned value at " + HexTextField.hexstring (dot.value));
    } else if (pass2) {
      BigEndianMemory.write16 (dot.value, val);
      sourceeditor.objcode (sourcelinenum, dot.value, 2, val);
    }
    dot.value += 2;
  }

  /**
   * Output 8-bit value
   */
  private static void output8 (int val)
  {
    // Bytes have no alignment rule.
    if (pass2) {
      BigEndianMemory.write8 (dot.value, val);
      sourceeditor.objcode (sourcelinenum, dot.value, 1, val);
    }
    dot.value ++;
  }

  /**
   * Error message
   */
  private static void errormessage (String msg)
  {
    // Calls made in pass one are ignored, so each problem is reported once, in pass two.
    if (pass2) {
      haveerrors = true;
      sourceeditor.errormsg (sourcelinenum, msg);

      if (popuperrorsenabled) {
        StringBuffer sb = new StringBuffer (msg);

        // Lists context innermost first: each macro with its 1-based body line (lineindex has
        // already moved past it), then each include file, then the editor line.
        for (MacExp mac = macroexpand; mac != null; mac = mac.nextouter) {
          if (mac.currentline != null) {
            sb.append ("\n  macro ");
            sb.append (mac.mac.name);
            sb.append (" ");
            sb.append (mac.lineindex);
            sb.append (": ");
            sb.append (mac.currentline);
          }
        }
        for (SrcFile incl = srcfile; incl != null; incl = incl.outerfile) {
          if (incl.currentline != null) {
            sb.append ("\n  include ");
            sb.append (incl.filename);
            sb.append (" ");
            sb.append (incl.linenumber);
            sb.append (": ");
            sb.append (incl.currentline);
          }
        }
        sb.append ("\n  ");
        sb.append (sourceeditor.getsourcename ());
        sb.append (" ");
        sb.append (sourcelinenum);

        // Cancel turns off dialogs until the next reset; errors are still recorded in the editor.
        if (JOptionPane.showConfirmDialog (null, sb.toString (),
            "SparcAsm error", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
          popuperrorsenabled = false;
        }
      }
    }
  }
}
