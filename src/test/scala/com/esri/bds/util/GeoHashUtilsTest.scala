/*
 * Checks geohash decoding into envelopes, centre points and lower-left points against fixed
 * expected values, then the cell width and height per level and the clamping of levels.
 */
package com.esri.bds.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GeoHashUtilsTest {

  @Test def decodesKnownGeohashes(): Unit = {
    val e = GeoHashUtils.decodeEnvelope2D("ezs42")
    assertEquals((-5.625, 42.5830078125, -5.5810546875, 42.626953125), (e.xmin, e.ymin, e.xmax, e.ymax))
    val center = GeoHashUtils.decodeCenterPoint("ezs42")
    assertEquals((-5.60302734375, 42.60498046875), (center.x, center.y))
    val lowerLeft = GeoHashUtils.decodeLowerLeftPoint("9q8yy")
    assertEquals((-122.431640625, 37.7490234375), (lowerLeft.x, lowerLeft.y))
    val s = GeoHashUtils.decodeEnvelope("s")
    assertEquals((0.0, 0.0, 45.0, 45.0), (s.getXMin, s.getYMin, s.getXMax, s.getYMax))
    // The empty geohash decodes to the whole world.
    val world = GeoHashUtils.decodeEnvelope2D("")
    assertEquals((-180.0, -90.0, 180.0, 90.0), (world.xmin, world.ymin, world.xmax, world.ymax))
  }

  @Test def cellSizesPerLevel(): Unit = {
    // a geohash of n characters has ceil(5n / 2) longitude bits and floor(5n / 2) latitude bits
    for (lod <- 0 to 14) {
      // For 5 characters, (5 * 5 + 1) / 2 = 13 longitude bits give 360 / 8192 degrees, and 12
      // latitude bits give 180 / 4096.
      assertEquals(360.0 / math.pow(2, (5 * lod + 1) / 2), GeoHashUtils.widthDegrees(lod), 1e-20, s"width $lod")
      assertEquals(180.0 / math.pow(2, 5 * lod / 2), GeoHashUtils.heightDegrees(lod), 1e-20, s"height $lod")
    }
    // Levels are clamped into 1 to 12: -3 and 0 become 1, and 13 becomes 12.
    assertEquals(Seq(1, 1, 7, 12, 12), Seq(-3, 0, 7, 12, 13).map(GeoHashUtils.normalizeLod))
  }
}
