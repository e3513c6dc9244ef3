// Stand-in for the spatial reference classes of the maker's core geometry library (which may not be fetched).
// Knows WGS 84 (4326, geographic) and Web Mercator (3857, also under its older id 102100, projected).
package com.esri.core.geometry

/**
 * The precision of a spatial reference: the smallest coordinate step (`getResolution(0)` for x and y, 1 for z, 2 for m)
 * and the false origin, the lowest x and y the coordinate grid can hold.
 */
class PrecisionDescriptor(xyResolution: Double, falseX: Double, falseY: Double) {
  def getResolution(index: Int): Double = if (index == 0) xyResolution else 0.0001

  def getFalseX: Double = falseX

  def getFalseY: Double = falseY
}

/** A coordinate system known by its well-known id. Two spatial references are equal when their latest ids are. */
final class SpatialReference private (id: Int, latestId: Int, csType: SpatialReference.Type, text: String,
                                      precision: PrecisionDescriptor) {
  def getID: Int = id

  def getLatestID: Int = latestId

  /** The coordinate system as well-known text (a short form). */
  def getText: String = text

  def getCoordinateSystemType: SpatialReference.Type = csType

  def getPrecisionDescriptor: PrecisionDescriptor = precision

  override def equals(other: Any): Boolean = other match {
    case sr: SpatialReference => sr.getLatestID == latestId
    case _ => false
  }

  override def hashCode: Int = latestId

  override def toString: String = s"SpatialReference($id)"
}

object SpatialReference {
  sealed abstract class Type

  object Type {
    case object Geographic extends Type
    case object Projected extends Type
    case object Local extends Type
  }

  private val GeographicText =
    """GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563]],PRIMEM["Greenwich",0],UNIT["degree",0.0174532925199433]]"""
  private val MercatorText =
    s"""PROJCS["WGS 84 / Pseudo-Mercator",$GeographicText,PROJECTION["Mercator_1SP"],PARAMETER["central_meridian",0],""" +
      """PARAMETER["scale_factor",1],PARAMETER["false_easting",0],PARAMETER["false_northing",0],UNIT["metre",1]]"""

  /**
   * The spatial reference of a well-known id: 4326, 3857 or 102100 (the same as 3857).
   * @throws IllegalArgumentException for any other id
   */
  def create(wkid: Int): SpatialReference = wkid match {
    case 4326 =>
      new SpatialReference(4326, 4326, Type.Geographic, GeographicText, new PrecisionDescriptor(1e-9, -400, -400))
    case 3857 | 102100 =>
      new SpatialReference(wkid, 3857, Type.Projected, MercatorText, new PrecisionDescriptor(0.0001, -20037700, -30241100))
    case _ =>
      throw new IllegalArgumentException(s"Unsupported spatial reference wkid: $wkid")
  }
}
