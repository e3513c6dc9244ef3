/*
 * Renders a FeatureSet as a GeoJSON FeatureCollection by filling string templates: each feature's
 * geometry comes from its own toGeoJson, its attributes are written by json4s as "properties", and
 * the set's spatial reference is exported under "crs". Result sets that are not FeatureSets fall
 * back to their own toJson.
 */
package com.esri.bds.format

import com.esri.arcgis.st.geometry._
import com.esri.bds.model.{Feature, FeatureSet, ResultSet}
import com.esri.core.geometry.OperatorExportToGeoJson
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats}

object GeoJsonFormat {

  implicit val formats: Formats = DefaultFormats

  /**
   * Lazy, so the exporter is created on first spatial-reference export and then reused.
   */
  private lazy val geoJsonExportOperator = OperatorExportToGeoJson.local()

  def format(results: ResultSet): String = {
    results match {
      case fs: FeatureSet =>
        getFeatureCollectionJson(fs)
      case _ =>
        results.toJson
    }
  }

  private def getFeatureCollectionJson(featureSet: FeatureSet): String = {
    // stripMargin removes only the text up to each "|"; the leftover newlines and spaces are valid
    // JSON whitespace.
    s"""
       |{
       |   "type":"FeatureCollection",
       |   "features": ${getFeaturesJson(featureSet.features)},
       |   "crs": ${getSpatialReferenceJson(featureSet.spatialReference)}
       |}
     """.stripMargin
  }

  private def getFeaturesJson(features: Array[Feature]): String = {
    features match {
      // An empty feature array yields "[]", so "features" is never blank.
      case Array() =>
        "[]"
      case _ =>
        val featuresJson = features.map(feature => getFeatureJson(feature)).mkString(",")
        "[ " + featuresJson + " ]"
    }
  }

  private def getFeatureJson(feature: Feature): String = {
    s"""
       |{
       |  "type":"Feature",
       |  "geometry": ${getGeometryJson(feature.geometry)},
       |  "properties": ${getAttributesJson(feature.attributes)}
       |}
     """.stripMargin
  }

  private def getGeometryJson(geometry: Option[Geometry]): String = {
    // A feature without geometry gets JSON null.
    geometry.map(_.toGeoJson).getOrElse("null")
  }

  private def getAttributesJson(attributes: Map[String, Any]): String = {
    // Uses the DefaultFormats implicit above to turn the attribute map into a JSON object.
    Serialization.write(attributes)
  }

  private def getSpatialReferenceJson(spatialReference: SpatialReference): String = {
    // A null spatial reference emits null for "crs" instead of calling the exporter.
    if (spatialReference == null)
      "null"
    else
      geoJsonExportOperator.exportSpatialReference(0, spatialReference)
  }
}
