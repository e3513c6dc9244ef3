/*
 * Round-trips model objects through Json4sLike. Each object is written with toJson, read back as
 * its abstract type (ServiceInfo, Resource, Renderer, SimpleSymbol or ResultSet) and compared by
 * class and by JSON. The checks show which concrete class the reader picks from the JSON content
 * alone, and which inputs make it throw. The last test also reads a feature through JacksonLike.
 * It checks that an absent geometry and a null one both come back as None.
 */
package com.esri.bds.model

import com.esri.arcgis.st.geometry.{Envelope, MapGeometry, Point}
import com.esri.bds.util.GeometryUtils.SR_WGS84
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ModelJsonTest {

  /**
   * Serializes value and parses it back as T. The implicit manifest carries T at runtime, so the
   * reader can target an abstract type.
   */
  private def back[T](value: Json4sLike)(implicit m: Manifest[T]): T = Json4sLike.fromJson[T](value.toJson)

  /**
   * Shared symbols: the marker and the fill both reuse this line as their outline.
   */
  private val line = SimpleLineSymbol(color = Array(1, 2, 3, 255), width = 2)
  private val marker = SimpleMarkerSymbol(color = Array(9, 8, 7, 255), size = 6, outline = line)
  private val fill = SimpleFillSymbol(color = Array(5, 5, 5, 99), outline = line)
  private val extent = Some(MapGeometry(Envelope(-10, -5, 10, 5), SR_WGS84))

  @Test def serviceWithLayerDetailsRoundTrips(): Unit = {
    val details = FeatureLayerDetails(FeatureLayerDetailsRequired(0, "A", LayerDatasource("FeatureServerBDS")),
      FeatureLayerDetailsOptional(extent = extent, drawingInfo = Some(LayerDrawingInfo(SimpleRenderer(fill)))),
      FeatureLayerDetailsCapabilities("Query,Create"))
    val table = TableDetails(TableDetailsRequired(3, "T"), TableDetailsOptional(Some("d")), TableDetailsCapabilities("Query"))
    // The layers array mixes a bare FeatureLayerInfo with a full details object, and tables mixes
    // TableDetails with a bare TableInfo, so each array must keep its element kinds through the
    // round trip.
    val service = FeatureServiceInfo(FeatureServiceInfoRequired("svc", Array(FeatureLayerInfo(1, "B"), details), Array(table, TableInfo(4, "U"))),
      FeatureServiceInfoOptional(Some("Query"), Some(10), Some(SR_WGS84), extent))
    val mapLayer = MapLayerDetails(MapLayerDetailsRequired(2, "C", LayerDatasource("MapServerBDS")),
      MapLayerDetailsOptional(Some("m")), MapLayerDetailsCapabilities())
    for (info <- Seq(service, MapServiceInfo(MapServiceInfoRequired("map", Array(mapLayer)), MapServiceInfoOptional())))
      // Comparing class and JSON together catches a read that produces the right JSON from the
      // wrong subtype.
      assertEquals((info.getClass, info.toJson), (back[ServiceInfo](info).getClass, back[ServiceInfo](info).toJson))
    // adminServiceInfo.type chooses the kind; a feature service without its required part throws
    assertTrue(Json4sLike.fromJson[ServiceInfo]("""{"mapName":"m","adminServiceInfo":{"type":"FeatureServer"}}""").isInstanceOf[FeatureServiceInfo])
    assertThrows(classOf[Exception], () => Json4sLike.fromJson[ServiceInfo]("""{"layers":1,"adminServiceInfo":{"type":"MapServer"}}"""))
    // Each resource kind, an empty legend included, must write the same JSON after being read back
    // as a Resource.
    for (resource <- Seq(ServiceResource("svc", Array(FeatureLayerInfo(1, "B"))), LayerDetailsResource(details),
      TableDetailsResource(table), LegendResource(Array())))
      assertEquals(resource.toJson, back[Resource](resource).toJson)
  }

  @Test def renderersByTypeAndSymbolsByShape(): Unit = {
    for (renderer <- Seq(SimpleRenderer(marker), AggregationRenderer(style = "Oval"),
      ClassBreaksRenderer("speed", 0, Seq(ClassBreakInfo(classMaxValue = 10, symbol = marker)), defaultSymbol = Some(line)),
      UniqueValueRenderer("name", Seq(UniqueValueInfo(value = "a", symbol = fill)))))
      assertEquals((renderer.getClass, renderer.toJson), (back[Renderer](renderer).getClass, back[Renderer](renderer).toJson))
    // A bare Simple type reads as the default simple renderer with the default marker symbol.
    assertEquals(SimpleRenderer.default(SimpleMarkerSymbol.default).toJson, Json4sLike.fromJson[Renderer]("""{"type":"Simple"}""").toJson)
    // JSON that has a symbol but no type cannot be read as a Renderer and throws.
    assertThrows(classOf[Exception], () => Json4sLike.fromJson[Renderer]("""{"symbol":{"size":1}}"""))
    // a symbol with a size is a marker, whatever its type
    assertTrue(Json4sLike.fromJson[SimpleSymbol]("""{"type":"esriSFS","size":4,"outline":{"width":1}}""").isInstanceOf[SimpleMarkerSymbol])
    // An esriSLS type with no other fields throws.
    assertThrows(classOf[Exception], () => Json4sLike.fromJson[SimpleSymbol]("""{"type":"esriSLS"}"""))
  }

  @Test def resultSetsReadBackByCandidateOrder(): Unit = {
    val features = Array(Feature(Map("a" -> 1), Some(Point(1, 2))), Feature(Map("a" -> 2)))
    // The set carries a quantization transform and one feature without geometry, and both must
    // survive the round trip.
    val set = FeatureSet(features, Array(Field("a", "esriFieldTypeInteger", "A")), "a", Some("a"), spatialReference = SR_WGS84,
      transform = Some(QuantizationTransform("upperLeft", Array(1, 1), Array(0, 9))))
    assertEquals(set.toJson, back[ResultSet](set).asInstanceOf[FeatureSet].toJson)
    // Only the class is compared here, so each result shape must be told apart by its JSON fields
    // when read as a ResultSet.
    for (result <- Seq(FeatureSetCountOnly(3), FeatureSetObjectIdsOnly("oid", Array(1L)), FeatureSetUniqueIdsOnly("t", Array("u")),
      FeatureSetExtentOnly(extent.get), LayerFeatureSet(2, features, set.fields, "a"), LayerFeatureSetCountOnly(2, 5)))
      assertEquals(result.getClass, back[ResultSet](result).getClass)
  }

  @Test def featureWithMapGeometryJson(): Unit = {
    val feature = FeatureWithMapGeometry(Map("a" -> 1), Some(MapGeometry(Point(1, 2), SR_WGS84)))
    // The spatial reference is written with both wkid and latestWkid, and attributes come before
    // geometry.
    val json = """{"attributes":{"a":1},"geometry":{"x":1,"y":2,"spatialReference":{"wkid":4326,"latestWkid":4326}}}"""
    assertEquals(json, feature.toJson)
    assertEquals(feature.toString, Json4sLike.fromJson[FeatureWithMapGeometry](json).toString)
    // The Jackson reader must build the same feature as the Json4s one.
    assertEquals(feature.toString, JacksonLike.fromJson(json, classOf[FeatureWithMapGeometry]).toString)
    // no geometry and a null one both read as None
    assertEquals(None, Json4sLike.fromJson[FeatureWithMapGeometry]("""{"attributes":{"a":1}}""").geometry)
    // A feature with nothing but a null geometry still reads, so attributes are not required.
    assertEquals(None, Json4sLike.fromJson[FeatureWithMapGeometry]("""{"geometry":null}""").geometry)
  }
}
