package com.esri.bds.util

import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.bds.model.{LodInfo, LodType}

/**
  * Level of detail (LOD) choice for aggregated maps.
  *
  * Bin grids: a geohash cell at level L is GeoHashUtils.widthDegrees(L) wide. A square, hexagon or triangle cell at
  * level L is the world width divided by 2^L: 360 / 2^L degrees in a geographic reference, 2 * Pi * 6378137 / 2^L
  * meters in Web Mercator. Both are compared with a minimum bin size at the equator's scale (see
  * GeometryUtils.calcExtentWidthInMeters), so a degree counts as about 111319.5 m.
  */
object LodUtils {

  private val WORLD_WIDTH_METERS = 2 * math.Pi * GeometryUtils.EARTH_RADIUS

  private val METERS_PER_DEGREE = WORLD_WIDTH_METERS / 360.0

  /**
    * Finest level for square, hexagon and triangle grids (cells of about 3.7 cm).
    */
  private val MAX_GRID_LOD = 30

  /**
    * The LOD info to aggregate in: among lodInfos of lodType (an info without a type serves every type), the one in
    * requestedLodSR, else the one in imageSR, else the first. Without any, a WGS84 info of lodType (geohash when
    * absent, with the geohash levels).
    */
  def calcBestLodSR(imageSR: SpatialReference,
                    requestedLodSR: SpatialReference,
                    lodType: Option[LodType],
                    lodInfos: Seq[LodInfo]): LodInfo = {
    val ofType = lodInfos.filter(info => info.lodType.forall(t => lodType.forall(_ == t)))
    ofType.find(_.lodSR == requestedLodSR)
      .orElse(ofType.find(_.lodSR == imageSR))
      .orElse(ofType.headOption)
      .getOrElse {
        lodType.getOrElse(LodType.geohash) match {
          case LodType.geohash =>
            LodInfo(GeometryUtils.SR_WGS84, Some(LodType.geohash), GeoHashUtils.MIN_HASH_LENGTH, GeoHashUtils.MAX_HASH_LENGTH)
          case other =>
            LodInfo(GeometryUtils.SR_WGS84, Some(other))
        }
      }
  }

  /**
    * The finest level whose cells in the grid of lodType are still at least minBinSize wide (in meters at the
    * equator's scale); the coarsest level when even its cells are smaller. srId is the grid's reference, as
    * GeometryUtils.getSrId gives it; the geographic and Web Mercator grids both span the world at level 0, so at the
    * equator's scale their cells are equally wide.
    */
  def calcBestLod(minBinSize: Double, lodType: LodType, srId: Int): Int = {
    val (minLod, maxLod) =
      if (lodType == LodType.geohash) (GeoHashUtils.MIN_HASH_LENGTH, GeoHashUtils.MAX_HASH_LENGTH) else (1, MAX_GRID_LOD)
    var lod = minLod
    while (lod < maxLod && cellWidthInMeters(lod + 1, lodType) >= minBinSize) lod += 1
    lod
  }

  private def cellWidthInMeters(lod: Int, lodType: LodType): Double = {
    if (lodType == LodType.geohash) GeoHashUtils.widthDegrees(lod) * METERS_PER_DEGREE
    else WORLD_WIDTH_METERS / math.pow(2, lod)
  }

}
