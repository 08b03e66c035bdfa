/*
 * Reads every table of a file through the shared DataFile into one array, held by a single lazily
 * created instance; getTables hands back that array itself.
 */
package unnamed;

import java.util.Vector;

/**
 * Loads a file of several tables (separated by blank lines) through DataFile.
 */
public final class ScriptLoader
{
	private static ScriptLoader instance;
	private short[][][] tables;

	public static ScriptLoader get()
	{
		if (instance == null)
			instance = new ScriptLoader();
		return instance;
	}

	public boolean load(String path, String type)
	{
		DataFile file = DataFile.instance();
		// If the open fails, the tables from the last good load stay; they are null before any
		// load.
		if (!file.open(path, type))
			return false;
		Vector list = new Vector();
		short[][] table;
		while ((table = file.readTable()) != null)
			list.addElement(table);
		file.close();
		tables = new short[list.size()][][];
		list.copyInto(tables);
		return true;
	}

	public short[][][] getTables()
	{
		return tables;
	}
}
