/*
 * Holds the command-line options for the tile import tool, which args4j fills by reading the
 * annotations on the fields; Main then reads the values through the getters.
 */
package com.calmelia.map.sqlite;

import org.kohsuke.args4j.Option;

/**
 * Option holder filled by args4j. -t and -o are required; absent optional paths stay null and -p
 * stays false.
 */
public class ImportToolArgs {

	/**
	 * The value may list several folders separated by ";", and Main splits it into an array, so
	 * "a;b" gives two source folders.
	 */
	@Option(required = true, name = "-t", usage = "Tile folder contains all level with sub folder named 1,2,3..., multi folder splited with ;")
	private String tileFolderPath;
	@Option(name = "-c", usage = "Config (xml) File contain all level config")
	private String configFilePath;
	@Option(required = true, name = "-o", usage = "Output file")
	private String outputFilePath;
	@Option(name = "-d", usage = "File contain a list of dummy tiles")
	private String dummyListFilePath;
	@Option(name = "-p", usage = "Print all import detail?")
	private boolean printDetail;

	public String getTileFolderPath() {
		return tileFolderPath;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public String getDummyListFilePath() {
		return dummyListFilePath;
	}

	public boolean isPrintDetail() {
		return printDetail;
	}

}
