package simulator;

// Trama/paquete entre los terminales: de datos (21) o de confirmación (22).

public class Frame implements DataFrameIF, AckFrameIF
{
	public static final int DATA_FRAME = 21;
	public static final int ACK_FRAME  = 22;

	private final int kind;
	private final int seq;
	private final int ack;
	private final int[] ackvec;
	private final String info;

	/**
	 * ackvec may be null (absent); seq and info are only meaningful in data frames.
	 */
	public Frame(int kind, int seq, int ack, int[] ackvec, String info)
	{
		this.kind   = kind;
		this.seq    = seq;
		this.ack    = ack;
		this.ackvec = ackvec;
		this.info   = info;
	}

	public int    kind()   { return kind; }
	public int    seq()    { return seq; }
	public int    ack()    { return ack; }
	public int[]  ackvec() { return ackvec; }
	public String info()   { return info; }

	public boolean equal_content(Frame other)
	{
		// Arrays.equals tells a null ackvec apart from an empty one, so "-" and "[]" differ.
		return other != null && kind == other.kind && seq == other.seq && ack == other.ack &&
			java.util.Arrays.equals(ackvec, other.ackvec) && java.util.Objects.equals(info, other.info);
	}

	/**
	 * Text form: "DATA seq ack ackvec info" or "ACK ack ackvec"; ackvec is "-" when absent, else
	 * "[v1,v2,...]"; info is the rest of the line, spaces included.
	 */
	public String frame_to_str()
	{
		String vec = "-";
		if (ackvec != null) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < ackvec.length; i++)
				sb.append(i > 0 ? "," : "").append(ackvec[i]);
			vec = sb.append("]").toString();
		}
		if (kind == DATA_FRAME)
			return "DATA " + seq + " " + ack + " " + vec + " " + (info == null ? "" : info);
		return "ACK " + ack + " " + vec;
	}

	/**
	 * Parses frame_to_str's form; returns null when it is not a valid frame.
	 */
	public static Frame str_to_frame(String s)
	{
		try {
			if (s.startsWith("DATA ")) {
				// Limit 5 keeps spaces in info; "DATA 1 0 -" with no info field reads back with
				// info "".
				String[] f = s.split(" ", 5);
				if (f.length < 4)
					return null;
				return new Frame(DATA_FRAME, Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					str_to_ackvec(f[3]), f.length == 5 ? f[4] : "");
			}
			// An ACK must have exactly three fields and no info.
			String[] f = s.split(" ");
			if (f.length != 3 || !f[0].equals("ACK"))
				return null;
			return new Frame(ACK_FRAME, 0, Integer.parseInt(f[1]), str_to_ackvec(f[2]), null);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int[] str_to_ackvec(String s)
	{
		if (s.equals("-"))
			return null;
		// Thrown as NumberFormatException so that str_to_frame's catch turns it into null.
		if (!s.startsWith("[") || !s.endsWith("]"))
			throw new NumberFormatException("bad ackvec " + s);
		String body = s.substring(1, s.length() - 1);
		// "[]" gives an empty array, unlike "-", which gives null.
		if (body.isEmpty())
			return new int[0];
		// Limit -1 keeps empty trailing entries, so "[1,]" fails to parse instead of reading as
		// [1].
		String[] v = body.split(",", -1);
		int[] vec = new int[v.length];
		for (int i = 0; i < v.length; i++)
			vec[i] = Integer.parseInt(v[i]);
		return vec;
	}

	public String toString()
	{
		return frame_to_str();
	}
}
