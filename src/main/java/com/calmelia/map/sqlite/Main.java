/*
 * Parses the command line and builds a SqliteTilesDatabaseBuilder from the output path, the
 * optional config path and the tile folders. It then loads the optional dummy-tile list into the
 * builder, runs it and prints the elapsed time. A parse error prints the usage text, and any other
 * exception is only printed.
 */
package com.calmelia.map.sqlite;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class Main {

	public static void main(String[] args) {
		ImportToolArgs parsedArgs = new ImportToolArgs();
		CmdLineParser parser = new CmdLineParser(parsedArgs);
		try {
			parser.parseArgument(args);
			File file = new File(parsedArgs.getOutputFilePath());
			// An existing output file only produces a message; the run still goes on and writes
			// into that same database file.
			if (file.exists()) {
				System.out.println(parsedArgs.getOutputFilePath() + " already exist.");
			}
			// Splitting on ";" turns "a;b" into {"a","b"}, and the builder imports these folders
			// in that order.
			String[] folderPaths = parsedArgs.getTileFolderPath().split(";");
			SqliteTilesDatabaseBuilder builder = new SqliteTilesDatabaseBuilder(parsedArgs.getOutputFilePath(),
					parsedArgs.getConfigFilePath(), folderPaths);
			if (parsedArgs.getDummyListFilePath() != null) {
				setDummyList(parsedArgs.getDummyListFilePath(), builder);
			}
			builder.setPrintDetail(parsedArgs.isPrintDetail());
			long startTime = System.currentTimeMillis();
			builder.run();
			long endTime = System.currentTimeMillis();
			System.out.println("Finished");
			// The elapsed milliseconds are turned into seconds, so 1500 ms prints as "1.5 s".
			System.out.println("Run time : " + (((endTime - startTime) * 1.0) / 1000) + " s");
		} catch (CmdLineException e) {
			System.out.print("Usage: ./xxx.jar ");
			parser.printSingleLineUsage(System.out);
			System.out.println();
			parser.printUsage(System.out);
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the dummy-tile list file one line at a time and gives the builder each non-blank
	 * trimmed line as a file path.
	 */
	private static void setDummyList(String dummyListFile, SqliteTilesDatabaseBuilder builder)
			throws FileNotFoundException, IOException {

		FileInputStream fstream = new FileInputStream(dummyListFile);
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String strLine;
		ArrayList<String> list = new ArrayList<String>();
		while ((strLine = br.readLine()) != null) {
			// Surrounding spaces are trimmed, and blank lines are skipped so they never become
			// empty paths.
			strLine = strLine.trim();
			if (strLine.length() > 0) {
				list.add(strLine);
			}
		}
		in.close();
		builder.setSpecialList(list);
	}
}
