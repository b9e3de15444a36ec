/*
 * Holds the regular expressions, SQL statements and 1-based JDBC parameter positions that
 * SqliteTilesDatabaseBuilder uses to parse the XML level config and fill the levels, tile_format
 * and tiles tables. Each index constant must match the column order of its INSERT statement, not
 * the order in the CREATE statement.
 */
package com.calmelia.map.sqlite;

public interface SqliteDBConstants {

	/**
	 * Only digits match here, so a level folder named "12" is accepted and "12a" is not.
	 */
	static final String INTEGER_REGX = "[0-9]+";
	/**
	 * An optional minus sign, digits and an optional fraction, so "-5", "5" and "-5.25" all match.
	 */
	static final String DOUBLE_REGX = "-?[0-9]+(\\.[0-9]+)?";
	static final String DEFAULT_LOCALE = "en_HK";

	/**
	 * These are positions in the array of the first four numbers found in a level's bbox
	 * attribute, read in the order left, bottom, right, top.
	 */
	static final int T_MAP_CONF_BBOX_LEFT_INDEX = 0;
	static final int T_MAP_CONF_BBOX_BOTTOM_INDEX = 1;
	static final int T_MAP_CONF_BBOX_RIGHT_INDEX = 2;
	static final int T_MAP_CONF_BBOX_TOP_INDEX = 3;

	static final String T_CREATE_LEVEL_TABLE_SQL = "CREATE TABLE IF NOT EXISTS levels (id int  PRIMARY KEY , left double, bottom double, "
			+ "right double, top double, scale int, row_count int,  col_count int, start_row int, start_col int, c_row_count int,"
			+ "c_col_count int );";
	static final String T_INSERT_LEVEL_SQL = "INSERT INTO levels (id,left,bottom,right,top,scale,row_count,col_count,start_row,start_col,c_row_count,c_col_count) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * JDBC counts parameters from 1, and these follow the column list of T_INSERT_LEVEL_SQL.
	 */
	static final int T_INSERT_LEVEL_ID_INDEX = 1;
	static final int T_INSERT_LEVEL_LEFT_INDEX = 2;
	static final int T_INSERT_LEVEL_BOTTOM_INDEX = 3;
	static final int T_INSERT_LEVEL_RIGHT_INDEX = 4;
	static final int T_INSERT_LEVEL_TOP_INDEX = 5;
	static final int T_INSERT_LEVEL_SCALE_INDEX = 6;
	static final int T_INSERT_LEVEL_ROW_COUNT_INDEX = 7;
	static final int T_INSERT_LEVEL_COL_COUNT_INDEX = 8;
	static final int T_INSERT_LEVEL_START_ROW_INDEX = 9;
	static final int T_INSERT_LEVEL_START_COL_INDEX = 10;
	static final int T_INSERT_LEVEL_C_ROW_COUNT_INDEX = 11;
	static final int T_INSERT_LEVEL_C_COL_COUNT_INDEX = 12;

	static final String T_CREATE_TILE_FORMAT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS tile_format (width int, height int, format string);";
	static final String T_INSERT_TILE_FORMAT_SQL = "INSERT INTO tile_format (width,height,format ) VALUES (?,?,?)";
	static final int T_INSERT_TILE_FORMAT_WIDTH_INDEX = 1;
	static final int T_INSERT_TILE_FORMAT_HEIGHT_INDEX = 2;
	static final int T_INSERT_TILE_FORMAT_FORMAT_INDEX = 3;

	/**
	 * The file name must be digits, an underscore, digits, a dot and letters, so "12_34.png"
	 * matches; the builder reads the first number as the row and the second as the column.
	 */
	static final String T_TILE_FILENAME_REGX = "[0-9]+_[0-9]+\\.[a-zA-z]+";

	/**
	 * Because the primary key is (z,y,x), importing the same coordinates twice (for example from
	 * two source folders) makes the batch insert fail, and the builder then rolls back.
	 */
	static final String T_CREATE_TILES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS tiles ( z int, y int , x int, dummy_id int, image blob, PRIMARY KEY  (z,y,x));";
	/**
	 * Here the column order is x,y,z, which differs from the CREATE order; the index constants
	 * below follow this INSERT order.
	 */
	static final String T_INSERT_TILE_SQL = "INSERT INTO tiles (x,y,z,dummy_id,image) VALUES (?,?,?,?,?)";
	static final int T_INSERT_TILE_X_INDEX = 1;
	static final int T_INSERT_TILE_Y_INDEX = 2;
	static final int T_INSERT_TILE_Z_INDEX = 3;
	static final int T_INSERT_TILE_DUMMY_ID_INDEX = 4;
	static final int T_INSERT_TILE_IMAGE_INDEX = 5;

	static final String T_TABLE_NAME = "tiles";
	static final String T_X_NAME = "x";
	static final String T_Y_NAME = "y";
	static final String T_Z_NAME = "z";
	static final String T_DUMMY_ID_NAME = "dummy_id";
	static final String T_IMAGE_NAME = "image";

}
