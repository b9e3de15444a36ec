/*
 * Runs the tile import end to end: each test writes fresh inputs under a temporary folder, calls
 * Main.main (or the builder directly) and reads the resulting SQLite file back through JDBC.
 * writeInputs builds three tile roots, a dummy image with its list file, and a config XML. runMain
 * captures standard output so printed lines can be checked, and query flattens every row into a
 * pipe-joined string. One test starts a separate JVM, since only a real process shows the exit
 * code.
 */
package com.calmelia.map.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String a, b, c, conf, dummies, db;

	@Before
	public void writeInputs() throws IOException {
		// The root is two levels above the tile file: getParentFile gives "a/3", and getParent of
		// that gives "a".
		a = write("a/3/5_7.png", "AAA").getParentFile().getParent();
		// Same bytes as dummy.png, so this tile turns into a dummy reference whenever the dummy
		// list is passed.
		write("a/3/1_2.png", "DUMMY");
		// A file name that is not row_col and a folder name that is not digits; the expected rows
		// show that neither is imported.
		write("a/3/notes.txt", "skip");
		write("a/x/9_9.png", "skip");
		b = write("b/4/2_9.jpg", "BBB").getParentFile().getParent();
		// Repeats a's level 3 tile 5_7, so importing a and c together meets a duplicate key.
		c = write("c/3/5_7.png", "CCC").getParentFile().getParent();
		String dummy = write("dummy.png", "DUMMY").getPath();
		// Blank lines and spaces around the path; a single expected special tile shows that lines
		// are trimmed and empty ones ignored.
		dummies = write("dummies.txt", "\n " + dummy + " \n\n").getPath();
		conf = write("conf.xml", "<Config><TMS><TileWidth>256</TileWidth><TileHeight>128</TileHeight><Format>png</Format>"
				+ "<Level id=\"3\" bbox=\"100.5,20.25,110.75,30.0\" scale=\"2500.75\" rowCount=\"4\" colCount=\"8\""
				+ " startRow=\"1\" startCol=\"2\" compoundRowCount=\"5\" compoundColCount=\"6\"/>"
				+ "<Level id=\"4\" bbox=\"-100.5,-20,110,30.25\" scale=\"10\" rowCount=\"1\" colCount=\"1\""
				+ " startRow=\"0\" startCol=\"0\" compoundRowCount=\"1\" compoundColCount=\"1\"/></TMS></Config>").getPath();
		db = new File(tmp.getRoot(), "out.db").getPath();
	}

	@Test
	public void importsEachTileFileOfDigitLevelFoldersFromAllRoots() throws Exception {
		runMain("-t", a + ";" + b, "-o", db);
		// A file named 5_7 gives y=5 and x=7. Without -d, the dummy bytes are stored as an
		// ordinary tile with dummy_id 0.
		assertEquals(Arrays.asList("3|5|7|0|AAA", "3|1|2|0|DUMMY", "4|2|9|0|BBB"),
				query("SELECT z, y, x, dummy_id, image FROM tiles ORDER BY z, x DESC"));
	}

	@Test
	public void writesTileFormatAndLevelsFromConfig() throws Exception {
		runMain("-t", b, "-c", conf, "-o", db);
		assertEquals(Arrays.asList("256|128|png"), query("SELECT width, height, format FROM tile_format"));
		// scale 2500.75 is expected back as 2500, and bbox "-20" as -20.0, so scale is whole and
		// bbox values are real.
		assertEquals(Arrays.asList("3|100.5|20.25|110.75|30.0|2500|4|8|1|2|5|6", "4|-100.5|-20.0|110.0|30.25|10|1|1|0|0|1|1"),
				query("SELECT * FROM levels ORDER BY id"));
	}

	@Test
	public void storesDummyTilesAndReferencesThemFromEqualTiles() throws Exception {
		runMain("-t", a, "-d", dummies, "-o", db);
		assertEquals(Arrays.asList("1|DUMMY"), query("SELECT id, image FROM special_tiles"));
		// The matching tile keeps no image of its own and points at special tile 1.
		assertEquals(Arrays.asList("1|2|1|null", "5|7|0|AAA"), query("SELECT y, x, dummy_id, image FROM tiles ORDER BY y"));
	}

	@Test
	public void printsOneLinePerTileWithDetail() throws Exception {
		String out = runMain("-t", a, "-d", dummies, "-o", db, "-p");
		List<String> lines = new ArrayList<>();
		for (String line : out.split("\r?\n")) {
			// Keeps only lines of three numbers and a hex hash, then strips the hash so the
			// expectation doesn't depend on MD5 values; the columns read x, y, z.
			if (line.matches(" *\\d+ +\\d+ +\\d+ [0-9a-f]+( duplicate!)?")) {
				lines.add(line.trim().replaceAll(" [0-9a-f]+(?= duplicate!|$)", ""));
			}
		}
		assertEquals(Arrays.asList("2    1  3 duplicate!", "7    5  3"), lines);
	}

	@Test
	public void printsUsageAndExitsZeroWithoutTileFolder() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "-o", db).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		// The usage text is read from the merged output stream, and the exit code is zero even
		// though -t is absent.
		assertTrue(out, out.startsWith("Usage: ./xxx.jar ") && out.contains("-t VAL"));
	}

	@Test
	public void rollsBackAFailedRunAndAddsToAnExistingFile() throws Exception {
		runMain("-t", b, "-d", dummies, "-o", db);
		// A missing root fails this run; the next one fails on c's duplicate tile. Both are
		// expected to leave the file as it was.
		assertTrue(runMain("-t", a + ";" + tmp.getRoot() + "/missing", "-d", dummies, "-o", db).contains("Rollbacked."));
		assertTrue(runMain("-t", a + ";" + c, "-d", dummies, "-o", db).contains("Rollbacked."));
		assertEquals(Arrays.asList("4|2|9|0"), query("SELECT z, y, x, dummy_id FROM tiles"));
		assertEquals(Arrays.asList("1"), query("SELECT id FROM special_tiles"));

		runMain("-t", a, "-d", dummies, "-o", db);
		// The dummy is stored again in this append run and gets id 2, which the new dummy tile
		// references.
		assertEquals(Arrays.asList("3|1|2|2", "3|5|7|0", "4|2|9|0"), query("SELECT z, y, x, dummy_id FROM tiles ORDER BY z, y"));
		assertEquals(Arrays.asList("1", "2"), query("SELECT id FROM special_tiles"));
	}

	@Test
	public void storesEveryTileAcrossSeveralFlushes() throws Exception {
		SqliteTilesDatabaseBuilder builder = new SqliteTilesDatabaseBuilder(db, null, new String[] { a, b });
		// A buffer of 2 with three tiles forces more than one flush before the run ends.
		builder.setBufferSize(2);
		builder.run();
		assertEquals(Arrays.asList("3"), query("SELECT count(*) FROM tiles"));
	}

	private File write(String path, String content) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String runMain(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so everything printed reaches the buffer; finally restores the real stream
		// even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** Each row as its columns joined by '|', blobs read as text. */
	private List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// Blobs are decoded as UTF-8 so images compare as text; SQL NULL becomes
					// "null" through String.valueOf.
					cols.add(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value));
				}
				rows.add(String.join("|", cols));
			}
		}
		return rows;
	}
}
