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
    val StatisticTypeObj = StatisticType.fromString(statisticType)
    // The output name is the field and type joined by an underscore: speed with avg gives
    // "speed_avg".
    OutStatistics(StatisticTypeObj, fieldName, s"${fieldName}_$statisticType")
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
    val value = feature.attributes.get(field.toString)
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
          case (s1: SimpleMarkerSymbol, s2: SimpleMarkerSymbol) => other
          case (l1: SimpleLineSymbol, l2: SimpleLineSymbol) => other
          case (l1: SimpleFillSymbol, l2: SimpleFillSymbol) => other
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
