/*
 * Turns a result set into JSON, flattening space-time results into one row per time value: the
 * time, then each feature's geohash and count attributes. Their metadata fields are replaced with
 * a geohash/weight schema, and any other result set uses its own JSON.
 */
package com.esri.bds.format

import com.esri.bds.dialect.QueryDialect
import com.esri.bds.model._

object SpaceTimeFlatFormat {

  private val geoHashFieldName = QueryDialect.GEOHASH_FIELD_NAME

  private val weightFieldName = QueryDialect.COUNT_FIELD_NAME

  def format(results: ResultSet): String = {
    results match {
      case sts: SpaceTimeFeatureSet => flatten(sts)
      case _ => results.toJson
    }
  }

  private def flatten(spaceTimeFeatureSet: SpaceTimeFeatureSet): String = {
    // One row per time value: the time value followed by geohash/weight pairs of its features
    val compressedFeatures = spaceTimeFeatureSet.spaceTimeFeatures.map { case (timeValue, features) =>
      val timeCell: Array[Any] = Array(timeValue)
      val pairCells = features.map(_.attributes).flatMap { attributes =>
        // Missing attributes become null, so every feature adds two cells; a time with three
        // features yields a seven-cell row.
        Array[Any](attributes.get(geoHashFieldName).orNull, attributes.get(weightFieldName).orNull)
      }
      timeCell ++ pairCells
    }.toArray
    val fields = Array(
      Field(QueryDialect.GEOHASH_FIELD_NAME.toLowerCase, FieldType.EsriString.toString, QueryDialect.GEOHASH_FIELD_NAME.toLowerCase),
      Field(QueryDialect.WEIGHT_FIELD_NAME, FieldType.EsriInteger.toString, QueryDialect.WEIGHT_FIELD_NAME)
    )
    val metadata = spaceTimeFeatureSet.metadata.copy(fields = fields)
    SpaceTimeFlatFeatureSet(compressedFeatures, metadata).toJson
  }

}
