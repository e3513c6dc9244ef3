package com.esri.bds.example

import java.io.File
import javax.imageio.ImageIO

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.arcgis.st.geometry.{GeometryType, MapGeometry, Point}
import com.esri.bds.Config
import com.esri.bds.admin.AdminFeatureServiceAggregator
import com.esri.bds.dialect.{EditorDialect, MapDialect, QueryDialect}
import com.esri.bds.format.Formatter
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils.{SR_WEB_MERCATOR, SR_WGS84}

import scala.util.Random

/**
  * The host's part for one point layer served by the "OpenSearch" dialect (here its in-memory stand-in): loads a
  * few features, draws them as features and as hexagon bins, and asks for a legend, an identify, a find, a query in
  * three formats and the service's description. The argument is the folder the two PNG files are written to.
  */
object Example {

  def main(args: Array[String]): Unit = {
    val out = new File(args.headOption.getOrElse("example-output"))
    out.mkdirs()

    // the layer: its fields, its service definition with the layer definition, its drawing info
    val fields = Array(Field("OBJECTID", FieldType.EsriOID.name, "Object ID"), Field("name", FieldType.EsriString.name, "Name"),
      Field("speed", FieldType.EsriDouble.name, "Speed"))
    val layer = s"""{"id": 0, "name": "Trucks", "geometryType": "esriGeometryPoint", "objectIdField": "OBJECTID",
                   |"displayField": "name", "fields": ${fields.toJson}}""".stripMargin
    val definition = ServiceDefinition("trucks", ServiceType.FeatureServer,
      s"""{"serviceDescription": "Trucks on the road", "jsonProperties": {"layers": [$layer]}}""")
    val marker = SimpleMarkerSymbol(color = Array(230, 60, 0, 255), size = 9, outline = SimpleLineSymbol(color = Array(255, 255, 255, 255), width = 1))
    val config = Config("OpenSearch", GeometryType.Point, fields, capabilities = "Query,Create,Update,Delete",
      serviceDefinition = Some(definition), lodInfos = Seq(LodInfo(SR_WEB_MERCATOR)),
      drawingInfo = Some(LayerDrawingInfo(SimpleRenderer(marker))))

    // load the features: trucks scattered around two depots
    val random = new Random(7)
    val trucks = (1 to 120).map { i =>
      val (x, y) = if (i % 3 == 0) (-0.9, 51.6) else (-0.1, 51.5)
      FeatureWithMapGeometry(Map("name" -> s"Truck $i", "speed" -> (20 + random.nextInt(80)).toDouble),
        Some(MapGeometry(Point(x + random.nextGaussian * 0.25, y + random.nextGaussian * 0.12), SR_WGS84)))
    }
    val added = EditorDialect.addFeatures(config, AddFeaturesRequest("trucks", 0, Some(trucks.toArray)), None, None)
    println(s"Added ${added.map(_.addResults.count(_.success)).getOrElse(0)} features")

    // the maps: the features with the layer's renderer, then bins of the mean speed with an aggregation renderer
    val bbox = "-1.6,51.1,0.6,52.0"
    val map = ExportMapRequest("trucks", bbox, size = Some("800,600"), imageSR = SR_WEB_MERCATOR)
    val aggregation = AggregationRenderer(style = "Grid", geoHashStyle = Some(GeoHashStyle("flatHexagon", Some(3857))),
      minBinSizeInPixels = Some(60), fieldStatistic = Some(FieldStatistic("speed", "avg")),
      labels = Some(Labels(size = Some(11), format = Some("0"))), binRenderer = AggregationBinRenderer(
        minColor = Some(Array(255, 255, 178, 200)), maxColor = Some(Array(189, 0, 38, 220))))
    val dynamicLayers = Some(s"""[{"id": 0, "drawingInfo": ${LayerDrawingInfo(aggregation).toJson}}]""")
    for ((name, request) <- Seq("features.png" -> map, "aggregated.png" -> map.copy(dynamicLayers = dynamicLayers))) {
      val response = MapDialect.exportMap(config, request)
      ImageIO.write(response.image, "png", new File(out, name))
      println(s"Wrote ${new File(out, name)}${if (response.result.lod > 0) s" (bins of LOD ${response.result.lod})" else ""}")
    }

    val legend = MapDialect.legend(config, LegendRequest("trucks", dynamicLayers))
    legend.layers.foreach(l => println(s"Legend of ${l.layerName}: ${l.legend.map(i => s"${i.label} (${i.imageData.length} base64 chars)").mkString(", ")}"))

    val identified = MapDialect.identify(config, IdentifyRequest("trucks", Some(Point(-0.1, 51.5)), bbox,
      imageDisplay = Some("800,600,96"), tolerance = Some(10), returnGeometry = Some(true)))
    identified.foreach(set => println(s"Identify: ${set.results.map(r => s"${r.value} ${text(r.attributes)}").mkString("; ")}"))

    val found = MapDialect.find(config, FindRequest("trucks", Some("Truck 42"), Some("name")))
    found.foreach(set => println(s"Find: ${set.results.map(r => s"${r.foundFieldName}=${r.value} ${text(r.attributes)}").mkString("; ")}"))

    // a query, formatted as the host's clients ask for it
    val query = QueryRequest(Some("json"), "trucks", Some(0), where = Some("speed >= 95 AND name <> 'Truck 1'"),
      outFields = Some("name,speed"), outSR = SR_WGS84, returnGeometry = Some(true), maxRecordCount = Some(3))
    val results = QueryDialect.query(config, query)
    for (format <- Seq("json", "geojson")) {
      println(s"Query as $format: ${new String(Formatter.format(results, format, None, None, SR_WGS84, SR_WGS84, None, None), "utf-8")}")
    }
    println(s"Query as pbf: ${Formatter.format(results, "pbf", None, None, SR_WGS84, SR_WGS84, None, None).length} bytes")

    println(s"Service: ${AdminFeatureServiceAggregator(config).describe("example", "trucks").toString(2)}")
  }

  private def text(attributes: Map[String, Any]): String = attributes.map { case (name, value) => s"$name=$value" }.mkString("(", ", ", ")")
}
