/*
 * Turns a quantization request, either JSON text or a spatial reference's precision settings, into
 * a shift-and-scale transform that maps coordinates onto a grid of cells, and applies it to
 * feature sets. createLocalQuantizationParameters parses the request, cellSizes and
 * createTransform2D derive the grid, and createQuantizedFeatureSet quantizes each geometry and
 * attaches a QuantizationTransform describing the grid. All parsing and export share one Jackson
 * mapper and export operator held by the object.
 */
package com.esri.bds.format

import java.util

import com.esri.arcgis.st.geometry.{Envelope, Geometry, SpatialReference}
import com.esri.bds.model.{Feature, FeatureSet, QuantizationTransform}
import com.esri.core.geometry.{OperatorExportToJson, QuantizationParameters, Transformation2D}
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}

object QuantizationHelper {
  private val mapper: ObjectMapper = new ObjectMapper
  private val factory = mapper.getFactory
  private val operatorExportToJson = OperatorExportToJson.local()
  /**
   * Number of cells an extent is split into when no tolerance is given: a 20000-unit side gives
   * cells of 20000 / 10000 = 2.0.
   */
  private val DefaultQuantizationCells = 10000

  /**
   * Returns None unless the JSON is a view request with a full extent; only xyTransform is filled,
   * built by createTransform2D.
   */
  def createQuantizationParameters(quantizationParamsOpt: Option[String], maxAllowableOffsetOpt: Option[String]): Option[QuantizationParameters] = {
    createLocalQuantizationParameters(quantizationParamsOpt, maxAllowableOffsetOpt) match {
      case Some(quantParameters) =>
        val quantizationParameters = new QuantizationParameters
        quantizationParameters.xyTransform = createTransform2D(quantParameters)
        Option(quantizationParameters)
      case None =>
        None
    }
  }

  /**
   * Shifts coordinates by the negated false origin and divides them by the first resolution value.
   * Only the exact string lowerLeft keeps y pointing up; None or any other value flips y for an
   * upper-left origin.
   */
  def createQuantizationParameters(sr: SpatialReference, originPosition: Option[String] = None): QuantizationParameters = {
    val precisionDescriptor = sr.getPrecisionDescriptor
    val tolerance = precisionDescriptor.getResolution(0)
    // Use x resolution also for y
    val xx = tolerance
    val yy = tolerance

    val quantizationParameters = new QuantizationParameters
    val transformation2D = new Transformation2D
    transformation2D.setShift(-precisionDescriptor.getFalseX, -precisionDescriptor.getFalseY)
    originPosition match {
      case Some("lowerLeft") =>
        transformation2D.scale(1 / xx, 1 / yy)
      case _ =>
        transformation2D.scale(1 / xx, -1 / yy)
    }
    quantizationParameters.xyTransform = transformation2D
    quantizationParameters
  }
  /**
    * Creates a quantized feature set.
    * @param featureSet A feature set.
    * @param quantizationParamsOpt An optional quantization parameter JSON string.
    * @param maxAllowableOffset An optional maximum allowable offset.
    * @return If quantization parameters can be created, then a quantized feature set;
    *         otherwise the original feature set.
    */
  def createQuantizedFeatureSet(featureSet: FeatureSet, quantizationParamsOpt: Option[String], maxAllowableOffset: Option[String]): FeatureSet = {
    createLocalQuantizationParameters(quantizationParamsOpt, maxAllowableOffset) match {
      case Some(quantizationParameters) =>
        createQuantizedFeatureSet(featureSet, quantizationParameters)
      case None =>
        featureSet
    }
  }

  /**
    * Creates quantization parameters based on a given spatial reference.
    * @param sr A spatial reference.
    * @param originPosition An optional origin position ("upperLeft" | "lowerLeft").
    *                       The default is "upperLeft".
    * @return Quantization parameters.
    */
  private[format] def createLocalQuantizationParameters(sr: SpatialReference, originPosition: Option[String] = None): LocalQuantizationParameters = {
    // The extent is a zero-size envelope at the false origin, so createTransform2D shifts by the
    // false origin, and a zero resolution makes cellSizes fall back to 1.0 per axis.
    val precisionDescriptor = sr.getPrecisionDescriptor
    val tolerance = precisionDescriptor.getResolution(0)
    val extent = Envelope(
      precisionDescriptor.getFalseX, precisionDescriptor.getFalseY,
      precisionDescriptor.getFalseX, precisionDescriptor.getFalseY)
    // This match is case-sensitive, unlike the comparisons in createTransform2D.
    originPosition match {
      case Some("lowerLeft") =>
        LocalQuantizationParameters("view", "lowerLeft", tolerance, extent)
      case _ =>
        LocalQuantizationParameters("view", "upperLeft", tolerance, extent)
    }
  }

  /**
    * Creates a quantized feature set.
    * @param featureSet A feature set.
    * @param quantizationParams Quantization parameters.
    * @return A feature set.
    */
  private[format] def createQuantizedFeatureSet(featureSet: FeatureSet, quantizationParams: LocalQuantizationParameters): FeatureSet = {
    val features = toQuantizedFeatures(featureSet, quantizationParams)
    // The reported translation is the corner that createTransform2D moves to the origin: (xmin,
    // ymin) for lowerLeft in any case, otherwise (xmin, ymax).
    val transform = quantizationParams.originPosition match {
      case origin if origin.equalsIgnoreCase("lowerLeft") => Array[Double](quantizationParams.extent.getXMin, quantizationParams.extent.getYMin)
      case _ => Array[Double](quantizationParams.extent.getXMin, quantizationParams.extent.getYMax)
    }
    // originPosition keeps the client's spelling, and the scale comes from cellSizes, so it equals
    // the divisors applied to the geometries.
    val quantizationTransform = QuantizationTransform(
      quantizationParams.originPosition,
      cellSizes(quantizationParams),
      transform)
    FeatureSet(features, featureSet.fields,
      featureSet.displayFieldName, featureSet.objectIdFieldName, featureSet.globalIdFieldName,
      featureSet.spatialReference, featureSet.geometryType,
      featureSet.fieldAliases, featureSet.exceededTransferLimit, Option(quantizationTransform))
  }

  /**
    * Creates local quantization parameters from a JSON string and an optional maximum allowable offset.
    * @param quantizationParamsOpt An optional JSON string representing extent and tolerance.
    *                             {"mode":"view","originPosition":"upperLeft","tolerance":152.67581939777247,
    *                             "extent":{"xmin":-18532504.437,"ymin":3137355.6669999957,
    *                                       "xmax":475390.3917000005,"ymax":9389951.4404},
    *                             "mode":"view"}
    * @param maxAllowableOffset An optional maximum allowable offset.
    * @return Local quantization parameters.
    */
  private[format] def createLocalQuantizationParameters(quantizationParamsOpt: Option[String], maxAllowableOffset: Option[String]): Option[LocalQuantizationParameters] = {
    quantizationParamsOpt match {
      case Some(quantizationParams) =>
        // Malformed JSON is not caught here; the Jackson parse exception reaches the caller.
        val parser = factory.createParser(quantizationParams)
        val quantParamsNode: JsonNode = mapper.readTree(parser)
        // A missing mode fails the exact, case-sensitive check for view below.
        val mode = if (quantParamsNode.has("mode")) quantParamsNode.get("mode").asText() else ""
        val extentNodeOpt: Option[JsonNode] = if (quantParamsNode.has("extent")) {
          val extentNode = quantParamsNode.get("extent")
          // An extent missing any of its four bounds is treated as absent, so the whole request
          // yields None.
          if (extentNode.has("xmin") && extentNode.has("ymin") && extentNode.has("xmax") && extentNode.has("ymax"))
            Option(extentNode)
          else None
        } else None

        if (mode == "view" && extentNodeOpt.isDefined) {
          // The value is kept verbatim; later checks ignore case, so anything other than lowerLeft
          // behaves as upperLeft.
          val originPosition = if (quantParamsNode.has("originPosition")) quantParamsNode.get("originPosition").asText()
          else "upperLeft"
          val extentNode = extentNodeOpt.get
          val xmin = extentNode.get("xmin").asDouble()
          val ymin = extentNode.get("ymin").asDouble()
          val xmax = extentNode.get("xmax").asDouble()
          val ymax = extentNode.get("ymax").asDouble()
          val extent = Envelope(xmin, ymin, xmax, ymax)
          val tolerance = getTolerance(quantParamsNode, extent, maxAllowableOffset)
          Option(LocalQuantizationParameters(
            mode, originPosition, tolerance, extent))
        } else None
      case None => None
    }
  }

  /**
   * The cell size on the x and y axes, which the transform divides by and the result reports as its scale.
   */
  private[format] def cellSizes(quantizationParameters: LocalQuantizationParameters): Array[Double] = {
    val extent = quantizationParameters.extent
    val tolerance = quantizationParameters.tolerance
    var xx = tolerance
    var yy = tolerance
    // A zero tolerance is replaced by a size per axis: an extent of 20000 by 5000 gives 2.0 by
    // 0.5, and a zero-length axis falls back to 1.0 so it is never divided by zero.
    if (tolerance == 0) {
      xx = if (extent.getWidth != 0) extent.getWidth / DefaultQuantizationCells else 1.0
      yy = if (extent.getHeight != 0) extent.getHeight / DefaultQuantizationCells else 1.0
    }
    Array(xx, yy)
  }

  private[format] def createTransform2D(quantizationParameters: LocalQuantizationParameters): Transformation2D = {
    val extent = quantizationParameters.extent
    val Array(xx, yy) = cellSizes(quantizationParameters)
    val transformation2D = new Transformation2D
    // A point maps to ((x - xmin) / xx, (y - ymin) / yy); with xmin 0, ymin 0 and cells of 2.0,
    // point (10, 90) becomes (5, 45).
    if (quantizationParameters.originPosition.equalsIgnoreCase("lowerLeft")) {
      transformation2D.setShift(-extent.getXMin, -extent.getYMin)
      transformation2D.scale(1 / xx, 1 / yy)
    } else {
      // Here y is measured down from ymax: with xmin 0, ymax 100 and cells of 2.0, point (10, 90)
      // maps to (5, 5).
      transformation2D.setShift(-extent.getXMin, -extent.getYMax)
      transformation2D.scale(1 / xx, -1 / yy)
    }
    transformation2D
  }

  private def toQuantizedFeatures(featureSet: FeatureSet, quantizationParameters: LocalQuantizationParameters): Array[Feature] = {
    // Create output features one by one
    val transformProperties = new util.HashMap[String, AnyRef]
    // The transform is built once and handed to the exporter for every feature through the
    // quantTransXY key.
    transformProperties.put("quantTransXY", createTransform2D(quantizationParameters))
    if (featureSet.features.nonEmpty) {
      featureSet.features.map { feature =>
        val quantizedGeom = createQuantizedGeometry(feature, transformProperties)
        // Attributes and centroid are reused as they are; the centroid is not quantized.
        Feature(feature.attributes, quantizedGeom, feature.centroid)
      }
    } else {
      Array.empty[Feature]
    }
  }

  private def createQuantizedGeometry(feature: Feature, transformProperties: util.HashMap[String, AnyRef]): Option[Geometry] = {
    feature.geometry match {
      case Some(geometry) if geometry != null =>
        val spatialReference: SpatialReference = null
        // Quantizes by exporting to JSON with the transform applied and parsing the result back;
        // no spatial reference is passed, and the feature set keeps its own.
        val result = operatorExportToJson.execute(spatialReference, geometry, transformProperties)
        Option(Geometry.fromJson(result))
      case _ => None
    }
  }

  private def getTolerance(quantParamsNode: JsonNode, extent: Envelope, maxAllowableOffset: Option[String]): Double = {
    if (quantParamsNode.has("tolerance") && quantParamsNode.get("tolerance").asDouble() != 0.0) {
      quantParamsNode.get("tolerance").asDouble()
    } else {

      maxAllowableOffset match {
        case Some(offset) => offset.toDouble
        case None => Math.max(extent.getWidth, extent.getHeight) / DefaultQuantizationCells
      }
    }
  }

}
