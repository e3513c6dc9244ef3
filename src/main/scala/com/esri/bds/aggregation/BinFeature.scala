package com.esri.bds.aggregation

import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.arcgis.st.geometry.Point2D
import com.esri.bds.model.{Feature, LodType}
import com.esri.bds.util.{BdsUtils, GeoHashUtils, GeometryUtils}

/**
  * BinFeature wraps a feature that has been binned at an aggregation LOD.
  * The bin is identified by the encoding stored in the feature's geohash attribute.
  *
  * @param feature original binned feature
  * @param aggLod aggregation lod
  * @param normalizeByBinArea flag whether to adjust the weight by the area of the bin
  * @param weightFieldName name of the attribute holding the weight of the feature
  */
case class BinFeature(feature: Feature, aggLod: AggregationLod, normalizeByBinArea: Boolean, weightFieldName: String) {

  /**
    * String that represents the bin captured by this instance.
    *
    * @return a string
    */
  lazy val encoding: String = feature.attributes(com.esri.bds.dialect.QueryDialect.GEOHASH_FIELD_NAME).toString

  /**
    * Center point of a bin in WGS84.
    * For geohashes the center point is decoded from the geohash.
    *
    * @return center point
    */
  lazy val wgs84CenterPoint: Point2D = aggLod.lodType match {
    case LodType.geohash =>
      // A geohash string carries its own precision, so the LOD is not needed here.
      GeoHashUtils.decodeCenterPoint(encoding)
    case _ =>
      // Other LOD types need the level and the type name to locate the bin.
      EsriGeoHashUtils.calculateCenterPoint(encoding, GeometryUtils.SR_WGS84, aggLod.lod, aggLod.lodType.toString)
  }

  /**
    * Weight used to calculate the feature count.
    */
  val weight: Double = feature.attributes
    .get(weightFieldName)
    .map(BdsUtils.toDouble)
    .getOrElse(0.0)

  /**
    * Bin size normalization factor.
    * This factor is used to normalize polar bins which are smaller than equatorial bins for the same LOD.
    */
  val binSizeFactor: Double =
    // Evaluating this forces the lazy center point, so bins are decoded only when normalizing. At
    // 60° latitude cos is 0.5, giving a factor of 2.0; at the equator it is 1.0. Near the poles
    // the factor grows very large.
    if (normalizeByBinArea) math.abs(1.0 / math.cos(math.toRadians(wgs84CenterPoint.y))) else 1.0

  /**
    * Weight normalized by bin size.
    */
  val normalizedWeight: Double = binSizeFactor * weight
}
