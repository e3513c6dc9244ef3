/*
 * Renders export images through MapDialect for layers loaded with EditorDialect, and checks pixel
 * colours at chosen spots. It covers marker, line and fill symbols, unique-value and class-break
 * renderers, marker rotation, aggregated bins at different LODs, and aggregation legends. The
 * companion object holds the colours, their conversion to packed pixels, and helpers to build and
 * load a layer and export it. The export helper passes a renderer as dynamic layer drawing info.
 * With bbox "-100,-50,100,50" and size 200x100, one map unit is one pixel, with pixel x = map x +
 * 100 and pixel y = 50 - map y.
 */
package com.esri.bds.dialect

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.arcgis.st.geometry.{GeometryType, MapGeometry}
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils
import com.esri.bds.util.GeometryUtils.{SR_WEB_MERCATOR, SR_WGS84}
import com.esri.core.geometry.{Envelope, Geometry, Point, Polygon, Polyline}
import org.apache.commons.codec.binary.Base64
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExportMapTest {
  import ExportMapTest._

  @Test def featureViewDrawsSymbolAtFeatures(): Unit = {
    // The points at x = -50, 0 and 50 land on pixels 50, 100 and 150 of row 50. Pixels 75 and 125,
    // between them, must stay transparent.
    val c = layer("t5pts", GeometryType.Point, Seq(-50, 0, 50).map(x => (Map[String, Any]("name" -> "p"), new Point(x, 0))),
      SimpleRenderer(SimpleMarkerSymbol(color = RED, size = 10)))
    val req = ExportMapRequest("t5pts", "-100,-50,100,50", size = Some("200,100"))
    // A Web Mercator image must show the points at the same pixels, and its result extent must
    // carry wkid 3857.
    for (r <- Seq(req, req.copy(imageSR = SR_WEB_MERCATOR))) {
      val img = MapDialect.exportMap(c, r).image
      assertEquals(Seq(RED, RED, RED, NONE, NONE).map(argb), Seq(50, 100, 150, 75, 125).map(img.getRGB(_, 50)))
    }
    assertEquals(3857, MapDialect.exportMap(c, req.copy(imageSR = SR_WEB_MERCATOR)).result.extent.getSpatialReference.getID)
    // A requested width of 0 is expected to give an image 1024 pixels wide.
    assertEquals(1024, MapDialect.exportMap(c, req.copy(size = Some("0,100"))).image.getWidth)
    // "show:-1" shows no layer. The image keeps the requested 30x20 size and is transparent in the
    // middle.
    val hidden = MapDialect.exportMap(c, req.copy(size = Some("30,20"), layers = Some("show:-1"))).image
    assertEquals((30, 20, 0), (hidden.getWidth, hidden.getHeight, hidden.getRGB(15, 10)))
  }

  @Test def markerStylesUniqueValuesAndRotation(): Unit = {
    val styles = Seq("Circle", "Square", "Diamond", "Cross", "X", "Triangle", "Pointer").map("esriSMS" + _)
    // Eight points at x = -60 to 80 in steps of 20 land on pixels 40 to 180. The last point's kind
    // "other" matches no value, and only the triangle has a heading, 90.
    val c = layer("t5styles", GeometryType.Point, (styles :+ "other").zipWithIndex.map { case (s, i) =>
      (Map[String, Any]("kind" -> s, "heading" -> (if (s.endsWith("Triangle")) 90.0 else null)), new Point(-60 + 20 * i, 0)) })
    def marker(s: String, color: Array[Int]) = SimpleMarkerSymbol(style = s, color = color, size = 20, outline = SimpleLineSymbol(color = BLUE, width = 2))
    for (rotationType <- Seq("geographic", "arithmetic")) {
      // The unique values are lower-cased while the attributes are not. The red expectations
      // therefore require a case-insensitive match.
      val renderer = UniqueValueRenderer("kind", styles.map(s => UniqueValueInfo(value = s.toLowerCase, symbol = marker(s, RED))),
        defaultSymbol = Some(marker("esriSMSSquare", GREEN)), rotationType = Some(rotationType), rotationExpression = Some("[heading]"))
      val img = export(c, "t5styles", "-100,-50,100,50", "200,100", renderer)
      // The filled markers show red at their centre. Cross and X, at indexes 3 and 4, show their
      // blue outline. "other" takes the green default square.
      assertEquals(Seq(RED, RED, RED, BLUE, BLUE, RED, RED, GREEN).map(argb), (0 to 7).map(i => img.getRGB(40 + 20 * i, 50)))
      // the triangle points east for a geographic 90 and north for an arithmetic 90: its base corners are drawn, its tip is narrow
      val (base, tip) = if (rotationType == "geographic") ((133, 57), (147, 57)) else ((147, 57), (147, 43))
      assertNotEquals(0, img.getRGB(base._1, base._2))
      assertEquals(0, img.getRGB(tip._1, tip._2))
    }
  }

  @Test def classBreaksLookupAtEdges(): Unit = {
    // The six points at x = -50 to 50 in steps of 20 land on pixels 50 to 150 of row 50.
    val values = Seq(-1.0, 0.0, 10.0, 10.5, 20.0, 25.0)
    val c = layer("t5breaks", GeometryType.Point, values.zipWithIndex.map { case (v, i) => (Map[String, Any]("speed" -> v), new Point(-50 + 20 * i, 0)) })
    def square(color: Array[Int]) = SimpleMarkerSymbol(style = "esriSMSSquare", color = color, size = 10)
    // The breaks are given out of order with a minimum of 0. The expected colours are: -1 below
    // the minimum and 25 above every max take the black default; 0 and 10 are green, so 10 falls
    // in the class ending at 10; 10.5 and 20 are blue.
    val renderer = ClassBreaksRenderer("speed", 0.0, Seq(ClassBreakInfo(classMaxValue = 20, symbol = square(BLUE)),
      ClassBreakInfo(classMaxValue = 10, symbol = square(GREEN))), defaultSymbol = Some(square(BLACK)))
    val img = export(c, "t5breaks", "-100,-50,100,50", "200,100", renderer)
    assertEquals(Seq(BLACK, GREEN, GREEN, BLUE, BLUE, BLACK).map(argb), values.indices.map(i => img.getRGB(50 + 20 * i, 50)))
  }

  @Test def linesFillsAndCombinedDrawingInfo(): Unit = {
    val line = new Polyline()
    // The line runs at y = -10, which is pixel row 60. Row 50 at the same x must stay empty.
    line.startPath(-50, -10)
    line.lineTo(50, -10)
    val ring = new Polygon()
    // The ring spans x -40..40 and y -20..20, which is pixels 60..140 and 30..70. The centre (100,
    // 50) is fill, (60, 50) lies on the black outline, and (50, 50) is outside.
    ring.startPath(-40, -20)
    ring.lineTo(-40, 20)
    ring.lineTo(40, 20)
    ring.lineTo(40, -20)
    val lines = layer("t5lines", GeometryType.Polyline, Seq((Map("name" -> "l"), line)), SimpleRenderer(SimpleLineSymbol(color = RED, width = 3)))
    val lineImg = export(lines, "t5lines", "-100,-50,100,50", "200,100", null)
    assertEquals((argb(RED), 0), (lineImg.getRGB(100, 60), lineImg.getRGB(100, 50)))
    val fill = SimpleFillSymbol(color = GREEN, outline = SimpleLineSymbol(color = BLACK, width = 2))
    val polys = layer("t5polys", GeometryType.Polygon, Seq((Map("name" -> "g"), ring)), SimpleRenderer(fill))
    val polyImg = export(polys, "t5polys", "-100,-50,100,50", "200,100", null)
    assertEquals(Seq(GREEN, BLACK, NONE).map(argb), Seq(100, 60, 50).map(polyImg.getRGB(_, 50)))
    // a marker sent for a fill keeps the fill, another fill replaces it; a layer without drawing info has the default fill
    assertEquals(argb(GREEN), export(polys, "t5polys", "-100,-50,100,50", "200,100", SimpleRenderer(SimpleMarkerSymbol(color = RED, size = 5))).getRGB(100, 50))
    assertEquals(argb(RED), export(polys, "t5polys", "-100,-50,100,50", "200,100", SimpleRenderer(fill.copy(color = RED))).getRGB(100, 50))
    // Without drawing info the polygon takes the default fill, semi-transparent blue.
    assertEquals(argb(Array(0, 112, 255, 128)), export(polys.copy(drawingInfo = None), "t5polys", "-100,-50,100,50", "200,100", null).getRGB(100, 50))
  }

  @Test def aggregatedViewDrawsBins(): Unit = {
    // geohash level 1 bins, 90 px: A (-45..0, 0..45) one feature of speed 30, B (0..45, 0..45) three of 10, C (0..45, 45..90) one of 10
    val pts = Seq((-30.0, 10.0, 30.0), (30.0, 10.0, 10.0), (30.5, 10.5, 10.0), (30.2, 10.2, 10.0), (10.0, 60.0, 10.0))
    // The only LOD info is Web Mercator with maxLod 3. The square and hexagon grids at the end
    // stop at that level.
    val c = layer("t5agg", GeometryType.Point, pts.map { case (x, y, s) => (Map[String, Any]("speed" -> s), new Point(x, y)) }, lodInfos = Seq(LodInfo(SR_WEB_MERCATOR, maxLod = 3)))
    // Blue is the colour for the smallest weight and red for the largest. Zero-width outlines let
    // the centre pixels show the fill.
    val bins = AggregationBinRenderer(minColor = Some(BLUE), maxColor = Some(RED), minOutlineWidth = Some(0), maxOutlineWidth = Some(0))
    // Returns the image and the LOD it was drawn at; the renderer goes in as layer 0's dynamic
    // drawing info.
    def draw(r: AggregationRenderer, sr: com.esri.core.geometry.SpatialReference = SR_WGS84) = {
      val response = MapDialect.exportMap(c, ExportMapRequest("t5agg", "-90,-45,90,75", size = Some("360,240"), imageSR = sr,
        dynamicLayers = Some(s"""[{"id": 0, "drawingInfo": ${LayerDrawingInfo(r).toJson}}]""")))
      (response.image, response.result.lod)
    }
    def at(r: AggregationRenderer, points: (Int, Int)*) = { val img = draw(r)._1; points.map(p => img.getRGB(p._1, p._2)) }
    val (a, b, cc, empty) = ((135, 105), (225, 105), (225, 30), (45, 105))
    val grid = AggregationRenderer(binRenderer = bins)
    val (img, lod) = draw(grid)
    // Counts are A 1, B 3 and C 1, so B gets the maximum colour, red, and A and C blue, at LOD 1.
    assertEquals((1, Seq(BLUE, RED, BLUE).map(argb)), (lod, Seq(a, b, cc).map(p => img.getRGB(p._1, p._2))))
    val labelled = draw(grid.copy(labels = Some(Labels())))._1
    // Somewhere around B's centre a pixel must differ from the bin's red, which shows that a label
    // was drawn.
    assertTrue((215 to 235).exists(x => (95 to 115).exists(y => labelled.getRGB(x, y) != argb(RED))), "label on B")
    // ovals are sized between 25% and 100% of the bin; the full LOD grid also draws the empty bins
    assertEquals(Seq(BLUE, NONE, RED).map(argb), at(grid.copy(style = "Oval"), a, (a._1 - 30, a._2), (b._1 - 30, b._2)))
    assertEquals(argb(BLUE), at(grid.copy(fullLodGrid = Some(true)), empty).head)
    // Weighting by average speed reverses the colours: A averages 30 and becomes red, B averages
    // 10 and becomes blue.
    assertEquals(Seq(RED, BLUE).map(argb), at(grid.copy(fieldStatistic = Some(FieldStatistic("speed", "avg"))), a, b))
    val normalized = at(grid.copy(binRenderer = bins.copy(normalizeByBinArea = Some(true))), a, cc)
    // A and C each hold one feature, yet normalising by bin area must give them different colours.
    assertNotEquals(normalized.head, normalized(1))
    // the renderer's min and max clamp the weights and are swapped when reversed; colours are interpolated between
    assertEquals(Seq(BLUE, RED).map(argb), at(grid.copy(binRenderer = bins.copy(minValue = Some(2), maxValue = Some(2.5))), a, b))
    // After swapping, the range is 0..2, and A's weight of 1 lies halfway, giving the colour
    // midway between blue and red.
    assertEquals(Seq(argb(Array(128, 0, 128, 255))), at(grid.copy(binRenderer = bins.copy(minValue = Some(2), maxValue = Some(0))), a))
    // below the feature threshold the features are drawn
    assertEquals(0, draw(grid.copy(featureThreshold = Some(10)))._2)
    assertEquals(1, draw(grid.copy(featureThreshold = Some(4)))._2)
    // and a polygon layer's features under the threshold take the default fill
    val triangle = new Polygon()
    triangle.startPath(-40, -20)
    triangle.lineTo(-40, 20)
    triangle.lineTo(40, 20)
    val polys = layer("t5aggpolys", GeometryType.Polygon, Seq((Map("name" -> "g"), triangle)))
    // Pixel (90, 45) is map point (-10, 5), inside the triangle.
    assertEquals(argb(Array(0, 112, 255, 128)), export(polys, "t5aggpolys", "-100,-50,100,50", "200,100", grid.copy(featureThreshold = Some(10))).getRGB(90, 45))
    // best LOD: finer for smaller bins, plus the offset, within the LOD info's range for the other types
    assertEquals(Seq(2, 3, 12), Seq(grid.copy(minBinSizeInPixels = Some(10)), grid.copy(lodOffset = Some(2)), grid.copy(lodOffset = Some(20))).map(draw(_)._2))
    // The bbox and one of B's points are carried into Web Mercator units, so the point's pixel
    // follows linearly from the image extent.
    val e = GeometryUtils.project(new Envelope(-90, -45, 90, 75), SR_WEB_MERCATOR, SR_WGS84)
    val p = GeometryUtils.project(new Point(30.2, 10.2), SR_WEB_MERCATOR, SR_WGS84)
    for (t <- Seq("square", "flatHexagon")) {
      val (img, lod) = draw(grid.copy(geoHashStyle = Some(GeoHashStyle(t))), SR_WEB_MERCATOR)
      // Pixel x is the point's fraction of the width times 360. Pixel y is measured down from the
      // top, times 240. The cell holding the three B points must be the red maximum at LOD 3.
      assertEquals((3, argb(RED)), (lod, img.getRGB(((p.getX - e.getXMin) / e.getWidth * 360).toInt, ((e.getYMax - p.getY) / e.getHeight * 240).toInt)))
    }
  }

  @Test def legendOfAggregationRenderer(): Unit = {
    val c = layer("t5legend", GeometryType.Point, Seq((Map("name" -> "p"), new Point(0, 0))))
    // Requests the legend with the renderer as drawing info and returns the first layer's legend.
    def legend(r: AggregationRenderer) = MapDialect.legend(c, LegendRequest("t5legend", Some(s"""{"drawingInfo": ${LayerDrawingInfo(r).toJson}}"""))).layers.head
    val oval = legend(AggregationRenderer(style = "Oval", binRenderer = AggregationBinRenderer(minColor = Some(BLUE), minSize = Some(50), maxSize = Some(200))))
    // The layer name is the service name plus "Layer". The oval labels carry the minimum and
    // maximum sizes as percentages.
    assertEquals(("t5legendLayer", Seq("Min (size: 50.0%)", "Max (size:200.0%)")), (oval.layerName, oval.legend.map(_.label).toSeq))
    val images = oval.legend.map(i => ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(i.imageData))))
    // Each legend image is 20x20. The oval is blue at its centre, and its corner (3, 3) is
    // transparent.
    assertEquals(Seq(20, 20, argb(BLUE), 0), Seq(images(0).getWidth, images(0).getHeight, images(0).getRGB(10, 10), images(0).getRGB(3, 3)))
    val grid = legend(AggregationRenderer(binRenderer = AggregationBinRenderer(maxColor = Some(RED))))
    assertEquals(Seq("Min", "Max"), grid.legend.map(_.label).toSeq)
    // The grid's Max swatch is red right up to its corner pixel.
    assertEquals(argb(RED), ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(grid.legend(1).imageData))).getRGB(0, 0))
  }
}

/**
 * Colours are RGBA arrays in the form LayerDrawingInfo.parseColor4ub reads.
 */
object ExportMapTest {
  val RED = Array(255, 0, 0, 255)
  val GREEN = Array(0, 255, 0, 255)
  val BLUE = Array(0, 0, 255, 255)
  val BLACK = Array(0, 0, 0, 255)
  /**
   * null is run through argb like the other colours, and the result is compared with transparent
   * pixels.
   */
  val NONE: Array[Int] = null // transparent

  /**
   * Converts through the same parser that drawing info uses, so expected values are packed exactly
   * as the pixels are.
   */
  def argb(c: Array[Int]): Int = LayerDrawingInfo.parseColor4ub(c).getRGB

  /** A layer named after its service, with the given features (in WGS84) loaded as the host loads them. */
  def layer(name: String, geometryType: GeometryType, features: Seq[(Map[String, Any], Geometry)], renderer: Renderer = null,
            lodInfos: Seq[LodInfo] = Nil): Config = {
    // Every layer gets the same fixed field list, whatever its features carry, with each alias
    // equal to the field name.
    val fields = Seq("OBJECTID" -> FieldType.EsriOID, "name" -> FieldType.EsriString, "kind" -> FieldType.EsriString, "speed" -> FieldType.EsriDouble,
      "heading" -> FieldType.EsriDouble, "seen" -> FieldType.EsriDate, "shape" -> FieldType.EsriGeometry).map(f => Field(f._1, f._2.name, f._1)).toArray
    val definition = ServiceDefinition(name, ServiceType.FeatureServer, s"""{"jsonProperties": {"layers": [{"id": 0, "name": "${name}Layer",
      "geometryType": "esriGeometry$geometryType", "displayField": "name", "fields": ${fields.toJson}}]}}""")
    val c = Config("OpenSearch", geometryType, fields, capabilities = "Query,Create",
      serviceDefinition = Some(definition), lodInfos = lodInfos, drawingInfo = Option(renderer).map(LayerDrawingInfo(_)))
    val adds = features.map { case (a, g) => FeatureWithMapGeometry(a, Some(MapGeometry(g, SR_WGS84))) }.toArray
    // Every add must succeed, so a failed load shows up here and not as a wrong pixel later.
    assertTrue(EditorDialect.addFeatures(c, AddFeaturesRequest(name, 0, Some(adds)), None, None).get.addResults.forall(_.success))
    c
  }

  /**
   * A null renderer sends no dynamic layers, and the layer's own drawing info applies.
   */
  def export(c: Config, name: String, bbox: String, size: String, renderer: Renderer): BufferedImage =
    MapDialect.exportMap(c, ExportMapRequest(name, bbox, size = Some(size),
      dynamicLayers = Option(renderer).map(r => s"""{"drawingInfo": ${LayerDrawingInfo(r).toJson}}"""))).image
}
