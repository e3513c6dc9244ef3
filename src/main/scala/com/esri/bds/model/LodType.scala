package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
  * LOD type
  */
@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait LodType {
  def name: String

  /**
   * Printing yields name, which fromString maps back to the same object.
   */
  override def toString(): String = name
}

object LodType {

  case object geohash extends LodType {
    def name = "geohash"
  }

  case object flatHexagon extends LodType {
    def name = "flatHexagon"
  }

  case object pointyHexagon extends LodType {
    def name = "pointyHexagon"
  }

  case object square extends LodType {
    def name = "square"
  }

  case object flatTriangle extends LodType {
    def name = "flatTriangle"
  }

  case object pointyTriangle extends LodType {
    def name = "pointyTriangle"
  }

  case object unknown extends LodType {
    def name = "unknown"
  }

  /**
   * Matching ignores case, so "GEOHASH" gives geohash. Null or any unmatched text, including
   * "unknown" itself, yields unknown instead of throwing.
   */
  def fromString(str: String): LodType = {
    if ("geohash".equalsIgnoreCase(str)) {
      geohash
    } else if ("flatHexagon".equalsIgnoreCase(str)) {
      flatHexagon
    } else if ("pointyHexagon".equalsIgnoreCase(str)) {
      pointyHexagon
    } else if ("square".equalsIgnoreCase(str)) {
      square
    } else if ("flatTriangle".equalsIgnoreCase(str)) {
      flatTriangle
    } else if ("pointyTriangle".equalsIgnoreCase(str)) {
      pointyTriangle
    } else {
      unknown
    }
  }

}

import com.esri.arcgis.st.geometry.SpatialReference

/**
  * A LOD type as a request names it; toString gives its name, which fromString maps back.
  */
case class RequestLodType(lodType: LodType) {
  override def toString: String = lodType.name
}

object RequestLodType {
  def fromString(str: String): RequestLodType = RequestLodType(LodType.fromString(str))
}

/** A spatial reference a data store aggregates bins in, with the levels of detail it has.
  *
  * @param lodType the kind of bins; all kinds when absent
  * @param minLod the lowest level of detail
  * @param maxLod the highest level of detail
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LodInfo(lodSR: SpatialReference,
                   lodType: Option[LodType] = None,
                   minLod: Int = 1,
                   maxLod: Int = 30) extends Json4sLike {
  /**
   * The level clamped to minLod..maxLod.
   */
  def normalizeLod(lod: Int): Int = math.max(minLod, math.min(maxLod, lod))
}
