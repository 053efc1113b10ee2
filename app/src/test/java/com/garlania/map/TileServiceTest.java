/*
 * Reads tiles from the tiles server the tests use. A tile in range must decode as a 256 by 256
 * image, and an index beyond the zoom level's grid must give back the bundled default tile bytes.
 */
package com.garlania.map;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.garlania.AppTestBase;
import com.garlania.service.services.tile.TileService;

/**
 * Map tiles through the tiles stand-in.
 */
class TileServiceTest extends AppTestBase {

	@Autowired
	private TileService tileService;

	@Test
	void aTileIsAnImageOfTheTilesServer() throws IOException {
		// The last argument is the zoom level, as in the test below. At zoom 3 the grid is 8 by 8,
		// so indices 2 and 1 are in range; if the bytes could not be decoded, ImageIO.read would
		// return null and the size checks would fail.
		BufferedImage tile = ImageIO.read(new ByteArrayInputStream(tileService.getTile(2, 1, 3)));
		assertThat(tile.getWidth()).isEqualTo(256);
		assertThat(tile.getHeight()).isEqualTo(256);
	}

	@Test
	void aTileOutsideTheWorldIsTheDefaultTile() throws IOException {
		try (InputStream in = TileServiceTest.class.getResourceAsStream("/tiles/defaulttile.png")) {
			// zoom 2 has 4 x 4 tiles: the server has no tile 9
			assertThat(tileService.getTile(9, 1, 2)).isEqualTo(in.readAllBytes());
		}
	}
}
