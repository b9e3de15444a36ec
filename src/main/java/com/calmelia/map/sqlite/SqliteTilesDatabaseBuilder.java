/*
 * Builds a SQLite tile database. run opens a connection with auto-commit off, so all work is one
 * transaction. It first stores the optional special images with their MD5 values, then the
 * optional XML level config, then every row_col image under the numbered level folders. Tiles
 * collect in a fixed-size buffer and go in as one batch when the buffer fills or at the end. A
 * tile whose MD5 matches a special image stores that image's id and a null image instead of its
 * bytes. close commits, closes the connection and prints totals.
 */
package com.calmelia.map.sqlite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SqliteTilesDatabaseBuilder implements SqliteDBConstants {

	private final char PATHSPLITER = File.separatorChar;

	private final String COORDINATE_SPLITER = "_";
	/**
	 * In a tile name "row_col", the split part at index 0 is the row (y) and the part at index 1
	 * is the column (x).
	 */
	private final int COORDINATE_ROW_INDEX = 0;
	private final int COORDINATE_COL_INDEX = 1;

	/**
	 * These running totals are updated by flush and printed by displaySpeed and close.
	 */
	private long importedByteLen = 0;
	private int importedTileNumber = 0;
	private int duplicateCount = 0;

	private Connection sqlConnection;

	/**
	 * This is the number of tiles held before each batch insert. importTiles allocates the buffer
	 * from it, so setBufferSize only has effect if called before run.
	 */
	private int bufferSize = 256; //  default 256
	/**
	 * This is both the count of buffered tiles and the next free slot in tileBuffer.
	 */
	private int tilesIndex = 0;
	private boolean printDetail;

	private String xmlConfigFile;
	private String[] tilesFolders;
	private String dbFilePath;

	private Tile[] tileBuffer;
	
	private ArrayList<String> specialList;
	/**
	 * Maps the MD5 of each special image, read as a positive integer, to its generated id in
	 * special_tiles.
	 */
	private HashMap<BigInteger, Integer> specialHash;
	/**
	 * The same digest is reused for every file; digest() resets it after each use, so each hash
	 * covers just one file.
	 */
	private MessageDigest md5;

	public SqliteTilesDatabaseBuilder(String dbFilePath, String xmlConfigFile, String[] tilesFolders)
			throws NoSuchAlgorithmException {
		this.xmlConfigFile = xmlConfigFile;
		this.tilesFolders = tilesFolders;
		this.dbFilePath = dbFilePath;
		this.specialHash = new HashMap<>();
		md5 = MessageDigest.getInstance("MD5");
	}

	public void run() throws ClassNotFoundException, SQLException, JDOMException, IOException, NoSuchAlgorithmException {
		Class.forName("org.sqlite.JDBC");
		sqlConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
		// With auto-commit off, every table and row written below stays uncommitted until close
		// calls commit.
		sqlConnection.setAutoCommit(false);
		try {
			// Special tiles must be loaded first, because flush looks each tile's hash up in
			// specialHash.
			importSpecialTile();
			if (xmlConfigFile != null) {
				importLevelConf();
			}
			importTiles();
		} catch (Exception e) {
			e.printStackTrace();
			// The transaction is rolled back and the exception rethrown; the finally block still
			// runs close.
			sqlConnection.rollback();
			System.out.println("Rollbacked.");
			throw e;
		} finally {
			close();
		}
	}

	/**
	 * Does nothing when no list was set. Otherwise it inserts each listed file into special_tiles
	 * and maps its MD5 value to the id SQLite assigned to it.
	 */
	private void importSpecialTile() throws SQLException, IOException{
		if(specialList == null){
			return;
		}
		
		Statement stmt = sqlConnection.createStatement();
		
		// An "integer PRIMARY KEY" column takes the rowid, so the insert below leaves id out and
		// reads it back through getGeneratedKeys.
		stmt.execute("CREATE TABLE IF NOT EXISTS special_tiles  (id integer PRIMARY KEY,image blob)");
		stmt.close();
		
		PreparedStatement pStmt = sqlConnection.prepareStatement("INSERT INTO special_tiles (image) VALUES (?)");
		for (int i = 0; i < specialList.size(); i++) {
			byte[] imageByte = loadFileToByte(new File(specialList.get(i)));
			md5.update(imageByte);
			// The signum of 1 keeps the value positive whatever the top bit of the digest is. If
			// two listed files have identical bytes, the later id replaces the earlier one in the
			// map.
			BigInteger hash = new BigInteger(1, md5.digest());
			pStmt.setBytes(1, imageByte);
			pStmt.execute();
			ResultSet rs = pStmt.getGeneratedKeys();
			if (rs.next()) {
				int lastInsertId = rs.getInt(1);
				specialHash.put(hash, lastInsertId);
			}
			rs.close();
		}
		pStmt.close();
	}
	
	private void displaySpeed() {
		DecimalFormat df = new DecimalFormat("#.##");
		// Bytes are divided twice by 1024, so 3145728 bytes shows as "3MB".
		double loadedSize = (importedByteLen * 1.0) / 1024 / 1024;
		String txt = "Loaded: " + df.format(loadedSize) + "MB with " + importedTileNumber + " tiles ";
		System.out.println(txt);
	}

	/**
	 * Keeps the size between 1 and 1048576, so 0 becomes 1 and 2000000 becomes 1048576.
	 */
	public void setBufferSize(int size) {
		this.bufferSize = size;
		if (bufferSize < 1) {
			bufferSize = 1;
		}
		if (bufferSize > 1024 * 1024) {
			bufferSize = 1024 * 1024;
		}
	}

	/**
	 * Reads the first TMS element of the XML config. It stores one tile_format row (width, height,
	 * format) and one levels row for each Level child, and inserts all levels in a single batch.
	 */
	private void importLevelConf() throws JDOMException, IOException, SQLException {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or load external DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = builder.build(new File(xmlConfigFile));
		Element root = document.getRootElement();
		// If there is no TMS element, get(0) throws and the whole run is rolled back.
		Element tms = (Element) root.getChildren("TMS").get(0);
		Pattern bboxPattern = Pattern.compile(DOUBLE_REGX);
		int tileWidth = Integer.parseInt(tms.getChild("TileWidth").getValue());
		int height = Integer.parseInt(tms.getChild("TileHeight").getValue());
		String format = tms.getChild("Format").getValue();
		Statement stmt = sqlConnection.createStatement();
		stmt.execute(T_CREATE_TILE_FORMAT_TABLE_SQL);
		stmt.close();
		PreparedStatement pStmt = sqlConnection.prepareStatement(T_INSERT_TILE_FORMAT_SQL);
		pStmt.setInt(T_INSERT_TILE_FORMAT_WIDTH_INDEX, tileWidth);
		pStmt.setInt(T_INSERT_TILE_FORMAT_HEIGHT_INDEX, height);
		pStmt.setString(T_INSERT_TILE_FORMAT_FORMAT_INDEX, format);
		pStmt.execute();
		pStmt.close();
		List levels = tms.getChildren("Level");
		Statement levelStmt = sqlConnection.createStatement();
		levelStmt.execute(T_CREATE_LEVEL_TABLE_SQL);
		levelStmt.close();
		PreparedStatement levelPStmt = sqlConnection.prepareStatement(T_INSERT_LEVEL_SQL);
		for (int i = 0; i < levels.size(); i++) {
			Element level = (Element) levels.get(i);
			String id = level.getAttributeValue("id");
			String bbox = level.getAttributeValue("bbox");
			String scale = level.getAttributeValue("scale");
			String rowCount = level.getAttributeValue("rowCount");
			String colCount = level.getAttributeValue("colCount");
			String startRow = level.getAttributeValue("startRow");
			String startCol = level.getAttributeValue("startCol");
			String compoundRowCount = level.getAttributeValue("compoundRowCount");
			String compoundColCount = level.getAttributeValue("compoundColCount");
			// For bbox "-5,10.5 20 30", the numbers found are "-5", "10.5", "20" and "30", which
			// become left, bottom, right and top.
			Matcher matcher = bboxPattern.matcher(bbox);
			String[] doubleList = new String[4];
			int j = 0;
			// Takes the first four numbers in the bbox. With fewer than four, a slot stays null
			// and parsing it throws.
			while (matcher.find() && j < 4) {
				doubleList[j++] = matcher.group();
			}
			double left = Double.parseDouble(doubleList[T_MAP_CONF_BBOX_LEFT_INDEX]);
			double bottom = Double.parseDouble(doubleList[T_MAP_CONF_BBOX_BOTTOM_INDEX]);
			double right = Double.parseDouble(doubleList[T_MAP_CONF_BBOX_RIGHT_INDEX]);
			double top = Double.parseDouble(doubleList[T_MAP_CONF_BBOX_TOP_INDEX]);
			levelPStmt.setInt(T_INSERT_LEVEL_ID_INDEX, Integer.parseInt(id));
			levelPStmt.setDouble(T_INSERT_LEVEL_LEFT_INDEX, left);
			levelPStmt.setDouble(T_INSERT_LEVEL_BOTTOM_INDEX, bottom);
			levelPStmt.setDouble(T_INSERT_LEVEL_RIGHT_INDEX, right);
			levelPStmt.setDouble(T_INSERT_LEVEL_TOP_INDEX, top);
			// The scale may have a fraction, which is cut off, so "2500.7" is stored as 2500.
			levelPStmt.setInt(T_INSERT_LEVEL_SCALE_INDEX, (int) Double.parseDouble(scale));
			levelPStmt.setInt(T_INSERT_LEVEL_ROW_COUNT_INDEX, Integer.parseInt(rowCount));
			levelPStmt.setInt(T_INSERT_LEVEL_COL_COUNT_INDEX, Integer.parseInt(colCount));
			levelPStmt.setInt(T_INSERT_LEVEL_START_ROW_INDEX, Integer.parseInt(startRow));
			levelPStmt.setInt(T_INSERT_LEVEL_START_COL_INDEX, Integer.parseInt(startCol));
			levelPStmt.setInt(T_INSERT_LEVEL_C_ROW_COUNT_INDEX, Integer.parseInt(compoundRowCount));
			levelPStmt.setInt(T_INSERT_LEVEL_C_COL_COUNT_INDEX, Integer.parseInt(compoundColCount));
			levelPStmt.addBatch();
		}
		levelPStmt.executeBatch();
		levelPStmt.close();
	}

	/**
	 * Creates the tiles table, then walks each source folder. Entries that are numeric directories
	 * become level z, and files in them that match the row_col.ext pattern become tiles. Each tile
	 * is hashed and passed to add, and a final flush writes any tiles still buffered.
	 */
	private void importTiles() throws IOException, SQLException {
		Statement stmt = sqlConnection.createStatement();
		stmt.execute(T_CREATE_TILES_TABLE_SQL);
		stmt.close();
		tileBuffer = new Tile[bufferSize];
		tilesIndex = 0;
		System.out.println("There is " + tilesFolders.length + " tile folder sources(s).");
		for (int f = 0; f < tilesFolders.length; ++f) {
			String tilesFolder = tilesFolders[f];
			System.out.println("Importing tile from foler: " + tilesFolder);
			System.out.println("Opening folder...");
			File root = new File(tilesFolder);
			String[] levelList = root.list();
			System.out.println("There are " + levelList.length + " foler in the folder: " + tilesFolder);
			String tilesFolderEnded = endPath(tilesFolder);
			for (int i = 0; i < levelList.length; ++i) {
				String levelPath = tilesFolderEnded + levelList[i];
				File levelFolder = new File(levelPath);
				// Entries that are not directories, or whose names are not all digits, are
				// skipped, and the name is used directly as z.
				if (levelFolder.isDirectory() && levelList[i].matches(INTEGER_REGX)) {
					int z = Integer.parseInt(levelList[i]);
					System.out.println("Opening level folder...");
					String[] levelFolderList = levelFolder.list();
					System.out.println("There are " + levelFolderList.length + " file in the folder: " + levelPath);
					String levelPathEnd = endPath(levelPath);
					for (int j = 0; j < levelFolderList.length; ++j) {
						String tileName = levelFolderList[j];
						String tilePath = levelPathEnd + tileName;
						File tileFile = new File(tilePath);
						if (tileFile.isFile() && tileName.matches(T_TILE_FILENAME_REGX)) {
							int dotIndex = tileName.lastIndexOf(".");
							String fName = tileName.substring(0, dotIndex);
							// For "12_34.png", the text before the last dot is "12_34", which
							// gives y=12 (row) and x=34 (column).
							String[] coords = fName.split(COORDINATE_SPLITER);
							int x = Integer.parseInt(coords[COORDINATE_COL_INDEX]);
							int y = Integer.parseInt(coords[COORDINATE_ROW_INDEX]);
							byte[] imageBytes = loadFileToByte(tileFile);
							md5.update(imageBytes);
							add(new Tile(x,y,z, imageBytes, new BigInteger(1, md5.digest())));
						}
					}
				}
			}
			System.out.println("Importing tile from foler: " + tilesFolder + " done!");
		}
		// The last partial buffer is written here; with nothing buffered, the batch is empty.
		flush();
	}

	/**
	 * Allocates an array the size of the file and reads until it is full or the stream ends. If
	 * the end comes before the array is full, it throws with the file name.
	 */
	private byte[] loadFileToByte(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		InputStream input = new FileInputStream(file);
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length && (numRead = input.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		input.close();
		return bytes;
	}

	/**
	 * Adds the platform separator unless the path already ends in "\\" or "/", so "tiles" becomes
	 * "tiles/" on Unix and "tiles/" stays as it is.
	 */
	private String endPath(String path) {
		String ret = path;
		if (ret.endsWith("\\") || ret.endsWith("/")) {

		} else {
			ret += PATHSPLITER;
		}
		return ret;
	}

	/**
	 * Stores the tile in the next slot and flushes when the buffer is full, so with the default
	 * size of 256 the 256th tile triggers a batch insert.
	 */
	private void add(Tile tile) throws SQLException {
		tileBuffer[tilesIndex++] = tile;
		if (tilesIndex >= bufferSize) {
			flush();
		}
	}

	/**
	 * Inserts every buffered tile in one batch. dummy_id is 0 when the tile's hash is not a
	 * special image; otherwise it holds the matching special_tiles id and the image column gets
	 * null. It also updates the counters and resets the buffer index.
	 */
	private void flush() throws SQLException {
		PreparedStatement pStmt = sqlConnection.prepareStatement(T_INSERT_TILE_SQL);
		int dummy_id = 0;
		for (int i = 0; i < tilesIndex; ++i) {
			Tile tile = tileBuffer[i];
			// This is reset for each tile so that one tile's match does not carry over to the
			// next.
			dummy_id = 0;
			if (specialHash != null && specialHash.containsKey(tile.getHash())) {
				duplicateCount++;
				dummy_id = specialHash.get(tile.getHash());
			}
			pStmt.setInt(T_INSERT_TILE_X_INDEX, tile.getX());
			pStmt.setInt(T_INSERT_TILE_Y_INDEX, tile.getY());
			pStmt.setInt(T_INSERT_TILE_Z_INDEX, tile.getZ());
			pStmt.setInt(T_INSERT_TILE_DUMMY_ID_INDEX, dummy_id);
			if (dummy_id == 0) {
				if (printDetail) {
					System.out.printf("%4d %4d %2d %s\r\n", tile.getX(), tile.getY(), tile.getZ(), tile.getHash().toString(16));
				}
				pStmt.setBytes(T_INSERT_TILE_IMAGE_INDEX, tile.getImage());
				// Only bytes that are actually stored are counted, so duplicates add nothing to
				// the loaded size.
				importedByteLen += tile.getImage().length;
			} else {
				if (printDetail) {
					System.out.printf("%4d %4d %2d %s duplicate!\r\n", tile.getX(), tile.getY(), tile.getZ(), tile.getHash().toString(16));
				}
				pStmt.setBytes(T_INSERT_TILE_IMAGE_INDEX, null);
			}
			pStmt.addBatch();
			importedTileNumber++;
		}
		pStmt.executeBatch();
		pStmt.close();
		// The next add writes from slot 0 again and overwrites the old entries.
		tilesIndex = 0;
		System.gc(); // release javavm memory
		if (!printDetail) {
			displaySpeed();
		}
	}

	/**
	 * Runs after both success and rollback. It commits whatever remains in the transaction, drops
	 * the buffer, closes the connection and prints the totals.
	 */
	private void close() throws SQLException {
		System.out.println(duplicateCount + " duplicates.");
		System.out.println("Commiting...");
		sqlConnection.commit();
		tileBuffer = null;
		sqlConnection.close();
		displaySpeed();
	}

	/**
	 * This must be called before run, because importSpecialTile reads the list only at the start
	 * of run.
	 */
	public void setSpecialList(ArrayList<String> specialList) {
		this.specialList = specialList;
	}

	public void setPrintDetail(boolean printDetail) {
		this.printDetail = printDetail;
	}

}
