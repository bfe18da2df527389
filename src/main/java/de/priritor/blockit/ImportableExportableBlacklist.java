/*
 * Loads a blacklist from the configuration or from a line-oriented reader and writes it out; the
 * readFrom methods replace the current entries, and the appendFrom methods add to them.
 */
package de.priritor.blockit;

import de.priritor.emsc.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public interface ImportableExportableBlacklist {
	public void readFromConfig(Config config);
	public void readFromFile(Config config, BufferedReader br) throws IOException;
	public void appendFromFile(Config config, BufferedReader br)
			throws IOException;
	public void writeToFile(PrintWriter pw) throws IOException;
	public void appendFromConfig(Config config, Config.ListDef<String> def, boolean enforceListHasUniqueItems);
}
