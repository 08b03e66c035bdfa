package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a table file: rows of comma-separated integers, one row a line. A blank line ends a table,
 * so a file can hold several of them, read one after the other.
 */
public final class DataFile
{
	/**
	 * One shared reader. open() replaces the text, so read one file's tables before opening the
	 * next.
	 */
	private static DataFile instance;
	private String data;
	private int at;

	public static DataFile instance()
	{
		if (instance == null)
			instance = new DataFile();
		return instance;
	}

	/** Opens path + "." + type from the resources; false where it is missing. */
	public boolean open(String path, String type)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(path + "." + type);
			if (in == null)
				return false;
			data = new String(Util.readAll(in), "UTF-8");
			in.close();
			at = 0;
			return true;
		}
		catch (Exception e)
		{
			Util.logError(e, path);
			return false;
		}
	}

	/** The next table, or null after the last one. */
	public short[][] readTable()
	{
		Vector rows = new Vector();
		while (at < data.length())
		{
			int end = data.indexOf('\n', at);
			if (end < 0)
				end = data.length();
			// trim() also drops the \r of CRLF lines.
			String line = data.substring(at, end).trim();
			at = end + 1;
			if (line.length() == 0)
			{
				// Blank lines before a table are skipped. A blank line after rows ends the table.
				if (rows.size() > 0)
					break;
				continue;
			}
			rows.addElement(parseRow(line));
		}
		// Call only after a successful open().
		if (rows.size() == 0)
			return null;
		short[][] table = new short[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	private static short[] parseRow(String line)
	{
		Vector values = new Vector();
		int from = 0;
		// <= keeps the value after a trailing comma. That empty value makes parseShort throw
		// NumberFormatException, as does any value outside the short range.
		while (from <= line.length())
		{
			int end = line.indexOf(',', from);
			if (end < 0)
				end = line.length();
			values.addElement(line.substring(from, end).trim());
			from = end + 1;
		}
		short[] row = new short[values.size()];
		for (int i = 0; i < row.length; i++)
			row[i] = Short.parseShort((String)values.elementAt(i));
		return row;
	}

	public void close()
	{
		data = null;
	}
}
