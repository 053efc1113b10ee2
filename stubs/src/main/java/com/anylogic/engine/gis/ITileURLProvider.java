// Stand-in for the outside simulation engine: a source of map tiles.
package com.anylogic.engine.gis;

/**
 * Names a tile source and gives the URL of each tile.
 */
public interface ITileURLProvider {

	String getSourceName();

	String getTileURL(int x, int y, int zoom);
}
