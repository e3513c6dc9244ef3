/*
 * Checks Formatter.format, which turns an optional query result into bytes for a named format:
 * JSON, GeoJSON, protocol-buffer (pbf) and the space-time JSON. The helpers decode that output,
 * text as UTF-8 and pbf through FeatureCollectionPBuffer, so each test compares parsed values
 * rather than raw bytes. The first test adds features through EditorDialect and reads them back
 * with QueryDialect before formatting them. The other tests build their result sets by hand.
 * Quantization parameters together with the offset argument drive the coordinate transform checked
 * in the middle test.
 */
package com.esri.bds.format

import com.esri.arcgis.bds.{EsriGeometryType, ServiceDefinition, ServiceType}
import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer
import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer.QuantizeOriginPostion
import com.esri.arcgis.st.geometry.{Envelope, GeometryType, MapGeometry, Point}
import com.esri.core.geometry.Line
import com.esri.bds.Config
import com.esri.bds.dialect.{EditorDialect, QueryDialect}
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.esri.rf.HttpException
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FormatterTest {

  /**
   * qp is the quantization-parameter JSON and offset the max allowable offset, both as strings.
   * The bytes are decoded as UTF-8.
   */
  private def text(results: Option[ResultSet], format: String, qp: Option[String] = None, offset: Option[String] = None) =
    new String(Formatter.format(results, format, qp, offset, SR_WGS84, SR_WGS84, None, None), "utf-8")

  private def pbf(results: ResultSet, qp: Option[String] = None, offset: Option[String] = None) =
    // The leading space and capital in " Pbf" check that the format name is trimmed and matched
    // regardless of case. The output spatial reference is null here.
    FeatureCollectionPBuffer.parseFrom(Formatter.format(Some(results), " Pbf", qp, offset, SR_WGS84, null, None, None)).getQueryResult

  private val points = FeatureSet(Array(Feature(Map("v" -> 1), Some(Point(4, 4)))),
    Array(Field("v", "esriFieldTypeInteger", "V")), "v", spatialReference = SR_WGS84)

  /**
   * View-mode parameters over an extent from (-10, 0) to (10, 10), 20 wide and 10 high, which the
   * worked numbers below rely on.
   */
  private def qp(origin: String, tolerance: Double = 0) =
    Some(s"""{"mode":"view","originPosition":"$origin","tolerance":$tolerance,"extent":{"xmin":-10,"ymin":0,"xmax":10,"ymax":10}}""")

  /**
   * Returns the first feature's integer x and y, plus the transform's origin, scale and translate
   * joined by spaces.
   */
  private def xy(json: String) = {
    val fs = new JSONObject(json)
    val g = fs.getJSONArray("features").getJSONObject(0).getJSONObject("geometry")
    val t = fs.getJSONObject("transform")
    (g.getInt("x"), g.getInt("y"), Seq("originPosition", "scale", "translate").map(t.get).mkString(" "))
  }

  @Test def queryFormattedAsJsonGeoJsonAndPbf(): Unit = {
    val fields = Array(Field("OBJECTID", "esriFieldTypeOID", "ID"), Field("speed", "esriFieldTypeDouble", "Speed"))
    val config = Config("Elasticsearch", GeometryType.Point, fields, capabilities = "Query,Create", serviceDefinition = Some(
      ServiceDefinition("t7fmt", ServiceType.FeatureServer, s"""{"jsonProperties":{"layers":[{"id":0,"fields":${fields.toJson}}]}}""")))
    // Three points whose x equals their speed (10, 20.5 and 30). The where clause below keeps the
    // last two.
    EditorDialect.addFeatures(config, AddFeaturesRequest("t7fmt", 0, Some(Array(10.0, 20.5, 30.0).map(s =>
      FeatureWithMapGeometry(Map("speed" -> s), Some(MapGeometry(Point(s, 2), SR_WGS84)))))), None, None)
    val request = QueryRequest(Some("json"), "t7fmt", Some(0), where = Some("speed > 15"), outFields = Some("*"))
    val results = QueryDialect.query(config, request)
    // json reads back as the same features; a blank or odd-cased format name still selects json or pbf
    val back = Json4sLike.fromJson[ResultSet](text(results, "")).asInstanceOf[FeatureSet]
    assertEquals(Seq(20.5, 30.0), back.features.map(_.attributes("speed")).toSeq)
    assertEquals(("esriGeometryPoint", Some(EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPoint))),
      (new JSONObject(text(results, "json")).get("geometryType"), back.geometryType))
    assertEquals(text(results, "json"), text(results, " JSON "))
    val geoJson = new JSONObject(text(results, "GeoJSON"))
    // The second GeoJSON feature is the speed-30 point at (30, 2), and the crs is named EPSG:4326.
    assertEquals(("[30,2]", "EPSG:4326"), (geoJson.getJSONArray("features").getJSONObject(1).getJSONObject("geometry")
      .get("coordinates").toString, geoJson.getJSONObject("crs").getJSONObject("properties").get("name")))
    val result = pbf(results.get).getFeatureResult
    // In pbf, field 1 is speed, and the second attribute of feature 1 holds its double value 30.0.
    assertEquals(("OBJECTID", 4326, "speed", 30.0), (result.getObjectIdFieldName, result.getSpatialReference.getWkid,
      result.getFields(1).getName, result.getFeatures(1).getAttributes(1).getDoubleValue))
    val count = QueryDialect.query(config, request.copy(returnCountOnly = Some(true)))
    // A count-only query becomes {"count":2} in JSON and a CountResult in pbf.
    assertEquals(("""{"count":2}""", 2), (text(count, "json"), pbf(count.get).getCountResult.getCount))
    // A blank dialect name makes the query itself throw an HttpException, before any formatting.
    assertThrows(classOf[HttpException], () => QueryDialect.query(config.copy(dialect = " "), request))
  }

  @Test def quantizationOriginsAndTolerance(): Unit = {
    // upper left: x = (4 + 10) / 0.5, y = (10 - 4) / 0.5
    assertEquals((28, 12, "upperLeft [0.5,0.5] [-10,10]"), xy(text(Some(points), "json", qp("upperLeft", 0.5), Some("2"))))
    // lower left in any case; no JSON tolerance: the max allowable offset, else the extent's larger side / 10000
    assertEquals((7, 2, "LowerLeft [2,2] [-10,0]"), xy(text(Some(points), "json", qp("LowerLeft"), Some("2"))))
    // With no offset the scale falls back to the larger side divided by 10000, so 20 / 10000 =
    // 0.002. Then x = (4 + 10) / 0.002 = 7000 and y = (4 - 0) / 0.002 = 2000.
    assertEquals((7000, 2000, "lowerLeft [0.002,0.002] [-10,0]"), xy(text(Some(points), "json", qp("lowerLeft"))))
    // a zero tolerance gives each axis the side / 10000, and the transform says so
    assertEquals((7000, 4000, "lowerLeft [0.002,0.001] [-10,0]"), xy(text(Some(points), "json", qp("lowerLeft"), Some("0"))))
    // no parameters, or not mode view: unchanged
    assertEquals(Seq.fill(2)(text(Some(points), "json")), Seq(None, Some("""{"mode":"edit","extent":{"xmin":0,"ymin":0,"xmax":1,"ymax":1}}"""))
      .map(text(Some(points), "json", _, Some("1"))))
    // The pbf transform follows the same arithmetic: lower left at scale 0.5 puts (4, 4) at (28,
    // 8), from (4 + 10) / 0.5 and (4 - 0) / 0.5.
    val transform = pbf(points, qp("lowerLeft", 0.5)).getFeatureResult
    assertEquals((QuantizeOriginPostion.lowerLeft, 0.5, Seq(28L, 8L)), (transform.getTransform.getQuantizeOriginPostion,
      transform.getTransform.getScale.getXScale, transform.getFeatures(0).getGeometry.getCoordsList.toArray.toSeq))
    // An offset of 0 gives each axis its own scale: 20 / 10000 for x and 10 / 10000 for y.
    val zero = pbf(points, qp("lowerLeft"), Some("0")).getFeatureResult.getTransform.getScale
    assertEquals((0.002, 0.001), (zero.getXScale, zero.getYScale))
  }

  @Test def pbfAttributesIdsAndEmptyResults(): Unit = {
    // By index, f0 and f1 are dates, f2 is the object id, f3 a single and f4 a string that no
    // attribute sets.
    val types = Seq("Date", "Date", "OID", "Single", "String")
    val set = FeatureSet(Array(Feature(Map("f0" -> 5L, "f1" -> "2020", "f2" -> 7, "f3" -> 1.5f))),
      types.zipWithIndex.map { case (t, i) => Field(s"f$i", s"esriFieldType$t", "") }.toArray, "f2", spatialReference = SR_WGS84)
    val v = pbf(set).getFeatureResult.getFeatures(0).getAttributesList
    // A long date becomes sint64, a string date stays a string, the OID becomes uint and the
    // single a float. The unset f4 still takes a slot, so five attributes are written.
    assertEquals(Seq(5L, "2020", 7, 1.5f, 5), Seq(v.get(0).getSint64Value, v.get(1).getStringValue, v.get(2).getUintValue,
      v.get(3).getFloatValue, v.size))
    // an envelope is written as a polygon, a line as a polyline
    val shapes = pbf(points.copy(features = Array(Envelope(0, 0, 2, 2), new Line(0, 0, 1, 1)).map(g => Feature(Map("v" -> 1), Some(g)))))
    assertEquals(Seq(FeatureCollectionPBuffer.GeometryType.esriGeometryTypePolygon, FeatureCollectionPBuffer.GeometryType.esriGeometryTypePolyline),
      (0 to 1).map(shapes.getFeatureResult.getFeatures(_).getGeometry.getGeometryType))
    // An ids-only result is written as an IdsResult that keeps the ids in order.
    assertEquals(Seq(4L, 9L), pbf(FeatureSetObjectIdsOnly("oid", Array(4L, 9L))).getIdsResult.getObjectIdsList.toArray.toSeq)
    // A missing result gives zero bytes, and so does a pbf request with null spatial references. A
    // missing result asked for as GeoJSON gives {}.
    assertEquals((0, 0, "{}"), (Formatter.format(None, "pbf", None, None, null, null, None, None).length,
      Formatter.format(Some(points), "pbf", None, None, null, null, None, None).length, text(None, "geojson")))
  }

  @Test def spaceTimeFlattenedPerTime(): Unit = {
    // Time 1 holds two geohash features with counts. The single feature at time 5 has no Count.
    val features = Map(1L -> Array(Feature(Map("Geohash" -> "a", "Count" -> 4L)), Feature(Map("Geohash" -> "b", "Count" -> 2L))),
      5L -> Array(Feature(Map("Geohash" -> "a"))))
    val json = new JSONObject(text(Some(SpaceTimeFeatureSet(features, Metadata.empty)), "stjson"))
    // Each time becomes one flat array: the time, then each feature's Geohash and Count in turn,
    // with null standing in for an absent Count.
    assertEquals("""[[1,"a",4,"b",2],[5,"a",null]]""", json.getJSONArray("spaceTimeFeatures").toString)
  }
}
