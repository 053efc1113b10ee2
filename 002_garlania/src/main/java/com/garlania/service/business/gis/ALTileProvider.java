/*
 * Builds each tile address by formatting x, y and z with the ARGS pattern, encoding that with
 * SECRET through HashingUtils and appending the result to the base URL.
 */
package com.garlania.service.business.gis;

import com.anylogic.engine.gis.ITileURLProvider;

public class ALTileProvider implements ITileURLProvider {

    private static final String SECRET = "";
    private static final String URL_START = "https://tiles.example/?hash=";
    private static final String ARGS = "";

    @Override
    public String getSourceName() {
        return "anylogic";
    }

    @Override
    public String getTileURL(int x, int y, int z) {
        return URL_START + HashingUtils.encode(SECRET, String.format(ARGS, x, y, z));
    }
}
