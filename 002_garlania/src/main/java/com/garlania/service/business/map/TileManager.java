/*
 * Returns map tile image bytes for x, y and z, fetched through a remote tiles client and cached by
 * the coordinate triple. The request is identified by a hash of the configured parameter string,
 * formatted with the coordinates and encoded with the secret. A cache hit returns before any
 * remote call. A failed call falls back to a default tile read once from the classpath. A
 * successful call with no body yields an empty array, which is not cached.
 */
package com.garlania.service.business.map;

import com.garlania.service.business.cache.AlxCache;
import com.garlania.service.business.gis.HashingUtils;
import com.garlania.service.business.restclients.tiles.AlxTilesClientApi;

import java.io.IOException;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TileManager {
    private final String encodedParamsString;
    private final String apiSecret;

    private static final byte [] EMPTY = new byte [0];

    private final AlxTilesClientApi alxTilesClientApi;

    private final AlxCache<int[], byte[]> tilesCache;

    private static final byte [] DEFAULT_TILE;

    static  {
        // Only an IOException while reading falls back to EMPTY; a missing resource makes
        // requireNonNull throw a NullPointerException, which fails class initialisation instead.
        byte [] defaultTileData;
        try (var defaultTileInputStream = TileManager.class.getResourceAsStream("/tiles/defaulttile.png")) {
            defaultTileData = Objects.requireNonNull(defaultTileInputStream).readAllBytes();
        }
        catch (IOException ignored) {
            defaultTileData = EMPTY;
        }

        DEFAULT_TILE = defaultTileData;
    }

    public TileManager(
            @Value("${clients.alxtiles.encoded-params-string}") String encodedParamsString,
            @Value("${clients.alxtiles.secret}") String apiSecret,
            AlxCache<int[], byte[]> tilesCache,
            AlxTilesClientApi alxTilesClientApi) {
        this.encodedParamsString = encodedParamsString;
        this.apiSecret = apiSecret;
        this.alxTilesClientApi = alxTilesClientApi;
        this.tilesCache = tilesCache;
    }

    public byte [] getTile(int x, int y, int z) {
        // The configured string is used as a format pattern with x, y and z as arguments in that
        // order; the hash is built even when the tile is then served from cache.
        var baseString = String.format(this.encodedParamsString, x, y, z);
        var hash = HashingUtils.encode(this.apiSecret, baseString);
        var key =  new int [] {x, y, z};
        if (tilesCache.hasKey(key))
            return tilesCache.get(key);

        try {
            // execute() performs the HTTP call synchronously on the caller's thread.
            var response = alxTilesClientApi.getTile(hash).execute();
            if (!response.isSuccessful()) {
                var errorBody = response.errorBody();
                var errorMessage = errorBody == null
                        ? "AlxTiles client unknown exception"
                        : errorBody.string();
                // A non-success HTTP status becomes an IOException so it follows the same path as
                // network failures and yields DEFAULT_TILE.
                throw new IOException(errorMessage);
            }
            var body = response.body();
            var result =  body == null
                    ? null
                    : body.bytes();

            if (result != null) {
                this.tilesCache.put(key, result);
                return result;
            }

        } catch (IOException e) {
            log.error("Retrofit client exception: ", e);
            // This is an empty array if the bundled tile could not be read.
            return DEFAULT_TILE;
        }
        // Reached only for a successful response without a body; nothing is cached, so the next
        // request for the same tile calls the client again.
        return EMPTY;
    }

    public boolean clear() {
        this.tilesCache.clear();
        return true;
    }
}
