/*
 * Turns an optional result set into response bytes for a requested output format. A null or empty
 * format means JSON; otherwise the name is trimmed and lowercased. "pbf" goes to ProtoBufFormat,
 * filling missing M and Z flags with Dialect defaults, and returns its bytes directly. Every other
 * name yields a JSON string encoded as UTF-8, quantized first when the result is a FeatureSet and
 * quantization parameters could be built. Absent results give empty bytes for pbf and "{}"
 * otherwise.
 */
package com.esri.bds.format

import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.bds.dialect.Dialect
import com.esri.bds.model.{FeatureSet, ResultSet}

object Formatter {

  def format(resultsOpt: Option[ResultSet],
             format: String,
             quantizationParametersOpt: Option[String],
             maxAllowableOffsetOpt: Option[String],
             inSR: SpatialReference,
             outSR: SpatialReference,
             returnMOpt: Option[Boolean],
             returnZOpt: Option[Boolean]): Array[Byte] = {

    val formatToReturn = if (format == null || format.isEmpty) {
      // default to return format JSON
      "json"
    } else {
      // For example, " PBF " becomes "pbf"; names matching no case fall through to plain JSON.
      format.trim.toLowerCase()
    }
    val stringResults: String = formatToReturn match {
      case "pbf" =>
        // return protocol buffer as a byte array
        resultsOpt match {
          case Some(results: ResultSet) =>
            val byteBuffer = ProtoBufFormat.format(results, quantizationParametersOpt,
              maxAllowableOffsetOpt, inSR, outSR, returnMOpt.getOrElse(Dialect.DEFAULT_RETURN_M),
              returnZOpt.getOrElse(Dialect.DEFAULT_RETURN_Z))
            // Returning here skips the UTF-8 encoding at the end, since protobuf output is already
            // binary.
            return byteBuffer
          case _ => return Array.empty[Byte]
        }
      case _ =>
        resultsOpt match {
          case Some(resultSet: ResultSet) =>
            val quantizationParameters = QuantizationHelper.createLocalQuantizationParameters(quantizationParametersOpt, maxAllowableOffsetOpt)
            (quantizationParameters, resultSet) match {
              // Quantization applies only to a FeatureSet with parameters; other result sets, or
              // no parameters, are serialized unchanged.
              case (Some(parameters: LocalQuantizationParameters), featureSet: FeatureSet) =>
                val quantizedFeatureSet = QuantizationHelper.createQuantizedFeatureSet(featureSet, parameters)
                formatToJsonString(quantizedFeatureSet, formatToReturn)
              case _ => formatToJsonString(resultSet, formatToReturn)
            }
          case _ => "{}"
        }
    }
    stringResults.getBytes("utf-8")
  }

  /**
   * "geojson" and "stjson" pick their formatters; anything else, including "json", uses the
   * result's own toJson.
   */
  private def formatToJsonString(results: ResultSet, formatToReturn: String): String = {
    formatToReturn match {
      case "geojson" => GeoJsonFormat.format(results)
      case "stjson" => SpaceTimeFlatFormat.format(results)
      case _ => results.toJson
    }
  }
}
