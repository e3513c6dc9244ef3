package com.esri.bds.util

import com.esri.core.geometry.{Envelope, Envelope2D, Point2D}

object GeoHashUtils {

  /**
    * Maximum Level of detail (LOD) for GeoHash
    */
  val MAX_HASH_LENGTH = 12

  /**
    * Minimum Level of detail (LOD) for GeoHash
    */
  val MIN_HASH_LENGTH = 1

  /**
    * Current valid range for GeoHash LOD is 1 to 12
    */
  def normalizeLod(lod: Int): Int = {
    if (lod > MAX_HASH_LENGTH) MAX_HASH_LENGTH
    else if (lod < MIN_HASH_LENGTH) MIN_HASH_LENGTH
    else lod
  }

  /**
    * Width in degrees of geohash at the given level of detail (LOD).
    *
    * @param lod must be between `1` and `12` inclusive
    * @return width that geohash in degrees
    */
  def widthDegrees(lod: Int): Double = {
    // Only LODs 0 to 12 are cached; larger values are computed on every call, and a negative LOD
    // indexes outside the cache and throws.
    if (lod <= MAX_HASH_LENGTH) GeoHashWidths.cache(lod)
    else GeoHashWidths.calculateWidthDegrees(lod)
  }

  /**
    * Height in degrees of geohash at the given level of detail (LOD).
    *
    * @param lod must be between `1` and `12` inclusive
    * @return height that geohash in degrees
    */
  def heightDegrees(lod: Int): Double = {
    if (lod <= MAX_HASH_LENGTH) GeoHashHeights.cache(lod)
    else GeoHashHeights.calculateHeightDegrees(lod)
  }

  /**
    * Returns the rectangle that defines the bounds of the given geohash in terms of longitude and latitude.
    *
    * @param geohashEncoding cannot be `null`
    * @return rectangular envelope of geohash
    */
  def decodeEnvelope2D(geohashEncoding: String): Envelope2D = {
    val lat: Array[Double] = Array(-90, 90)
    val lon: Array[Double] = Array(-180, 180)
    // Bits alternate between axes across character boundaries, starting with longitude; five bits
    // per character means each new character starts on the other axis from the previous one.
    var isEven: Boolean = true
    var i: Int = 0
    while (i < geohashEncoding.length) {
      val charValue: Int = decodeGeohashChar(geohashEncoding.charAt(i))
      // Bits are read most significant first, so the first bit of each character halves the
      // current interval first.
      for (mask <- BITS) {
        if (isEven) refineInterval(lon, charValue, mask)
        else refineInterval(lat, charValue, mask)
        isEven = !isEven
      }
      i += 1
    }
    // An empty string leaves the full world extent, -180,-90 to 180,90.
    new Envelope2D(lon(0), lat(0), lon(1), lat(1))
  }

  /**
    * Envelope with extent of geohash in decimal degrees.
    *
    * @param geohashEncoding geohash to decode
    * @return envelope with extent of geohash
    */
  def decodeEnvelope(geohashEncoding: String): Envelope = {
    val bbox = decodeEnvelope2D(geohashEncoding)
    new Envelope(bbox)
  }

  /**
    * Decodes a geohash to a center point in decimal degrees.
    *
    * @param geohashEncoding to decode cannot be `null`
    * @return point representing center of the geohash envelope
    */
  def decodeCenterPoint(geohashEncoding: String): Point2D = {
    val bbox = decodeEnvelope2D(geohashEncoding)
    bbox.getCenter
  }

  /**
    * Decodes a geohash to the lower left corner in decimal degrees.
    *
    * @param geohashEncoding to decode cannot be `null`
    * @return point representing lower left corner of geohash envelope
    */
  def decodeLowerLeftPoint(geohashEncoding: String): Point2D = {
    val bbox = decodeEnvelope2D(geohashEncoding)
    bbox.getLowerLeft
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // implementation from here down
  //
  /////////////////////////////////////////////////////////////////////////////

  private val BITS: Array[Int] = Array(0x10, 0x08, 0x04, 0x02, 0x01)

  /**
   * A set bit keeps the upper half of the interval and a clear bit keeps the lower half, so each
   * bit halves the range.
   */
  private def refineInterval(interval: Array[Double], charValue: Int, mask: Int): Unit = {
    if ((charValue & mask) != 0)
      interval(0) = (interval(0) + interval(1)) / 2
    else
      interval(1) = (interval(0) + interval(1)) / 2
  }

  private def decodeGeohashChar(geo: Char): Int = geo match {
    case '0' => 0
    case '1' => 1
    case '2' => 2
    case '3' => 3
    case '4' => 4
    case '5' => 5
    case '6' => 6
    case '7' => 7
    case '8' => 8
    case '9' => 9
    case 'b' => 10
    case 'c' => 11
    case 'd' => 12
    case 'e' => 13
    case 'f' => 14
    case 'g' => 15
    case 'h' => 16
    case 'j' => 17
    case 'k' => 18
    case 'm' => 19
    case 'n' => 20
    case 'p' => 21
    case 'q' => 22
    case 'r' => 23
    case 's' => 24
    case 't' => 25
    case 'u' => 26
    case 'v' => 27
    case 'w' => 28
    case 'x' => 29
    case 'y' => 30
    case 'z' => 31
    // Any other character, including uppercase letters and 'a', 'i', 'l' and 'o', decodes as 0
    // rather than failing.
    case _ => 0
  }

  object GeoHashWidths {

    private[util] val cache: Array[Double] = calculateWidthCache

    private def calculateWidthCache: Array[Double] = {
      val widths: Array[Double] = Array.ofDim[Double](MAX_HASH_LENGTH + 1)
      var lod: Int = 0
      while (lod <= MAX_HASH_LENGTH) {
        widths(lod) = calculateWidthDegrees(lod)
        lod += 1
      }
      widths
    }

    private[util] def calculateWidthDegrees(lod: Int): Double = {
      // For lod 1, 180 / 2^(2.5 - 0.5) = 45 degrees; for lod 2, 180 / 2^(5 - 1) = 11.25 degrees.
      val exponentOffset: Double = if (lod % 2 == 0) -1.0 else -0.5
      180.0 / Math.pow(2.0, (2.5 * lod) + exponentOffset)
    }
  }

  object GeoHashHeights {

    private[util] val cache: Array[Double] = calculateHeightCache

    private def calculateHeightCache: Array[Double] = {
      val heights: Array[Double] = Array.ofDim[Double](MAX_HASH_LENGTH + 1)
      var lod: Int = 0
      while (lod <= MAX_HASH_LENGTH) {
        heights(lod) = calculateHeightDegrees(lod)
        lod += 1
      }
      heights
    }

    private[util] def calculateHeightDegrees(lod: Int): Double = {
      // For lod 1, 180 / 2^(2.5 - 0.5) = 45 degrees; for lod 2, 180 / 2^5 = 5.625 degrees.
      val exponentOffset: Double = if (lod % 2 == 0) 0.0 else -0.5
      180.0 / Math.pow(2.0, (2.5 * lod) + exponentOffset)
    }
  }

}
