/*
 * Implements the map-service operations (exporting a map image, building a legend, identify and
 * find) by turning each request into queries against the QueryDialect singleton, always for layer
 * 0. exportMap parses the image size and projects the request box into both the output spatial
 * reference and WGS84. It then takes one of three paths: a transparent image, an aggregated bin
 * view drawn by renderAggregatedView, or an individual-feature view drawn by renderFeatureView.
 * Which path it takes depends on the layer visibility, the geometry type, the renderer and a
 * count-only query. Every drawing is done with java.awt into an ARGB BufferedImage, and legend
 * symbols are PNG-encoded and then Base64-encoded.
 */
package com.esri.bds.dialect

import java.awt._
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import com.esri.arcgis.bds.UserInfo
import com.esri.arcgis.st.geometry.{SpatialReference, GeometryType, Envelope, Point, MultiPoint, MapGeometry}
import com.esri.bds.Config
import com.esri.bds.aggregation._
import com.esri.bds.model._
import com.esri.bds.util.{BdsUtils, GeometryUtils, OutFieldsUtils}
import com.esri.bds.util.ValidatorUtils._
import com.esri.core.geometry.Polyline
import org.apache.commons.codec.binary.Base64

/**
 * Supplies the MapDialect operations for a dataset exposed as a single layer with id 0, so every
 * query, metadata lookup and response entry in this class uses that id.
 */
abstract class MapDialectBase extends MapDialect {

  import MapDialect._

  /**
   * Every query, layer-name lookup, field lookup and metadata lookup in this class goes through
   * this one object, so all data access shares its behaviour.
   */
  private val queryDialect: QueryDialect.type = QueryDialect

  /**
   * Returns the rendered image together with an ExportMapResult that echoes the pixel size and the
   * extent in outSR. The lod field is filled only on the aggregated path; the feature path and the
   * empty path pass 0.
   */
  override def exportMap(config: Config,
                         request: ExportMapRequest): ExportMapResponse = {
    // parse parameters
    val (mapPixelWidth, mapPixelHeight) = request.size match {
      case Some(sizeValues: String) if sizeValues.trim.nonEmpty && sizeValues.trim.contains(",") =>
        val sizesArr: Array[Int] = sizeValues.trim.split(",").map(_.toDouble.toInt)
        // Input such as "800," splits to a single element because String.split drops trailing
        // empty strings. That case, and any zero or negative size, falls back to the defaults
        // instead of making an image of zero size.
        if (sizesArr.length > 1 && sizesArr(0) > 0 && sizesArr(1) > 0) {
          // ok
          (sizesArr(0), sizesArr(1))
        } else {
          // defaults
          (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
        }
      // A missing size, a blank size or a size with no comma all use the default dimensions.
      case _ =>
        // defaults
        (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
    }
    // The layer definitions are keyed by layer id as a string; queryForFeatures later looks up the
    // key "0".
    val layerDefsMap: Map[String, String] = request.layerDefs.parseLayerDefs
    val outSR: SpatialReference = request.imageSR
    // extentBB has the original request coordinates
    val extentBB = GeometryUtils.fromBBox(request.bbox, request.bboxSR)
    // extent is in outSR
    val extent = GeometryUtils.project(extentBB.getGeometry.asInstanceOf[com.esri.core.geometry.Envelope], outSR, extentBB.getSpatialReference)
    // extentWGS84 is in WGS84
    val extentWGS84 = GeometryUtils.project(extentBB.getGeometry.asInstanceOf[com.esri.core.geometry.Envelope], GeometryUtils.SR_WGS84, extentBB.getSpatialReference)
    // wrap the extent together with its spatial reference
    val mapGeometryExtent = MapGeometry(extent, outSR)

    // handle drawing
    request.layers match {
      // "show:-1" is matched without regard to case. It skips all drawing and falls through to the
      // transparent image built at the end of the method.
      case Some(layers) if "show:-1".equalsIgnoreCase(layers) =>
        // no layers are visible
        // continue
      case _ =>
        // check for data geometry type
        if (config.geometryType != GeometryType.Unknown) {
          // get overriding layer drawing info sent on request and combine with config
          val layerDrawingInfo = LayerDrawingInfo.combineDrawingInfo(config, request.dynamicLayers)
          // check client renderer
          val hasAggregationRenderer: Boolean = layerDrawingInfo.renderer.isInstanceOf[AggregationRenderer]

          // check server renderer
          val geometryType = config.geometryType
          // Aggregation is used only for these four geometry types; every other type always goes
          // to the feature view.
          val isAggregationSupported = geometryType == GeometryType.Point ||
            geometryType == GeometryType.Polygon ||
            geometryType == GeometryType.Polyline ||
            geometryType == GeometryType.MultiPoint
          // A renderer that has no threshold gives 0. In that case no count query is made and
          // featureCount is taken as 1, so 1 > 0 sends any supported aggregation renderer straight
          // to the aggregated view.
          val featureThreshold = layerDrawingInfo.getAggregationRenderer.featureThreshold.getOrElse(0)

          // Zero inflation amounts are used here, the same as in renderFeatureView, so the count
          // covers the same area that the feature view would query.
          val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, 0.0, 0.0, MapDialect.SNAP_POINTS_TO_HORIZON)
          val featureCount = if (featureThreshold > 0) {
            // A count-only query (returnCountOnly = true) against layer 0, using the same layer
            // definitions, time and user as the drawing query.
            queryForFeatures(config, request.datasetName, Some(0), layerDefsMap, request.userInfo, request.time, Some(normalizedWGS84Extent), Some(true)) match {
              case Some(rs:FeatureSetCountOnly) => rs.count
              // Any result that is not a count-only set counts as 0. That value can never exceed a
              // positive threshold, so the feature view is chosen.
              case _ => 0
            }
          } else {
            // feature count is unknown, pretend there's only one
            1
          }

          // Worked example: with a threshold of 1000, a count of 5000 renders bins, while a count
          // of 800 renders individual features. Both an aggregation renderer and a supported
          // geometry type are required for the bins.
          if (isAggregationSupported && hasAggregationRenderer && featureCount > featureThreshold) {
            // render the aggregated features view
            val image = renderAggregatedView(config, request, mapPixelWidth, mapPixelHeight, extentWGS84, extent, outSR, layerDefsMap, layerDrawingInfo)
            // image._2 is the level of detail chosen by renderAggregatedView; its lod value is
            // reported back in the result.
            val result = ExportMapResult("", mapPixelWidth, mapPixelHeight, mapGeometryExtent, 0.0, image._2.lod)

            return ExportMapResponse(image._1, result)
          }
          // Otherwise let renderFeatureView decide how many records it will fetch.
          // Use aggregation renderer threshold if set AND lower than max record count
          // otherwise use config.maxRecordCount
          val maxRecordCount = if (isAggregationSupported && hasAggregationRenderer) {
            // This branch runs only when the threshold is positive and the count did not exceed
            // it, because a threshold of 0 always takes the aggregated path above. For example,
            // with a threshold of 2000 and config.maxRecordCount of 1000, the fetch is capped at
            // 1000.
            Math.min(featureThreshold, config.maxRecordCount)
          } else {
            // Without an aggregation renderer, or for an unsupported geometry type, the threshold
            // has no effect and the configured maximum applies.
            config.maxRecordCount
          }
          // The extent is passed both in WGS84 and in outSR, because the projector used for
          // drawing needs both of them.
          val image = renderFeatureView(config, request, mapPixelWidth, mapPixelHeight, extentWGS84, extent, outSR,
            layerDefsMap, layerDrawingInfo, maxRecordCount)
          val result = new ExportMapResult("", mapPixelWidth, mapPixelHeight, mapGeometryExtent, 0.0, 0)

          return ExportMapResponse(image, result)
        }
    }
    // Reached only when the layers are hidden with "show:-1" or the configured geometry type is
    // Unknown.
    val result = new ExportMapResult("", mapPixelWidth, mapPixelHeight, mapGeometryExtent, 0.0, 0)
    val image = new BufferedImage(mapPixelWidth, mapPixelHeight, BufferedImage.TYPE_INT_ARGB)
    // make image background transparent
    val graphics = image.getGraphics
    // The fill colour has alpha 0, so the image stays fully transparent and nothing shows through
    // when it is composited.
    graphics.setColor(new Color(0, 0, 0, 0))
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)

    ExportMapResponse(image, result)
  }

  /**
   * Builds a legend with exactly two items, Min and Max, taken from the aggregation bin renderer's
   * colours and sizes, under a single layer with id 0 named from the layer metadata. This is done
   * even when the active view is not aggregated.
   */
  override def legend(config: Config,
                      request: LegendRequest):Legend = {
    // Get metadata of data source. Currently only the one layer is supported, hence layerId 0
    val layerMetadata = queryDialect.getLayerMetadata(config, request.datasetName, 0)
    // get overriding layer drawing info sent on request and combine with config
    val layerDrawingInfo = LayerDrawingInfo.combineDrawingInfo(config, request.dynamicLayers)
    // The combined drawing info always supplies an aggregation renderer here, and its bin renderer
    // provides the symbol colours and the size ratios.
    val aggregationRenderer = layerDrawingInfo.getAggregationRenderer()
    val binRenderer = aggregationRenderer.binRenderer
    val minSize = binRenderer.getMinSizeAsRatio
    val maxSize = binRenderer.getMaxSizeAsRatio
    // Scales both symbols so that the larger one fits the 20×20 icon. For example, minSize 0.5 and
    // maxSize 2.0 give a factor of 0.5, so the drawn scales are 0.25 and 1.0. When both sizes are
    // 1.0 or less, the factor is 1 and they are drawn unchanged.
    val sizeNormalizationFactor = {
      val max = math.max(minSize, maxSize)
      if(max > 1.0f) {
        // Downsize both min & max symbols to fit
        1.0f / max
      }
      else {
        1.0f
      }
    }
    // The style is compared in lower case, so "Oval" and "OVAL" both draw circles; every other
    // style draws a filled square.
    val style = aggregationRenderer.style.toLowerCase
    val isOval = style == "oval"
    // The size percentage is shown only for oval symbols, because square symbols are always drawn
    // to fill the full icon.
    val minLabel = if (isOval) s"""Min (size: ${binRenderer.getMinSizeAsPercentage}%)""" else "Min"
    val maxLabel = if (isOval) s"""Max (size:${binRenderer.getMaxSizeAsPercentage}%)""" else "Max"
    // Base64 from Apache Commons Codec; encodeToString produces a single unchunked string holding
    // the PNG bytes.
    val base64 = new Base64
    // Render symbols to byte streams
    val minImageBytes = renderLegendImage(20, 20, isOval, binRenderer.getMinColor, (sizeNormalizationFactor * minSize))
    val maxImageBytes = renderLegendImage(20, 20, isOval, binRenderer.getMaxColor, (sizeNormalizationFactor * maxSize))
    // Convert the byte steams to string representations
    val minImageData = base64.encodeToString(minImageBytes)
    val maxImageData = base64.encodeToString(maxImageBytes)
    // Fixed image urls
    val minUrl = "3a403bb333c97864aa6b4f60e21e5f3c"
    val maxUrl = "0d03ae095c1dc938ec36786355767bf6"
    // Assemble the response elements
    val legendItemMin = LegendItem(minLabel, minUrl, minImageData)
    val legendItemMax = LegendItem(maxLabel, maxUrl, maxImageData)
    val layer = Layer(0, layerMetadata.name, "Feature Layer", 0, 0, Array(legendItemMin, legendItemMax))
    Legend(None, Array(layer))
  }

  /**
   * Draws one legend symbol into a width×height ARGB image and returns it as PNG bytes. Worked
   * example for an oval with width 20 and scale 0.5: moveFactor is 0.25, so the circle starts at
   * (5, 5) with a diameter of 10 and stays centred. A scale of 1 or more fills the whole image,
   * and squares ignore the scale.
   */
  def renderLegendImage(width: Int, height: Int, isOval: Boolean, color: Color, scale:Float): Array[Byte] = {
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    // make image background transparent
    val graphics = image.getGraphics
    val graphics2d = graphics.asInstanceOf[Graphics2D]
    graphics2d.setStroke(new BasicStroke(2))
    // Antialiasing smooths the edge of the oval against the transparent background.
    graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    // Alpha 0 leaves the background transparent, so only the symbol is visible in the icon.
    graphics.setColor(new Color(0, 0, 0, 0))
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    graphics.setColor(color)
    if(isOval) {
      if(scale < 1.0f) {
        val moveFactor = 0.5f * (1.0f - scale)
        graphics.fillOval(Math.round(moveFactor * width), Math.round(moveFactor * height), Math.round(scale * width), Math.round(scale * height))
      }
      else {
        graphics.fillOval(0, 0, width, height)
      }
    }
    else {
      graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    }
    val imageStream = new ByteArrayOutputStream
    // ImageIO writes the ARGB image as PNG, which keeps the transparency.
    ImageIO.write(image, "png", imageStream)
    imageStream.toByteArray
  }

  /**
   * Finds the features within a pixel tolerance of the request geometry and wraps each one as a
   * MapFeature of layer 0, carrying its display-field value. An invalid request, or a query result
   * that is not a FeatureSet, produces an empty set.
   */
  override def identify(config: Config,
                        request: IdentifyRequest): Option[MapFeatureSet] = {
    // convert extent to WGS84
    val extent = GeometryUtils.fromBBox(request.mapExtent, request.sr) // in request.sr
    // The WGS84 extent is used only to work out how many degrees one screen pixel covers.
    val extentWGS84 = GeometryUtils.project(extent.getGeometry.asInstanceOf[com.esri.core.geometry.Envelope], GeometryUtils.SR_WGS84, extent.getSpatialReference)
    if (request.isValid) {
      // parse map dimensions
      val (mapWidth, mapHeight) = request.imageDisplay match {
        case Some(sizeValues: String) if sizeValues.trim.nonEmpty && sizeValues.trim.contains(",") =>
          val sizesArr: Array[Int] = sizeValues.trim.split(",").map(_.toDouble.toInt)
          if (sizesArr.length > 1 && sizesArr(0) > 0 && sizesArr(1) > 0) {
            // ok
            (sizesArr(0), sizesArr(1))
          } else {
            // defaults
            (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
          }
        case _ =>
          // defaults
          (DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT)
      }

      // Conservatively approximate screen pixel to map unit ratio
      val ratio = {
        // Uses the larger of the two axis ratios. For example, a 10°×5° extent on a 1000×1000
        // image gives 0.01 and 0.005 degrees per pixel, so 0.01 is used. A default tolerance of 1
        // pixel then becomes 0.01°, and a tolerance of 3 becomes 0.03°.
        val wRatio = (extentWGS84.getXMax - extentWGS84.getXMin) / mapWidth
        val hRatio = (extentWGS84.getYMax - extentWGS84.getYMin) / mapHeight
        Math.max(wRatio, hRatio)
      }
      // Assume tolerance is in screen pixels.
      val tolerance = request.tolerance.getOrElse(1) // screen pixels
      val mapUnitTolerance = tolerance * ratio // map units
      // Normalize distance to kilometers
      val (distanceInKM, distanceUnit) = request.geometry match {
        // For a point, the tolerance is measured eastward from the point in WGS84 and converted to
        // a ground distance in kilometres. The result therefore depends on latitude: the same
        // number of degrees covers fewer kilometres nearer the poles.
        case Some(point: Point) =>
          val pointWGS84 = GeometryUtils.project(point, GeometryUtils.SR_WGS84, request.sr)
          val toPoint = Point(pointWGS84.getX + mapUnitTolerance, pointWGS84.getY)
          (GeometryUtils.convertToKilometers(pointWGS84, toPoint), "esriSRUnit_Kilometer")
        // For any other geometry, the degree tolerance is passed on unchanged with the unit string
        // "unknown".
        case _ =>
          // treat value as map projection units
          (mapUnitTolerance, "unknown")
      }
      // create query request
      val layerId = 0
      val layerName = queryDialect.getLayerName(config, request.datasetName, layerId)
      val fields = queryDialect.getFields(config, request.datasetName)
      val displayField = fields.displayField
      val geometryType = fields.geometryType
      // Queries with the request geometry buffered by the computed distance, returns all fields,
      // and keeps the caller's spatial reference for both input and output.
      val queryRequest = QueryRequest(Some("json"), request.datasetName, Some(layerId), time = request.time, geometryEncoded = request.geometry, geometryType = request.geometryType, inSR = request.sr, distance = Some(distanceInKM.toString), units = Some(distanceUnit), outFields = Some("*"), outSR = request.sr, returnGeometry = request.returnGeometry, layerDefs = request.layerDefs, geometryPrecision = request.geometryPrecision, maxAllowableOffset = request.maxAllowableOffset)
      // perform query
      val queryResults = queryDialect.query(config, queryRequest)
      queryResults match {
        // Every returned feature becomes a MapFeature whose value is the display field's text, or
        // "" when there is no display field.
        case Some(set: FeatureSet) =>
          // convert to map identify feature output
          val idResults = set.features.map { feature =>
            val value = fields.displayField match {
              case Some(fieldName) =>
                val valueAsObj = feature.attributes(fieldName.name)
                // A null attribute is not an instance of AnyRef and yields "". Boxed numbers and
                // strings are AnyRef and are turned into text with toString.
                if (valueAsObj.isInstanceOf[AnyRef]) valueAsObj.toString
                else ""
              case _ => ""
            }
            MapFeature(layerId, layerName, displayField.map(_.name).getOrElse(""), value, feature.attributes, feature.geometry, geometryType.toString)
          }
          // The transfer-limit flag from the query is passed through, so callers can tell that the
          // result was truncated.
          return Option(MapFeatureSet(idResults, set.exceededTransferLimit))
        case _ => MapFeatureSet.empty // should not happen
      }
    }
    // Reached for an invalid request and for the non-FeatureSet case above.
    Option(MapFeatureSet.empty)
  }

  /**
   * Searches the text fields for searchText and reports, for each matching feature, the first
   * searchable field whose value contains the text. When no searchable field contains it, the
   * display field and its value are reported instead.
   */
  override def find(config: Config,
                    request: FindRequest): Option[MapFindFeatureSet] = {
    if (request.isValid) {
      // extract the valid search fields from user requested searchFields
      val isTextAllNumeric = request.searchText.exists(_.forall(_.isDigit))
      // A missing searchFields parameter is treated as "*", meaning every configured field. The
      // field "_id" is always excluded from the search list.
      val searchFieldsArr: Array[String] = OutFieldsUtils.getOutFields(request.searchFields.orElse(Option("*")), config.fields)
        .map(fields => fields
          .filter { field =>
            val fieldType = FieldType.fromString(field.`type`)
            if (isTextAllNumeric)
              fieldType == FieldType.EsriString || FieldType.isNumeric(fieldType)
            else
              fieldType == FieldType.EsriString
          }
          .map(_.name)).getOrElse(Array.empty[String]).filter(p => p != "_id")

      // if searchFieldsArr is empty at this point there's no need to go any further
      if (searchFieldsArr.isEmpty) {
        // When no field has a searchable type, the query is skipped entirely.
        return Option(MapFindFeatureSet.empty)
      }

      // create query request
      val searchText = request.searchText.get.trim
      // fuzzy search only when contains is requested
      val fuzzySearch = request.contains.exists(identity)
      val layerId = 0
      val layerName = queryDialect.getLayerName(config, request.datasetName, layerId)
      val fields = queryDialect.getFields(config, request.datasetName)
      val displayField = fields.displayField
      val geometryType = fields.geometryType
      // M and Z values are requested only when the caller asks for them and the dataset has them.
      // For example, returnZ = true on a dataset without Z gives Some(false).
      val returnMOpt = Some(request.returnM.getOrElse(false) && config.hasM)
      val returnZOpt = Some(request.returnZ.getOrElse(false) && config.hasZ)
      // The query receives the caller's original searchFields and the contains flag, which
      // controls fuzzy matching. The local filtered list is used only afterwards, to pick which
      // field to report.
      val queryRequest = QueryRequest(Some("json"), request.datasetName, Some(layerId), searchText = request.searchText, outFields = Some("*"), outSR = request.sr, returnGeometry = request.returnGeometry, layerDefs = request.layerDefs, geometryPrecision = request.geometryPrecision, maxAllowableOffset = request.maxAllowableOffset, returnZ = returnZOpt, returnM = returnMOpt, searchFields = request.searchFields, contains = fuzzySearch)
      // perform query
      val queryResults = queryDialect.query(config, queryRequest)
      queryResults match {
        // The reported field is the first entry, in the attributes' iteration order, that is in
        // the search list, is non-null and contains searchText as a case-sensitive substring.
        case Some(set: FeatureSet) =>
          // convert to map find feature output
          val idResults = set.features.map { feature =>
            // get the first matching field value pair
            val (foundField, foundValue) = feature.attributes
              .filter { case (fieldName, fieldValue) => searchFieldsArr.contains(fieldName) && fieldValue != null && fieldValue.toString.contains(searchText) }
              .headOption.getOrElse {
              // if search text not found in any of the searchFieldsArr return the displayField value
              val displayValue = fields.displayField match {
                case Some(fieldName) =>
                  val valueAsObj = feature.attributes(fieldName.name)
                  if (valueAsObj.isInstanceOf[AnyRef]) valueAsObj.toString
                  else ""
                case _ => ""
              }
              (displayField.map(_.name).orNull, displayValue)
            }
            // A null found value is passed on as null rather than "". When the dataset has no
            // display field, the found field is also null in the fallback case.
            MapFindFeature(layerId, layerName, displayField.map(_.name).getOrElse(""), foundField, if (foundValue != null) foundValue.toString else null, feature.attributes, feature.geometry, geometryType.toString)
          }
          return Option(MapFindFeatureSet(idResults, set.exceededTransferLimit))
        case _ => MapFindFeatureSet.empty // should not happen
      }
    }
    Option(MapFindFeatureSet.empty)
  }

  /**
   * This is the single place that builds the export-map queries. It always asks for geometry and
   * defaults to geohash level-of-detail settings in Web Mercator, which only the aggregated view
   * overrides.
   */
  private def queryForFeatures(config: Config,
                               serviceName: String,
                               layerId: Option[Int],
                               layerDefsMap: Map[String, String],
                               userInfo: Option[UserInfo] = None,
                               time: Option[String] = None,
                               extentOption: Option[Envelope] = None,
                               returnCountOnly: Option[Boolean] = None,
                               outFields: Option[String] = None,
                               outSR: SpatialReference = GeometryUtils.SR_WGS84,
                               lod: Option[String] = None,
                               lodType: Option[LodType] = Some(LodType.geohash),
                               lodSR: SpatialReference = GeometryUtils.SR_WEB_MERCATOR,
                               returnFullLodGrid: Option[Boolean] = Some(false),
                               maxRecordCount: Option[Int] = None,
                               outStatistics: Option[Array[OutStatistics]] = None
                              ): Option[ResultSet] = {
    // get the layer definition filter matching the layerId if any, or default to all features
    val id = layerId.getOrElse(0)
    // With layer definitions {"0" -> "POP > 100"} and layer 0, the filter is "POP > 100". An empty
    // map, or a map without the key "0", gives "1=1", which selects every feature.
    val whereClause: Option[String] = {
      if (layerDefsMap.isEmpty) Some("1=1")
      else layerDefsMap.get(id.toString).orElse(Some("1=1"))
    }
    // get extent as an envelope and set spatialRel
    val (geometry, geometryType, spatialRel) = extentOption match {
      // An extent restricts the query to features that intersect the envelope. With no extent, no
      // geometry filter is sent.
      case Some(extent) => (Some(extent), GeometryType.Envelope, Some(SpatialRel.esriSpatialRelIntersects))
      case _ => (None, GeometryType.Unknown, None)
    }

    val request = new QueryRequest(Some("json"), serviceName, layerId, where = whereClause, time = time, geometryEncoded = geometry, geometryType = geometryType, spatialRel = spatialRel.map(_.name), outFields = outFields, outSR = outSR, returnGeometry = Some(true), returnCountOnly = returnCountOnly, maxRecordCount = maxRecordCount, outStatistics = outStatistics, lod = lod, lodType = lodType, lodSR = lodSR, returnFullLodGrid = returnFullLodGrid, userInfo = userInfo)
    queryDialect.query(config, request)
  }

  // scalastyle:off method.length
  private def renderFeatureView(config: Config,
                                request: ExportMapRequest,
                                mapWidth: Int,
                                mapHeight: Int,
                                extentWGS84: Envelope,
                                extentOut: Envelope,
                                outSR: SpatialReference,
                                layerDefsMap: Map[String, String],
                                layerDrawingInfo: LayerDrawingInfo,
                                maxRecordCount: Int
                               ): BufferedImage = {
    // renderFeatureView draws every feature returned for the extent, one at a time, using the
    // symbol the renderer picks for it. The canvas is first filled with the aggregation renderer's
    // background colour. A feature whose symbol and geometry do not match a drawing case, or whose
    // drawing throws, is logged and skipped.
    val featureRenderer: Renderer = layerDrawingInfo.getFeatureRenderer()
    // create a projector to convert the feature geometry coordinates to screen pixels
    val projector = Projector(mapWidth, mapHeight, extentWGS84, extentOut, outSR)
    val image = new BufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.getGraphics
    val graphics2d = graphics.asInstanceOf[Graphics2D]
    graphics.setColor(layerDrawingInfo.getAggregationRenderer().getBackgroundColor())
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    // compute feature rotation if the renderer supports it
    var featureRotationIsArithmetic: Boolean = false
    var featureRotationFieldName: String = ""
    featureRenderer match {
      case h: HasRotation =>
        // The rotation type defaults to geographic; only the value "arithmetic", in any letter
        // case, switches to arithmetic angles.
        featureRotationIsArithmetic = h.rotationType.getOrElse("geographic").equalsIgnoreCase("arithmetic")
        // An Arcade Expression is used to describe the rotation field. We only support the simple case where it's the name of the field with rotation value wrapped in [].
        // If the wrapping [] are present we strip them to get the field name.
        // Otherwise we currently ignore everything in the expression.
        featureRotationFieldName = h.rotationExpression.getOrElse("").replace("[", "").replace("]", "")
      case _ => ()
    }
    // perform feature query
    val outFields: Option[String] = featureRenderer match {
      // Class-break and unique-value renderers choose symbols from attribute values, so every
      // field is fetched for them.
      case _: ClassBreaksRenderer => Option("*")
      case _: UniqueValueRenderer => Option("*")
      // Other renderers fetch only the rotation field, whose name may be empty when the renderer
      // has no rotation expression.
      case _ => Option(featureRotationFieldName)
    }
    // Projector.wgs84PointToScreen expects WGS84 coordinates, which is why the results are
    // requested in WGS84.
    val resultsSR = GeometryUtils.SR_WGS84 // query results will be returned in this SR, also this is the only SR in which screen to map conversion is supported
    val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, 0.0, 0.0, MapDialect.SNAP_POINTS_TO_HORIZON)
    // maxRecordCount caps how many features are drawn; exportMap computes it from the
    // configuration and the aggregation threshold.
    val results = queryForFeatures(config, request.datasetName, Some(0), layerDefsMap, request.userInfo, request.time, Some(normalizedWGS84Extent), Some(false), outFields, resultsSR, maxRecordCount = Some(maxRecordCount))
    // Rotates the whole canvas about its centre. For example, an 800×600 image rotates about (400,
    // 300). The transform stays in place for every draw that follows.
    if (request.rotationInRadians != 0.0) {
      // rotate about the center of the map
      val halfMapWidth = Math.round(0.5 * mapWidth).toInt
      val halfMapHeight = Math.round(0.5 * mapHeight).toInt
      graphics.translate(halfMapWidth, halfMapHeight)
      graphics2d.rotate(-request.rotationInRadians)
      graphics.translate(-halfMapWidth, -halfMapHeight)
    }
    // draw features in the order they are returned
    graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    results match {
      case Some(set: FeatureSet) =>
        // Features are drawn in the order they are returned, so a later feature paints over an
        // earlier one wherever they overlap.
        set.features foreach { feature =>
          // TODO: review and support other renderer types
          val rendererSymbol: Option[SimpleSymbol] = featureRenderer.getSymbol(feature)
          // normalize the symbol by the feature
          val symbol = rendererSymbol.map(_.normalizeByFeature(feature))
          val geometry = feature.geometry
          // Each feature has its own try block, so a failure is printed to standard output and
          // drawing carries on with the next feature.
          try {
            (symbol.orNull, geometry.orNull) match {
              // Marker symbols are drawn only for point and multipoint geometries; every point of
              // a multipoint gets its own copy of the marker.
              case (symbol: SimpleMarkerSymbol, _ @ (_: Point | _: MultiPoint)) =>
                // Worked example: a size of 9.6 rounds to 10, giving a radius of 5. A size of 7
                // gives a radius of 3, because 3.5 is truncated by toInt.
                val size = Math.round(symbol.size).toInt
                val radius = (0.5 * size).toInt
                val xOffset = Math.round(symbol.xoffset).toInt
                val yOffset = Math.round(symbol.yoffset).toInt
                val symbolArithmeticAngleRad = math.toRadians(symbol.angle)
                // Circles look the same at any angle, so their rotation step is skipped.
                val symbolCanRotate = !symbol.style.equalsIgnoreCase("esriSMSCircle")
                graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                val points = geometry match {
                  case Some(p: Point) => Iterator(p)
                  case Some(p: MultiPoint) => MultiPoint.unapplySeq(p).getOrElse(Nil).iterator
                  case _ => Iterator.empty
                }
                while (points.hasNext) {
                  val point = points.next()
                  // The symbol offsets are added in screen pixels after projection, so they do not
                  // change with the map scale.
                  val pixelPoint = projector.wgs84PointToScreen(point.getX, point.getY)
                  val x = pixelPoint.x + xOffset
                  val y = pixelPoint.y + yOffset
                  // determine the rotation angle of the symbol in arithmetic radians
                  var rotation = symbolArithmeticAngleRad
                  if (symbolCanRotate) {
                    // try to get feature specific rotation value
                    val featureRotationOption: Option[Double] = if (featureRotationFieldName.isEmpty || !feature.attributes.contains(featureRotationFieldName)) None else BdsUtils.toDoubleOption(feature.attributes(featureRotationFieldName))
                    if (featureRotationOption.isDefined) {
                      // use feature specific rotation
                      if (featureRotationIsArithmetic) rotation = math.toRadians(featureRotationOption.get + symbol.angle)
                      else rotation = math.toRadians(90 - featureRotationOption.get + symbol.angle)
                    }
                  }
                  // The transform is saved before each point and restored at the end of the loop.
                  // This stops the per-point translate and rotate from building up, while keeping
                  // the whole-map rotation that was applied earlier.
                  val transform = graphics2d.getTransform
                  graphics.translate(x, y)
                  if (symbolCanRotate && rotation != 0.0) {
                    graphics2d.rotate(-rotation)
                  }
                  // TODO: implement all marker styles. Image support?
                  symbol.style match {
                    // A cross is drawn with outline strokes only; it needs a positive outline
                    // width and a non-transparent outline colour to appear at all.
                    case "esriSMSCross" =>
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        // ignore fill
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawLine(0, -radius, 0, radius)
                        graphics.drawLine(-radius, 0, radius, 0)
                      }
                    case "esriSMSDiamond" =>
                      // The diamond is built around the translated origin, with its corners one
                      // radius above, to the right of, below and to the left of the point.
                      val diamond = new Polygon()
                      diamond.addPoint(0, -radius)
                      diamond.addPoint(radius, 0)
                      diamond.addPoint(0, radius)
                      diamond.addPoint(-radius, 0)
                      if (symbol.color4ub.getAlpha != 0) {
                        graphics.setColor(symbol.color4ub)
                        graphics.fillPolygon(diamond)
                      }
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawPolygon(diamond)
                      }
                    case "esriSMSSquare" =>
                      val square = new Polygon()
                      square.addPoint(-radius, -radius)
                      square.addPoint(radius, -radius)
                      square.addPoint(radius, radius)
                      square.addPoint(-radius, radius)
                      if (symbol.color4ub.getAlpha != 0) {
                        graphics.setColor(symbol.color4ub)
                        graphics.fillPolygon(square)
                      }
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawPolygon(square)
                      }
                    // Like the cross, the X is drawn with outline strokes only and ignores the
                    // fill colour.
                    case "esriSMSX" =>
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        // ignore fill
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawLine(-radius, -radius, radius, radius)
                        graphics.drawLine(radius, -radius, -radius, radius)
                      }
                    // The triangle's tip lies on +x, so with zero rotation it points right on the
                    // screen.
                    case "esriSMSTriangle" =>
                      val triangle = new Polygon()
                      triangle.addPoint(radius, 0)
                      triangle.addPoint(-radius, radius)
                      triangle.addPoint(-radius, -radius)
                      if (symbol.color4ub.getAlpha != 0) {
                        graphics.setColor(symbol.color4ub)
                        graphics.fillPolygon(triangle)
                      }
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawPolygon(triangle)
                      }

                    case "esriSMSPointer" =>
                      // arrow pointing along +x with a notch at its back
                      val pointer = new Polygon()
                      // For a radius of 6, the notch vertex sits at (−3, 0), halfway back toward
                      // the tail.
                      pointer.addPoint(radius, 0)
                      pointer.addPoint(-radius, radius)
                      pointer.addPoint(-Math.round(0.5 * radius).toInt, 0)
                      pointer.addPoint(-radius, -radius)
                      if (symbol.color4ub.getAlpha != 0) {
                        graphics.setColor(symbol.color4ub)
                        graphics.fillPolygon(pointer)
                      }
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawPolygon(pointer)
                      }
                    // Any style not listed here, including esriSMSCircle, is drawn as a circle.
                    // With an odd size such as 7, the radius is 3, so the oval spans −3 to 4.
                    case _ => // default to Circle
                      if (symbol.color4ub.getAlpha != 0) {
                        graphics.setColor(symbol.color4ub)
                        graphics.fillOval(-radius, -radius, size, size)
                      }
                      if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                        graphics.setColor(symbol.outlineColor4ub)
                        graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                        graphics.drawOval(-radius, -radius, size, size)
                      }
                  }
                  graphics2d.setTransform(transform)
                }
              // Lines are clipped and folded into a 360° range in WGS84, simplified, projected to
              // outSR and then split into one or more screen polylines, each of which is stroked
              // separately.
              case (symbol: SimpleLineSymbol, polyline: Polyline) =>
                val geometryNormalized = GeometryUtils.clipAndFoldInto360(polyline, resultsSR)
                val geometrySimplified = GeometryUtils.simplify(geometryNormalized, resultsSR, rebuildResult = true)
                val geometryProjected = GeometryUtils.project(geometrySimplified, outSR, resultsSR)
                val polylineProjected = geometryProjected.asInstanceOf[Polyline]
                val screenPolylines = projector.polylineToScreenPolylines(polylineProjected)
                val screenPolylineIter = screenPolylines.iterator
                // TODO: implement other line styles. Image support?
                while (screenPolylineIter.hasNext) {
                  val screenPolyline = screenPolylineIter.next()
                  // A zero width or a fully transparent colour skips the stroke entirely.
                  if (symbol.width > 0 && symbol.color4ub.getAlpha != 0) {
                    graphics2d.setStroke(new BasicStroke(symbol.width.toFloat))
                    graphics.setColor(symbol.color4ub)
                    graphics.drawPolyline(screenPolyline.xPoints, screenPolyline.yPoints, screenPolyline.nPoints)
                  }
                }
              // Polygons go through the same clip, simplify and project steps as lines, and each
              // resulting screen polygon is filled first and then outlined.
              case (symbol: SimpleFillSymbol, polygon: com.esri.core.geometry.Polygon) =>
                val geometryNormalized = GeometryUtils.clipAndFoldInto360(polygon, resultsSR)
                val geometrySimplified = GeometryUtils.simplify(geometryNormalized, resultsSR, rebuildResult = true)
                val geometryProjected = GeometryUtils.project(geometrySimplified, outSR, resultsSR)
                val polygonProjected = geometryProjected.asInstanceOf[com.esri.core.geometry.Polygon]
                val screenPolygons = projector.polygonToScreenPolygons(polygonProjected)
                val screenPolygonIter = screenPolygons.iterator
                // TODO: implement other fill styles. Image support?
                while (screenPolygonIter.hasNext) {
                  val screenPolygon = screenPolygonIter.next()
                  if (symbol.color4ub.getAlpha != 0) {
                    graphics.setColor(symbol.color4ub)
                    graphics.fillPolygon(screenPolygon)
                  }
                  if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                    graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                    graphics.setColor(symbol.outlineColor4ub)
                    graphics.drawPolygon(screenPolygon)
                  }
                }
              // The envelope's corners are each converted from WGS84 to the screen and joined into
              // a four-point polygon. The shape therefore follows the canvas transform rather than
              // being drawn as an axis-aligned rectangle.
              case (symbol: SimpleFillSymbol, envelope: com.esri.core.geometry.Envelope) =>
                // compute screen coordinates at the lower left and upper right of the envelope
                // add 4 corners to polygon for rotation
                val polygon = new Polygon()
                val pixelPointLL = projector.wgs84PointToScreen(envelope.getXMin, envelope.getYMin)
                polygon.addPoint(pixelPointLL.x, pixelPointLL.y)
                val pixelPointTL = projector.wgs84PointToScreen(envelope.getXMin, envelope.getYMax)
                polygon.addPoint(pixelPointTL.x, pixelPointTL.y)
                val pixelPointTR = projector.wgs84PointToScreen(envelope.getXMax, envelope.getYMax)
                polygon.addPoint(pixelPointTR.x, pixelPointTR.y)
                val pixelPointLR = projector.wgs84PointToScreen(envelope.getXMax, envelope.getYMin)
                polygon.addPoint(pixelPointLR.x, pixelPointLR.y)
                // TODO: implement other fill styles. Image support?
                if (symbol.color4ub.getAlpha != 0) {
                  graphics.setColor(symbol.color4ub)
                  graphics.fillPolygon(polygon)
                }
                if (symbol.outline.width > 0 && symbol.outlineColor4ub.getAlpha != 0) {
                  graphics2d.setStroke(new BasicStroke(symbol.outline.width.toFloat))
                  graphics.setColor(symbol.outlineColor4ub)
                  graphics.drawPolygon(polygon)
                }
              // This covers a missing symbol (null), a missing geometry, and a symbol type paired
              // with the wrong geometry, such as a marker on a polyline.
              case _ => println(s"Unsupported symbol and geometry type combination, skipped feature: ${feature.toJson}")
            }
          } catch {
            case e: Throwable => println(s"Error: ${e.getMessage}, skipped feature: ${feature.toJson}")
          }
        }
      // Any other kind of result leaves only the background on the image.
      case _ => // should not happen
    }
    image
  }
  // scalastyle:on method.length

  private def renderAggregatedView(config: Config,
                                   request: ExportMapRequest,
                                   mapPixelWidth: Int,
                                   mapPixelHeight: Int,
                                   extentWGS84: Envelope,
                                   extentOut: Envelope,
                                   outSR: SpatialReference,
                                   layerDefsMap: Map[String, String],
                                   layerDrawingInfo: LayerDrawingInfo
                                  ): (BufferedImage, AggregationLod) = {
    // renderAggregatedView chooses a level of detail for the extent and queries bins at that
    // level, weighted by a count or by an optional field statistic. It draws each bin, with values
    // scaled between the minimum and maximum, and returns the image together with the chosen
    // level.
    val aggregationRenderer: AggregationRenderer = layerDrawingInfo.getAggregationRenderer()
    val normalizeByBinArea: Boolean = aggregationRenderer.binRenderer.getNormalizeByBinArea
    val geoHashStyle: GeoHashStyle = aggregationRenderer.getGeoHashStyle()
    // The geohash style string selects which kind of level-of-detail grid is queried and drawn.
    val lodType: LodType = LodType.fromString(geoHashStyle.style)
    val layerId = 0
    val image = new BufferedImage(mapPixelWidth, mapPixelHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.getGraphics
    // The canvas is filled with the renderer's background colour, and red is then set as the
    // current colour before any bins are drawn.
    graphics.setColor(aggregationRenderer.getBackgroundColor())
    graphics.fillRect(0, 0, image.getWidth, image.getHeight)
    graphics.setColor(Color.RED)
    // compute level of detail
    val aggLod = AggregationLod.calcBestLod(lodType, request, config, mapPixelWidth, mapPixelHeight, extentWGS84, extentOut, outSR, aggregationRenderer)
    val lod = aggLod.lod
    // With no field statistic configured, the bins are weighted by the count field that the query
    // returns.
    val stat = aggregationRenderer.fieldStatistic.map(_.asOutStatistics())
    val outStatistics = stat.map(Array(_))
    // perform query
    val normalizedWGS84Extent = GeometryUtils.inflateWGS84(extentWGS84, aggLod.degreesWidthPerCell, aggLod.degreesHeightPerCell, MapDialect.SNAP_POINTS_TO_HORIZON)
    // Bins are requested in the image's spatial reference, at the chosen level and grid spatial
    // reference, capped at the configured maximum record count.
    val aggregation = queryForFeatures(config, request.datasetName, Some(layerId), layerDefsMap, request.userInfo, request.time, Some(normalizedWGS84Extent), Some(false), None, request.imageSR,
      lod = Some(lod.toString), lodType = Some(lodType), lodSR = aggLod.lodSR, returnFullLodGrid = aggregationRenderer.fullLodGrid, maxRecordCount = Some(config.maxRecordCount), outStatistics = outStatistics)
    if (request.rotationInRadians != 0.0) {
      // rotate about the center of the map
      val halfMapPixelWidth = Math.round(0.5 * mapPixelWidth).toInt
      val halfMapPixelHeight = Math.round(0.5 * mapPixelHeight).toInt
      val graphics2d = graphics.asInstanceOf[Graphics2D]
      graphics.translate(halfMapPixelWidth, halfMapPixelHeight)
      graphics2d.rotate(-request.rotationInRadians)
      graphics.translate(-halfMapPixelWidth, -halfMapPixelHeight)
    }
    // plot bins
    aggregation.foreach {
      case set: FeatureSet =>
        // An empty result draws no bins, so only the background remains.
        if (set.features.nonEmpty) {
          val weightFieldName = stat match {
            case Some(statValue) => statValue.outStatisticFieldName
            case _ => QueryDialect.COUNT_FIELD_NAME
          }
          // create bin features
          val features = set.features.map(BinFeature(_, aggLod, normalizeByBinArea, weightFieldName))
          // get feature value range
          val minValueData = features.minBy(_.normalizedWeight).normalizedWeight
          val maxValueData = features.maxBy(_.normalizedWeight).normalizedWeight
          val minValueCandidate = aggregationRenderer.binRenderer.minValue.getOrElse(minValueData)
          val maxValueCandidate = aggregationRenderer.binRenderer.maxValue.getOrElse(maxValueData)
          // make sure maxValue > minValue
          val minValue = math.min(minValueCandidate, maxValueCandidate)
          val maxValue = math.max(maxValueCandidate, minValueCandidate)
          // Every bin is drawn with the same value range, so bins from one request are scaled
          // consistently with each other.
          features.foreach(binFeature => aggLod.drawBin(graphics, binFeature, minValue, maxValue, aggregationRenderer))
        }
      case _ => None // should not happen
    }
    (image, aggLod)
  }

}
