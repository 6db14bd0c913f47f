/**
 * Sparc IU multiply and divide registers.
 * They are at fixed addresses in memory whereas the IU registers cannot be addressed.
 */
public class IODevMuldiv extends IODev {

	/**
	 * Divide dividend (high, low) and divisor registers.
	 * These are explicitly set by instructions.
	 */
	private int dh, dl, div;

	/**
	 * Multiply multiplicand registers.
	 * These are explicitly set by instructions.
	 */
	private int m1, m2;

	/**
	 * Constructor.
	 */
	public IODevMuldiv ()
	{
		/*
		 * All the registers are in a group of 8 single registers of 4 bytes.
		 */
		super (-32, -4096 + 32);

		/*
		 * Create symbols someone can symbolically BA to.
		 */
		SparcAsm.defpermasym ("IODevMulM1", base + 0x00);
		// Read and write registers share addresses. Writes at 0x00 and 0x04 set m1 and m2, and
		// reads there return the unsigned product's high and low words.
		SparcAsm.defpermasym ("IODevMulM2", base + 0x04);
		SparcAsm.defpermasym ("IODevMulUPH", base + 0x00);
		SparcAsm.defpermasym ("IODevMulUPL", base + 0x04);
		SparcAsm.defpermasym ("IODevMulSPH", base + 0x08);
		SparcAsm.defpermasym ("IODevMulSPL", base + 0x0C);
		SparcAsm.defpermasym ("IODevDivDH", base + 0x10);
		SparcAsm.defpermasym ("IODevDivDL", base + 0x14);
		SparcAsm.defpermasym ("IODevDivDiv", base + 0x18);
		SparcAsm.defpermasym ("IODevDivUQ", base + 0x10);
		SparcAsm.defpermasym ("IODevDivUR", base + 0x14);
		SparcAsm.defpermasym ("IODevDivSQ", base + 0x18);
		SparcAsm.defpermasym ("IODevDivSR", base + 0x1C);
	}

	/**
	 * Reads the register.
	 * The value is calculated on each read from the operands saved by the writes.
	 */
	public int readreg (int offs, int len)
	{
		// Only 4-byte accesses are handled; narrower reads return 0.
		if (len != 4) return 0;
		switch (offs) {
			// Unsigned 64-bit product. For example, 0xFFFFFFFF squared is 0xFFFFFFFE00000001,
			// which gives high FFFFFFFE and low 00000001.
			case 0x00: return (int)(((long)m1 & 0xFFFFFFFFL) * ((long)m2 & 0xFFFFFFFFL) >> 32);
			case 0x04: return (int)(((long)m1 & 0xFFFFFFFFL) * ((long)m2 & 0xFFFFFFFFL));
			// Signed product. For example, -1 * 2 gives high 0xFFFFFFFF and low 0xFFFFFFFE.
			case 0x08: return (int)((long)m1 * (long)m2 >> 32);
			case 0x0C: return (int)((long)m1 * (long)m2);
			case 0x10: {
				// dl is masked so its sign does not leak into the high word.
				long l = ((long)dh << 32) + ((long)dl & 0xFFFFFFFFL);
				long d = (long)div & 0xFFFFFFFFL;
				// Division by zero reads as 0 instead of throwing.
				if (d == 0) return 0;
				// unsigned division, also for dividends with the top bit set
				return (int)Long.divideUnsigned (l, d);
			}
			case 0x14: {
				long l = ((long)dh << 32) + ((long)dl & 0xFFFFFFFFL);
				long d = (long)div & 0xFFFFFFFFL;
				if (d == 0) return 0;
				return (int)Long.remainderUnsigned (l, d);
			}
			case 0x18: {
				long l = ((long)dh << 32) + ((long)dl & 0xFFFFFFFFL);
				// Signed division truncates toward zero and the remainder keeps the dividend's
				// sign. For example, -7 / 2 gives SQ -3 and SR -1.
				if (div == 0) return 0;
				return (int)(l / (long)div);
			}
			case 0x1C: {
				long l = ((long)dh << 32) + ((long)dl & 0xFFFFFFFFL);
				if (div == 0) return 0;
				return (int)(l % (long)div);
			}
		}
		return 0;
	}

	/**
	 * Writes the operand.
	 */
	public void writereg (int offs, int len, int data)
	{
		// Offsets 0x08, 0x0C and 0x1C and non-4-byte writes are ignored.
		if (len == 4) switch (offs) {
			case 0x00: this.m1  = data; return;
			case 0x04: this.m2  = data; return;
			case 0x10: this.dh  = data; return;
			case 0x14: this.dl  = data; return;
			case 0x18: this.div = data; return;
		}
	}
}
