package com.esri.bds.model

import java.awt.Color

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// The subset of fields for the statistical summary that are to be calculated.
//
// @param fieldName The field name as specified in the "name" property of the field object
//                  returned by the service when querying with returnGeometry=false.
//                  Examples: STA_LENGTH_1, POP_POPULATION
// @param statisticType One of simple statistical type keywords.
//
// @see [itemInfo.layerDefinition]
@JsonIgnoreProperties(ignoreUnknown = true)
case class FieldStatistic(fieldName: String, statisticType: String) extends Json4sLike {
  /**
   * The other statistic replaces this one entirely; nothing is merged.
   */
  def combine(other: FieldStatistic): FieldStatistic = other

  def asOutStatistics(): OutStatistics = {
    // The output name is the field and type joined by an underscore: speed with avg gives
    // "speed_avg".
    OutStatistics(StatisticType.fromString(statisticType), fieldName, s"${fieldName}_$statisticType")
  }
}

object FieldStatistic {
  def default = FieldStatistic("speed", "avg")
}

// The symbol used for rendering a feature on the map.
//
// @see [drawingInfo.renderer.symbol]

sealed trait SimpleSymbol extends Json4sLike {

  // A string value indicating the type of symbol.
  def `type`: String

  // A string value indicating the simple marker symbol's style.
  def style: String

  // An array of four numbers defining the color of the symbol.
  def color: Array[Int]

  // Replace the fields in the symbol if field in feature has same name.
  //
  // @param feature The feature to normalize against.
  // @return A new SimpleSymbol which fields and values are matched with the feature's attributes.
  def normalizeByFeature(feature: Feature): SimpleSymbol

  /**
   * Lazy, so the color array is parsed once, on first access, rather than at construction.
   */
  lazy val color4ub: Color = LayerDrawingInfo.parseColor4ub(color)
}

// The related features to aggregate to.
//
// @param layerName The layer name which has the aggregate field.
// @param layerFieldName The join reference field on the related layer.
// @param joinFieldName The join reference field on this layer.
//
// @see [drawingInfo.renderer]

@JsonIgnoreProperties(ignoreUnknown = true)
case class AggregationRendererRelatedFeatures(
                                               layerName: String,
                                               layerFieldName: String,
                                               joinFieldName: String
                                             ) extends Json4sLike

// An object that defines the symbol used to draw a set of features that fall within the class
// break's value.
//
// @param label A string value indicating the label for the class break. This string is displayed
//              in the legend.
// @param description A string value indicating the description for the class break.
// @param classMaxValue The field value that defines the upper bound of the class interval for
//                      numeric class breaks renderers.
// @param symbol The preferred symbol for rendering features that fall in between the minimum and
//               maximum values. If not specified, the Feature Service's default symbol is used.
//
// @see [drawingInfo.renderer]
@JsonIgnoreProperties(ignoreUnknown = true)
case class ClassBreakInfo(
                         label: Option[String] = Option(""),
                         description: Option[String] = Option(""),
                         classMaxValue: Double,
                         symbol: SimpleSymbol
                       ) extends Json4sLike {
  /**
   * An absent label reads as an empty string.
   */
  def getLabel = label.getOrElse("")

  /**
   * An absent description reads as an empty string.
   */
  def getDescription = description.getOrElse("")
}

/** [[Renderer]] sub class for classBreaks type.
  *
  * @param field The name of the field used by the renderer. Some renderers may use more than one
  *              field. In those cases, use the *FieldN* properties to specify the additional field
  *              names. For dot density renderers, use the fields property which accepts one or
  *              more fields.
  * @param minValue A number representing the minimum data value for the data used to create the
  *                 class breaks renderer.
  * @param classBreakInfos An array of objects containing the class breaks for the renderer, where
  *                        each object defines the symbol for a class break.
  * @param `type` A string value indicating the renderer type.<br>
  *               <ul>
  *               <li>Must be classBreaks to reference the Class Breaks renderer.</li>
  *               <li>This is required when used with a ClassBreakInfo objects in the
  *               classBreakInfos array.</li>
  *               <li>A value of predominance is used when used with a ClassBreaksRenderer</li>
  *               </ul>
  * @param classificationMethod A string value indicating the classification method that was used to
  *                             generate class breaks.
  *                             This parameter is only valid for the classBreaks renderer. Values:
  *                             esriClassifyDefinedInterval | esriClassifyEqualInterval |
  *                               esriClassifyGeometricalInterval | esriClassifyManual |
  *                               esriClassifyNaturalBreaks | esriClassifyQuantile |
  *                               esriClassifyStandardDeviation
  * @param defaultSymbol A symbol used when a value cannot be classified. This property is only
  *                      valid for the types uniqueValue and classBreaks.
  * @param rotationType A string value indicating the type of rotation to apply to markers.
  *                     <ul><li>arithmetic: This is the standard arithmetic rotation. 0 degrees is
  *                     at the 3 o'clock position and the rotation increases in the counter-clockwise
  *                     direction such that 90 degrees is pointing north.</li>
  *                     <li>geographic: Geographic rotation is based on compass directions. Zero (0)
  *                     degrees always points north.</li></ul>
  *                     This property is only valid for the types uniqueValue and classBreaks.
  * @param rotationExpression A string value containing an Arcade expression, which must evaluate
  *                           an angle of rotation in degrees. This property is only valid for the
  *                           types uniqueValue and classBreaks.
  * @param normalizationType Supported normalization types. This property is only valid for the
  *                          types classBreaks, uniqueValue and predominance. Values:
  *                          esriNormalizeByField | esriNormalizeByLog | esriNormalizeByPercentOfTotal
  * @param normalizationField The normalizationField is the attribute field name used to divide each
  *                           data value in order to normalize the data. This property is valid for
  *                           types classBreaks, uniqueValue and predominance.
  * @param normalizationTotal Indicates the total size value for all data values. This property is
  *                           valid only when the normalizationType field is set to
  *                           esriNormalizeByPercentOfTotal. This property is valid for types
  *                           classBreaks, uniqueValue, proportional, and predominance. This
  *                           property does not apply to dotDensity, dictionary, heatmap or
  *                           pieChart.
  * @param backgroundFillSymbol Polygon symbol used as an overlay to give the appearance of
  *                             increasing opacity. This only applies to polygon layers. This
  *                             property is valid for types classBreaks, uniqueValue,
  *                             proportional, and predominance. This property does not apply to
  *                             dotDensity, dictionary. heatmap and pieChart.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ClassBreaksRenderer(
                                field: String,
                                minValue: Double,
                                classBreakInfos: Seq[ClassBreakInfo],
                                `type`: String = "classBreaks",
                                classificationMethod: String = "esriClassifyManual",
                                defaultSymbol: Option[SimpleSymbol] = None,
                                rotationType: Option[String] = None,
                                rotationExpression: Option[String] = None,
                                normalizationType: Option[String] = None,
                                normalizationField: Option[String] = None,
                                normalizationTotal: Option[Double] = None,
                                backgroundFillSymbol: Option[SimpleSymbol] = None
                              ) extends Renderer with HasRotation {
  /**
   * The incoming renderer replaces this one, whatever its type.
   */
  override def combine(other: Renderer): Renderer = other

  override def getSymbol(feature: Feature): Option[SimpleSymbol] = {
    val value = feature.attributes.get(field)
    // A missing attribute (the get on None throws) or a value that does not parse as a number is
    // classified as 0.0, so it lands in the first class whenever minValue <= 0 <= that class's
    // classMaxValue.
    val valueAsDouble = try {
      value.get.toString.toDouble
    } catch {
      case _: Throwable => 0.0
    }

    // Lookup relies on ascending maxes, which is why sortedInfos is used rather than
    // classBreakInfos.
    findFirstInfo(valueAsDouble, sortedInfos) match {
      case Some(info) => Some(info.symbol)
      case None => defaultSymbol
    }
  }

  // Finds the class break whose interval contains the value.
  private def findFirstInfo(value: Double, infos: Seq[ClassBreakInfo]): Option[ClassBreakInfo] = {
    // The first two cases are shortcuts for the commonest matches. The sliding search repeats the
    // second case's test, so removing them would change only speed.
    infos match {
      case first +: _ if value <= first.classMaxValue && value >= minValue => Some(first)
      case first +: second +: _ if value > first.classMaxValue && value <= second.classMaxValue => Some(second)
      // An empty or single-element list never matches here. A value at or below minValue's bound,
      // or above the last max, also never matches.
      case _ => infos.sliding(2).find {
        // With duplicate maxes (10, 10), this test can never be true for the second of the pair,
        // so only the first one is ever picked.
        case previous +: current +: _ => value > previous.classMaxValue && value <= current.classMaxValue
        case _ => false
      } match {
        case Some(seq) => seq.tail.headOption
        case _ => None
      }
    }
  }

  /**
   * Sorted once per instance and stable, so the input order of classBreakInfos does not matter and
   * ties keep their original order.
   */
  private lazy val sortedInfos = classBreakInfos.sortBy(_.classMaxValue)
}

object ClassBreaksRenderer {
  /**
   * With no class breaks every lookup misses, so getSymbol returns defaultSymbol, which is None
   * here.
   */
  def default = ClassBreaksRenderer("", 0.0, Seq())
}

// An object that defines a symbol for a unique value. More than one field can be used to determine
// a match.
//
// @param label A string value indicating the label for the unique value. This string is displayed
//              in the legend.
// @param description A string value indicating the description for the unique value.
// @param value A string value representing one of the unique values used to draw the renderer.
// @param symbol The preferred symbol for the value to be drawn with. If not specified, the Feature
//               Service's default symbol is used.
//
// @see [drawingInfo.renderer]
@JsonIgnoreProperties(ignoreUnknown = true)
case class UniqueValueInfo(
                            label: Option[String] = Option(""),
                            description: Option[String] = Option(""),
                            value: String,
                            symbol: SimpleSymbol
                          ) extends Json4sLike {
  /**
   * An absent label reads as an empty string.
   */
  def getLabel = label.getOrElse("")

  /**
   * An absent description reads as an empty string.
   */
  def getDescription = description.getOrElse("")
}

/** Unique Value Renderer.
  *
  * @param field1 The name of the field used by the renderer. Some renderers may use more than one
  *               field. In those cases, use the *FieldN* properties to specify the additional field
  *               names. For dot density renderers, use the fields property which accepts one or
  *               more fields.
  * @param uniqueValueInfos An array of objects representing the unique values. Each object
  *                         contains a value, the symbol, a label and description.
  * @param `type` A string value indicating the renderer type.
  *               <ul>
  *               <li>Must be uniqueValue to reference the Unique Value renderer.</li>
  *               <li>This is required when used with a UniqueValueInfo objects in the uniqueValueInfos array. </li>
  *               <li>A value of heatmap is used when used with a HeatmapRenderer.</li>
  *               <li>A value of none is used when used with a NoneRenderer.</li>
  *               <li>A value of predominanceis used when used with a PredominanceRenderer.</li>
  *               <li>A value of dotDensity is used when used with a DotDensityRenderer.</li>
  *               <li>A value of dictionary is used when used with a DictionaryRenderer.</li>
  *               </ul>
  * @param fieldDelimiter The string used to delimit the fields in the field* properties. The
  *                       default value is a comma ','.This property is only valid for the types
  *                       uniqueValue and classBreaks.
  * @param defaultLabel The default label for the default symbol used to draw unspecified values.
  * @param field2 The name of the (optional) second field used by the renderer. This property is
  *               only valid for the type uniqueValue.
  * @param field3 The name of the (optional) third field used by the renderer. This property is only
  *               valid for the type uniqueValue.
  * @param field4 The name of the (optional) fourth field used by the renderer. This property is
  *               only valid for the type uniqueValue.
  * @param defaultSymbol A symbol used when a value cannot be classified. This property is only
  *                      valid for the types uniqueValue and classBreaks.
  * @param rotationType A string value indicating the type of rotation to apply to markers.
  *                     <ul><li>arithmetic: This is the standard arithmetic rotation. 0 degrees is
  *                       at the 3 o'clock position and the rotation increases in the
  *                       counter-clockwise direction such that 90 degrees is pointing north.</li>
  *                     <li>geographic: Geographic rotation is based on compass directions. Zero (0)
  *                       degrees always points north.</li></ul>
  *                     This property is only valid for the types uniqueValue and classBreaks.
  * @param rotationExpression A string value containing an Arcade expression, which must evaluate
  *                           an angle of rotation in degrees. This property is only valid for the
  *                           types uniqueValue and classBreaks.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class UniqueValueRenderer(
                                field1: String,
                                uniqueValueInfos: Seq[UniqueValueInfo],
                                `type`: String = "uniqueValue",
                                fieldDelimiter: Option[String] = Option(UniqueValueRenderer.DEFAULT_FIELD_DELIMITER),
                                defaultLabel: Option[String] = Option(""),
                                field2: Option[String] = None,
                                field3: Option[String] = None,
                                field4: Option[String] = None,
                                defaultSymbol: Option[SimpleSymbol] = None,
                                rotationType: Option[String] = None,
                                rotationExpression: Option[String] = None
                              ) extends Renderer with HasRotation {
  /**
   * The incoming renderer replaces this one, whatever its type.
   */
  override def combine(other: Renderer): Renderer = other

  override def getSymbol(feature: Feature): Option[SimpleSymbol] = {
    val values = fields.map(fieldName => {
      // A missing attribute or a null value (whose toString throws) becomes an empty string. Its
      // slot in the key stays empty but keeps its delimiters: with fields A and B, A missing and B
      // = 5.0, the key is ",5".
      try {
        valueToString(feature.attributes(fieldName))
      } catch {
        case _: Throwable => ""
      }
    })
    // Values are joined in field1..field4 order. For example, "CA" and 2.0 with the default
    // delimiter give "CA,2".
    val value = values.mkString(getFieldDelimiter)
    // Matching ignores case, and when values repeat the earliest entry in uniqueValueInfos wins.
    uniqueValueInfos.find(_.value.equalsIgnoreCase(value)) match {
      case Some(info) => Some(info.symbol)
      case _ => defaultSymbol
    }
  }

  // Whole-number floating point values are written without a fractional part.
  private def valueToString(value: Any): String = {
    if (value.isInstanceOf[Double]) {
      val doubleValue = value.asInstanceOf[Double]
      // Outside the Long range, round clamps and the comparison fails, so values such as 1.0E19
      // keep their plain Double text. NaN also stays "NaN".
      val longValue = math.round(doubleValue)
      if (longValue == doubleValue) longValue.toString else doubleValue.toString
    } else if (value.isInstanceOf[Float]) {
      val floatValue = value.asInstanceOf[Float]
      // math.round on a Float returns an Int, so this clamps at the Int range in the same way.
      val intValue = math.round(floatValue)
      if (intValue == floatValue) intValue.toString else floatValue.toString
    } else {
      value.toString
    }
  }

  /**
   * A null field1 is dropped by Option rather than looked up. Unset field2..field4 contribute
   * nothing, so no trailing delimiters are added.
   */
  private lazy val fields = Option(field1) ++ field2 ++ field3 ++ field4

  /**
   * None falls back to ",", the same as the constructor default.
   */
  def getFieldDelimiter = fieldDelimiter.getOrElse(UniqueValueRenderer.DEFAULT_FIELD_DELIMITER)
}

object UniqueValueRenderer {
  // default field delimiter is a ','
  val DEFAULT_FIELD_DELIMITER = ","

  /**
   * With no unique values every lookup misses, so getSymbol returns defaultSymbol, which is None
   * here.
   */
  def default = UniqueValueRenderer("", Seq())
}

// A renderer that symbolizes all features the same way.
//
// @param symbol The symbol to use for all features.
// @param label A string value indicating the label for the simple renderer. This string is
//              displayed in the legend.
// @param description A string value indicating the description for the simple renderer.
//
// @see [drawingInfo.renderer]
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleRenderer(
                           symbol: SimpleSymbol,
                           label: Option[String] = Option(""),
                           description: Option[String] = Option(""),
                           `type`: String = "simple",
                           rotationType: Option[String] = None,
                           rotationExpression: Option[String] = None
                         ) extends Renderer with HasRotation {
  /**
   * An absent label reads as an empty string.
   */
  def getLabel = label.getOrElse("")

  /**
   * An absent description reads as an empty string.
   */
  def getDescription = description.getOrElse("")

  /**
   * Another SimpleRenderer replaces this one only when both symbols are of the same kind (marker,
   * line or fill). Mixed kinds keep this renderer, and any other renderer type always wins.
   */
  def combine(otherRenderer: Renderer): Renderer = {
    otherRenderer match {
      case other: SimpleRenderer =>
        (symbol, other.symbol) match {
          case (_: SimpleMarkerSymbol, _: SimpleMarkerSymbol) => other
          case (_: SimpleLineSymbol, _: SimpleLineSymbol) => other
          case (_: SimpleFillSymbol, _: SimpleFillSymbol) => other
          case _ => this
        }
      case _ => otherRenderer
    }
  }

  /**
   * Yields None rather than Some(null) when symbol is null.
   */
  override def getSymbol(feature: Feature): Option[SimpleSymbol] = Option(symbol)
}

object SimpleRenderer {
  /**
   * Label and description default to empty strings and the type to "simple", with no rotation.
   */
  def default(simpleSymbol: SimpleSymbol) = SimpleRenderer(simpleSymbol)
}

/**
  * Renderers that support marker rotation.
  */
sealed trait HasRotation {
  /** Value indicating the type of rotation to apply to markers.
    *
    * Values: arithmetic | geographic
    */
  def rotationType: Option[String]

  /** Arcade expression that must evaluate to a number representing an angle of rotation in degrees.
    */
  def rotationExpression: Option[String]
}

import com.esri.arcgis.bds.SafeCast
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.bds.Config
import org.json4s._
import org.json4s.jackson.JsonMethods.parseOpt

/** A marker symbol drawn at each point (JSON type "esriSMS").
  *
  * @param style esriSMSCircle | esriSMSCross | esriSMSDiamond | esriSMSSquare | esriSMSX | esriSMSTriangle | esriSMSPointer
  * @param color RGBA, 0-255 each; null draws no fill
  * @param size marker size in pixels; required, which tells a marker's JSON from a fill's or a line's
  * @param angle counter-clockwise rotation in degrees
  * @param xoffset shift in pixels along x
  * @param yoffset shift in pixels along y
  * @param outline the marker's outline; the default draws none
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleMarkerSymbol(
                               `type`: String = "esriSMS",
                               style: String = "esriSMSCircle",
                               color: Array[Int] = null,
                               size: Double,
                               angle: Double = 0.0,
                               xoffset: Double = 0.0,
                               yoffset: Double = 0.0,
                               outline: SimpleLineSymbol = SimpleLineSymbol(width = 0.0)
                             ) extends SimpleSymbol {
  lazy val outlineColor4ub: Color = outline.color4ub

  /**
   * Attributes named style, size, angle, xoffset or yoffset replace those fields.
   */
  def normalizeByFeature(feature: Feature): SimpleSymbol = copy(
    style = LayerDrawingInfo.attributeString(feature, "style", style),
    size = SafeCast.asDouble(feature.attributes, "size", size),
    angle = SafeCast.asDouble(feature.attributes, "angle", angle),
    xoffset = SafeCast.asDouble(feature.attributes, "xoffset", xoffset),
    yoffset = SafeCast.asDouble(feature.attributes, "yoffset", yoffset))
}

object SimpleMarkerSymbol {
  /**
   * A blue 8 pixel circle with a white outline.
   */
  def default = SimpleMarkerSymbol(color = Array(0, 112, 255, 255), size = 8.0,
    outline = SimpleLineSymbol(color = Array(255, 255, 255, 255), width = 1.0))
}

/** A line symbol (JSON type "esriSLS"), also the outline of markers and fills.
  *
  * @param color RGBA, 0-255 each; null draws nothing
  * @param width line width in pixels; required, which tells a line's JSON from the others
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleLineSymbol(
                             `type`: String = "esriSLS",
                             style: String = "esriSLSSolid",
                             color: Array[Int] = null,
                             width: Double
                           ) extends SimpleSymbol {
  /**
   * Attributes named style or width replace those fields.
   */
  def normalizeByFeature(feature: Feature): SimpleSymbol = copy(
    style = LayerDrawingInfo.attributeString(feature, "style", style),
    width = SafeCast.asDouble(feature.attributes, "width", width))
}

/** A fill symbol for polygons and envelopes (JSON type "esriSFS").
  *
  * @param color RGBA, 0-255 each; null draws no fill
  * @param outline the fill's outline; required, which tells a fill's JSON from a line's
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class SimpleFillSymbol(
                             `type`: String = "esriSFS",
                             style: String = "esriSFSSolid",
                             color: Array[Int] = null,
                             outline: SimpleLineSymbol
                           ) extends SimpleSymbol {
  lazy val outlineColor4ub: Color = outline.color4ub

  /**
   * An attribute named style replaces that field.
   */
  def normalizeByFeature(feature: Feature): SimpleSymbol = copy(
    style = LayerDrawingInfo.attributeString(feature, "style", style))
}

/**
  * Draws features: picks each feature's symbol, and merges with a renderer sent on a request.
  */
trait Renderer extends Json4sLike {
  /**
   * The renderer that draws when this one comes from the layer and other from the request.
   */
  def combine(other: Renderer): Renderer

  def getSymbol(feature: Feature): Option[SimpleSymbol]
}

/** Colors, outlines and sizes of aggregated bins, interpolated between min and max by bin weight.
  *
  * @param minColor RGBA of the lightest bin
  * @param minSize oval size of the lightest bin, in percent of the bin
  * @param minValue weight drawn with the min values; lighter bins are clamped to it
  * @param normalizeByBinArea whether weights are scaled up by the bin's shrinking with latitude
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class AggregationBinRenderer(
                                   minColor: Option[Array[Int]] = None,
                                   maxColor: Option[Array[Int]] = None,
                                   minOutlineColor: Option[Array[Int]] = None,
                                   maxOutlineColor: Option[Array[Int]] = None,
                                   minOutlineWidth: Option[Double] = None,
                                   maxOutlineWidth: Option[Double] = None,
                                   minSize: Option[Float] = None,
                                   maxSize: Option[Float] = None,
                                   minValue: Option[Double] = None,
                                   maxValue: Option[Double] = None,
                                   normalizeByBinArea: Option[Boolean] = None
                                 ) extends Json4sLike {
  def getMinColor: Color = LayerDrawingInfo.parseColor4ub(minColor.getOrElse(Array(255, 255, 0, 128)))
  def getMaxColor: Color = LayerDrawingInfo.parseColor4ub(maxColor.getOrElse(Array(255, 0, 0, 192)))
  def getMinOutlineColor: Color = LayerDrawingInfo.parseColor4ub(minOutlineColor.getOrElse(Array(0, 0, 0, 64)))
  def getMaxOutlineColor: Color = LayerDrawingInfo.parseColor4ub(maxOutlineColor.getOrElse(Array(0, 0, 0, 64)))
  def getMinOutlineWidth: Double = minOutlineWidth.getOrElse(1.0)
  def getMaxOutlineWidth: Double = maxOutlineWidth.getOrElse(1.0)
  def getMinSizeAsPercentage: Float = minSize.getOrElse(25.0f)
  def getMaxSizeAsPercentage: Float = maxSize.getOrElse(100.0f)
  def getMinSizeAsRatio: Float = getMinSizeAsPercentage / 100.0f
  def getMaxSizeAsRatio: Float = getMaxSizeAsPercentage / 100.0f
  def getNormalizeByBinArea: Boolean = normalizeByBinArea.getOrElse(false)
}

/** The kind of bins to aggregate into.
  *
  * @param style a LodType name: geohash, square, flatHexagon, pointyHexagon, flatTriangle or pointyTriangle
  * @param sr wkid of the spatial reference the bins are laid out in; the image's when absent
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class GeoHashStyle(style: String = LodType.geohash.name, sr: Option[Int] = None) extends Json4sLike {
  def calcRequestedLodSR(imageSR: SpatialReference): SpatialReference = sr.map(SpatialReference(_)).getOrElse(imageSR)
}

/** Labels drawn on bins.
  *
  * @param font font family name
  * @param size font size in points, shrunk to fit the bin
  * @param style PLAIN | BOLD | ITALIC | BOLD ITALIC
  * @param color RGBA
  * @param format java.text.DecimalFormat pattern of the weight
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Labels(font: String = "SansSerif",
                  size: Option[Int] = None,
                  style: Option[String] = None,
                  color: Option[Array[Int]] = None,
                  format: Option[String] = None) extends Json4sLike {
  def getSize: Int = size.getOrElse(12)
  def getStyle: String = style.getOrElse("PLAIN")
  def getColor: Color = LayerDrawingInfo.parseColor4ub(color.getOrElse(Array(0, 0, 0, 255)))
  def getFormat: String = format.getOrElse("#,##0.##")
}

/** Draws features aggregated into bins of a level of detail chosen for the map's scale.
  *
  * @param style Grid draws bin shapes, Oval draws ovals sized by weight
  * @param binRenderer colors and sizes of the bins
  * @param geoHashStyle the kind of bins; geohash when absent
  * @param labels bin labels; none when absent
  * @param minBinSizeInPixels the smallest bin size the level of detail may give
  * @param lodOffset levels added to the chosen level of detail
  * @param featureThreshold plain features are drawn when there are no more than this; 0 always aggregates
  * @param fullLodGrid draw the outlines of all bins of the level, labelled with their encoding
  * @param fieldStatistic the statistic weighting bins instead of their count
  * @param backgroundColor RGBA of the image background; transparent when absent
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class AggregationRenderer(
                                `type`: String = "aggregation",
                                style: String = "Grid",
                                binRenderer: AggregationBinRenderer = AggregationBinRenderer(),
                                geoHashStyle: Option[GeoHashStyle] = None,
                                labels: Option[Labels] = None,
                                minBinSizeInPixels: Option[Int] = Some(AggregationRenderer.DEFAULT_MIN_BIN_SIZE_IN_PIXELS),
                                lodOffset: Option[Int] = Some(0),
                                featureThreshold: Option[Int] = None,
                                fullLodGrid: Option[Boolean] = None,
                                fieldStatistic: Option[FieldStatistic] = None,
                                backgroundColor: Option[Array[Int]] = None
                              ) extends Renderer {
  /**
   * The incoming renderer replaces this one, whatever its type.
   */
  override def combine(other: Renderer): Renderer = other

  /**
   * Bins are drawn from the renderer's own colors; plain features under the threshold take the default symbol of
   * their geometry type.
   */
  override def getSymbol(feature: Feature): Option[SimpleSymbol] =
    feature.geometry.flatMap(geometry => LayerDrawingInfo.defaultRenderer(geometry.getType).getSymbol(feature))

  def getFullLodGrid: Boolean = fullLodGrid.getOrElse(false)

  def getGeoHashStyle(): GeoHashStyle = geoHashStyle.getOrElse(GeoHashStyle())

  def getBackgroundColor(): Color = LayerDrawingInfo.parseColor4ub(backgroundColor.getOrElse(Array(0, 0, 0, 0)))
}

object AggregationRenderer {
  val DEFAULT_MIN_BIN_SIZE_IN_PIXELS = 25

  def default = AggregationRenderer()
}

/**
  * How a layer is drawn.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerDrawingInfo(renderer: Renderer) extends Json4sLike {
  /**
   * The renderer when it aggregates, otherwise the default aggregation renderer, so never null.
   */
  def getAggregationRenderer(): AggregationRenderer = renderer match {
    case aggregationRenderer: AggregationRenderer => aggregationRenderer
    case _ => AggregationRenderer.default
  }

  /**
   * The renderer, or the default marker when there is none; an aggregation renderer draws plain features with the
   * default symbol of their geometry type.
   */
  def getFeatureRenderer(): Renderer = Option(renderer).getOrElse(SimpleRenderer.default(SimpleMarkerSymbol.default))
}

object LayerDrawingInfo {

  /**
   * RGBA values 0-255, clamped; a missing alpha is opaque and a null color is transparent.
   */
  def parseColor4ub(color: Array[Int]): Color = {
    if (color == null) new Color(0, 0, 0, 0)
    else {
      def channel(index: Int, default: Int) = if (color.length > index) math.max(0, math.min(255, color(index))) else default
      new Color(channel(0, 0), channel(1, 0), channel(2, 0), channel(3, 255))
    }
  }

  /**
   * The layer's drawing info (a default simple renderer for its geometry type when it has none),
   * with its renderer combined with the renderer of the first dynamic layer whose drawingInfo
   * parses. dynamicLayers is the request's JSON: an array of layers or one layer, each with a
   * "drawingInfo"; JSON that does not parse leaves the layer's drawing info as it is.
   */
  def combineDrawingInfo(config: Config, dynamicLayers: Option[String]): LayerDrawingInfo = {
    implicit val formats: Formats = com.esri.bds.model.formats
    val layerDrawingInfo = config.drawingInfo.getOrElse(LayerDrawingInfo(defaultRenderer(config.geometryType)))
    val layers = dynamicLayers.flatMap(parseOpt(_)) match {
      case Some(JArray(values)) => values
      case Some(value: JObject) => List(value)
      case _ => Nil
    }
    layers.view.flatMap(layer => (layer \ "drawingInfo").extractOpt[LayerDrawingInfo]).headOption match {
      case Some(requested) => LayerDrawingInfo(layerDrawingInfo.renderer.combine(requested.renderer))
      case None => layerDrawingInfo
    }
  }

  private[model] def defaultRenderer(geometryType: GeometryType): Renderer = SimpleRenderer.default(geometryType match {
    case GeometryType.Polyline => SimpleLineSymbol(color = Array(0, 112, 255, 255), width = 2.0)
    case GeometryType.Polygon | GeometryType.Envelope =>
      SimpleFillSymbol(color = Array(0, 112, 255, 128), outline = SimpleLineSymbol(color = Array(0, 112, 255, 255), width = 1.0))
    case _ => SimpleMarkerSymbol.default
  })

  private[model] def attributeString(feature: Feature, name: String, value: String): String = feature.attributes.get(name) match {
    case Some(text: String) => text
    case _ => value
  }
}
