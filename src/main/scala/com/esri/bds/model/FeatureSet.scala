package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.arcgis.st.geometry._
import com.esri.bds.util.GeometryUtils._

/**
 * As with any case class holding arrays, equals and hashCode compare scale and translate by
 * reference, not by their elements.
 */
case class QuantizationTransform(originPosition: String, scale: Array[Double], translate: Array[Double]) extends JacksonLike


/** Represents a FeatureSet object when returnCountOnly = true and returnExtentOnly = true
  *
  * {
  *   "count": 1234,
  *   "extent": {"xmin":-180,"ymin":-89.99999999999892,"xmax":180,"ymax":83.23404063999964,"spatialReference":{"wkid":4326}}
  * }
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetCountAndExtentOnly(count: Long, extent: MapGeometry) extends ResultSet

object FeatureSetCountAndExtentOnly {
  /**
   * This pairs a zero count with the shared default extent rather than a null extent.
   */
  def empty: FeatureSetCountAndExtentOnly = FeatureSetCountAndExtentOnly(0, DEFAULT_MAP_GEOMETRY_EXTENT)
}


/** Represents a SpaceTimeFeatureSet object when formatType = features
  *
  * {
  *   "spaceTimeFeatures": {
  *     "0": [
  *       {
  *         "attributes": {
  *           "fld1": "someString",
  *           "fld2": 1,
  *           ...
  *           "fldn": 20.15
  *         },
  *         "geometry": {
  *           "x": 50.25,
  *           "y": 85.22
  *         }
  *       }
  *     ]
  *   },
  *   "metadata": {
  *     "fields": [{"name": "fld1", "alias": "fld1", "type": "esriFieldTypeString", "length": 30}, ... ]  <- only if outFields specified
  *     "spatialReference": {"wkid":4326,"latestWkid":4326},
  *     "geometryType": "esriGeometryPoint",
  *     "twid": "10s",
  *     "t0": 2519539200000,
  *     "t1": 1302825600000,
  *     "stepDuration": 15,  <- in temporal units
  *     "durationUnit": "minutes",
  *     "intervalExpressions": ["(fld1 > 10 AND fld2 <= 30)", ...]  <- only with intervalExpressions param in request
  *   }
  * }
  */
case class SpaceTimeFeatureSet(spaceTimeFeatures: Map[Long, Array[Feature]] = Map.empty, metadata: Metadata) extends ResultSet

/** Represents a SpaceTimeCompressedFeatureSet object when formatType = compressed-features
  *
  * {
  *   "spaceTimeFeatures": [
  *     [
  *       {"fld1": 1, "fld2": "someString", ..., "fldn": 56.234, "x": 80.5, "y": 20.3},
  *       ...
  *     ],
  *     ...  <- an array of feature arrays per time slice
  *   ],
  *   "metadata": {
  *     "fields": [{"name": "fld1", "alias": "fld1", "type": "esriFieldTypeString", "length": 30}, ..., {"name": "x", "alias": "x", "type": "esriFieldTypeDouble"}, {"name": "y", "alias": "y", "type": "esriFieldTypeDouble"}]  <- only if outFields specified
  *     "spatialReference": {"wkid":4326,"latestWkid":4326},
  *     "geometryType": "esriGeometryPoint",
  *     "twid": "10s",
  *     "t0": 2519539200000,
  *     "t1": 1302825600000,
  *     "stepDuration": 15,  <- in temporal units
  *     "durationUnit": "minutes",
  *     "intervalExpressions": ["(fld1 > 10 AND fld2 <= 30)", ...]  <- only with intervalExpressions param in request
  *   }
  * }
  */
case class SpaceTimeCompressedFeatureSet(spaceTimeFeatures: Array[Array[Map[String, Any]]] = Array.empty, metadata: Metadata) extends ResultSet

/** Represents a SpaceTimeFeatureSet object when formatType = flat-file
  *
  * {
  *   "spaceTimeFeatures": [
  *     [1599999, "1", 12894, -88137600000, 34.096, -117.7067],
  *     [1599999, "2", 5916, -63590400000, 34.096, -117.7067],
  *     ...
  *   ],
  *   "metadata": {
  *     "attributes": ["OBJECTID", "id", "speed", "time"],
  *     "spatialReference": {"wkid":4326,"latestWkid":4326},
  *     "geometryType": "esriGeometryPoint",
  *     "timeReference": {"timeZone": "UTC"},
  *     "twid": "10s",
  *     "t0": 2519539200000,
  *     "t1": 1302825600000,
  *     "stepDuration": 15,  <- in temporal units
  *     "durationUnit": "minutes",
  *   }
  * }
  */
case class SpaceTimeFlatFeatureSet(spaceTimeFeatures: Array[Array[Any]] = Array.empty, metadata: Metadata) extends ResultSet

case class ErrorResultSet(code: Int, message: String) extends ResultSet

/** "attributes": ["OBJECTID", "id", "speed", "time"],
  * "spatialReference": {"wkid":4326,"latestWkid":4326},
  * "geometryType": "esriGeometryPoint",
  * "timeReference": {"timeZone": "UTC"},  <-- or timeInfo: {"timeReference: "UTC"}
  * "twid": "10s",
  * "t0": 2519539200000,
  * "t1": 1302825600000,
  * "stepDuration": 15,  <- in temporal units
  * "durationUnit": "minutes",
  * "intervalExpressions": ["(fld1 > 10 AND fld2 <= 30)", ...]  <- only with intervalExpressions param in request
  *
  * @param timeStart start time value
  * @param timeEnd end time value
  * @param timeInterval amount of time units
  * @param timeUnit time unit value
  * @param expression the where clause
  * @param displayFieldName name of the field that has a unique value
  */
case class Metadata(fields: Array[Field], timeStart: Long, timeEnd: Long, timeInterval: Int,
                    timeUnit: String, expression: String,
                    displayFieldName: String = "", objectIdFieldName: Option[String] = None,
                    spatialReference: SpatialReference = SR_WGS84, geometryType: Option[EsriGeometryTypeWrapper] = None,
                    hasZ: Boolean = false, hasM: Boolean = false, maxW: Long = 0,
                    fieldAliases: Map[String, String] = Map.empty, exceededTransferLimit: Option[Boolean] =None) extends Serializable

object Metadata {
  /**
   * This has no fields, zero times and interval, and an empty expression. The time unit is set to
   * "minutes", and every other field takes its declared default.
   */
  def empty: Metadata = new Metadata(Array.empty[Field], 0, 0, 0, "minutes", "")
}

/**
 * holds the cube statistics, max count total for all cube cells, min time, max time in epoch milliseconds
 *
 * @param countMax  max count total for all cube cells
 * @param startTimeValue min time in epoch milliseconds
 * @param endTimeValue max time in epoch milliseconds
 */
case class SpaceTimeStatistics(countMax: Long, startTimeValue: Long, endTimeValue: Long)

/**
 * A class for accumulation of statistics while creating the cube
 */
class SpaceTimeStatisticsAccumulator {

  var maxCount: Long = 0
  var startTimeValue: Long = 0
  var endTimeValue: Long = 0

  /**
   * This returns a snapshot of the current values. With no calls to count or time, all three
   * fields are 0.
   */
  def getStatistics: SpaceTimeStatistics = SpaceTimeStatistics(maxCount, startTimeValue, endTimeValue)

  /**
   * This keeps the largest single count passed in, not a running total. For example, counts 4, 9
   * and 2 leave maxCount at 9.
   */
  def count(count: Long): Unit = {
    maxCount = Math.max(maxCount, count)
  }

  private var timeSeen = false

  def time(timeValue: Long): Unit = {
    // The first call takes its value outright for both ends, so a time of 0 or before 1970 counts
    // like any other. For example, times 500, 200 and 900 give start 200 and end 900, while times
    // 0 then 300 give start 0.
    if (!timeSeen)
      startTimeValue = timeValue
    else
      startTimeValue = Math.min(startTimeValue, timeValue)

    endTimeValue = if (!timeSeen) timeValue else Math.max(endTimeValue, timeValue)
    timeSeen = true
  }

}

/**
 * A query result that writes itself as JSON (through ResultSetSerializer for the kinds it knows).
 */
trait ResultSet extends Json4sLike

/** The features a query returns.
  *
  * @param displayFieldName required, which tells a feature set's JSON from the ids-, extent- and count-only forms
  * @param transform the quantization transform when the geometries are quantized
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSet(features: Array[Feature],
                      fields: Array[Field],
                      displayFieldName: String,
                      objectIdFieldName: Option[String] = None,
                      globalIdFieldName: Option[String] = None,
                      spatialReference: SpatialReference = null,
                      geometryType: Option[EsriGeometryTypeWrapper] = None,
                      fieldAliases: Map[String, String] = Map.empty,
                      exceededTransferLimit: Option[Boolean] = None,
                      transform: Option[QuantizationTransform] = None) extends ResultSet

/** returnCountOnly = true: {"count": 1234} */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetCountOnly(count: Long) extends ResultSet

/** returnIdsOnly = true: {"objectIdFieldName": "OBJECTID", "objectIds": [1, 2]} */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetObjectIdsOnly(objectIdFieldName: String, objectIds: Array[Long]) extends ResultSet

/** returnUniqueIdsOnly = true: {"uniqueIdFieldName": "trackId", "uniqueIds": ["a", "b"]} */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetUniqueIdsOnly(uniqueIdFieldName: String, uniqueIds: Array[String]) extends ResultSet

/** returnExtentOnly = true: {"extent": {"xmin": ..., "spatialReference": {...}}}
  *
  * The extent is required; JSON without one fails to read as this.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureSetExtentOnly(extent: MapGeometry) extends ResultSet {
  require(extent != null, "extent is required")
}

/** The features of one layer in a query over the layers of a service. The required id tells
  * these from the single-layer forms, and displayFieldName from the ids- and count-only forms.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSet(id: Int,
                           features: Array[Feature],
                           fields: Array[Field],
                           displayFieldName: String,
                           objectIdFieldName: Option[String] = None,
                           spatialReference: SpatialReference = null,
                           geometryType: Option[EsriGeometryTypeWrapper] = None,
                           exceededTransferLimit: Option[Boolean] = None) extends ResultSet

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetObjectIdsOnly(id: Int, objectIdFieldName: String, objectIds: Array[Long]) extends ResultSet

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetUniqueIdsOnly(id: Int, uniqueIdFieldName: String, uniqueIds: Array[String]) extends ResultSet

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerFeatureSetCountOnly(id: Int, count: Long) extends ResultSet

/** A feature found by identify.
  *
  * @param value the display field's value as text, or ""
  * @param geometryType e.g. esriGeometryPoint
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFeature(layerId: Int,
                      layerName: String,
                      displayFieldName: String,
                      value: String,
                      attributes: Map[String, Any],
                      geometry: Option[Geometry],
                      geometryType: String) extends Json4sLike

/** A feature found by find.
  *
  * @param foundFieldName the field the search text was found in, else the display field; may be null
  * @param value that field's value as text; may be null
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFindFeature(layerId: Int,
                          layerName: String,
                          displayFieldName: String,
                          foundFieldName: String,
                          value: String,
                          attributes: Map[String, Any],
                          geometry: Option[Geometry],
                          geometryType: String) extends Json4sLike

/**
  * The result of identify: {"results": [...]}.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFeatureSet(results: Array[MapFeature], exceededTransferLimit: Option[Boolean] = None) extends ResultSet

object MapFeatureSet {
  def empty: MapFeatureSet = MapFeatureSet(Array.empty[MapFeature])
}

/**
  * The result of find: {"results": [...]}. Its JSON also reads as a MapFeatureSet, which the
  * ResultSetSerializer tries first, so read back it loses foundFieldName.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapFindFeatureSet(results: Array[MapFindFeature], exceededTransferLimit: Option[Boolean] = None) extends ResultSet

object MapFindFeatureSet {
  def empty: MapFindFeatureSet = MapFindFeatureSet(Array.empty[MapFindFeature])
}
