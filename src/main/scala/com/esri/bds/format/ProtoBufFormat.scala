/*
 * Serializes a query ResultSet into the bytes of a FeatureCollectionPBuffer that wraps one
 * QueryResult, choosing the payload by the result's runtime type. Full feature sets become a
 * FeatureResult whose geometries are quantized by the library export operator, count-only and
 * count-with-extent sets become a CountResult, and id-only sets become an ObjectIdsResult.
 * Quantization comes from the request strings when QuantizationHelper can build it, otherwise from
 * the output or input spatial reference. The same local parameters feed both the per-geometry
 * export and the Transform header, so clients can map the integer coordinates back.
 */
package com.esri.bds.format

import java.io.ByteArrayOutputStream

import com.esri.arcgis.bds.{EsriGeometryType, SafeCast}
import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer
import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer.{CountResult, FeatureResult, FieldType, ObjectIdsResult, QuantizeOriginPostion, QueryResult, Scale, Transform, Translate, Value, Feature => PbfFeature, Field => PbfField, Geometry => PbfGeometry, GeometryType => PbfGeometryType, SpatialReference => PbfSpatialReference}
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.bds.model.{Feature, FeatureSet, FeatureSetCountAndExtentOnly, FeatureSetCountOnly, FeatureSetObjectIdsOnly, Field, ResultSet}
import com.esri.core.geometry.{Geometry, OperatorExportToProtocolBuffer, QuantizationParameters}
import com.google.protobuf.{ByteString, MessageLite}

object ProtoBufFormat {
  /**
   * One export operator held by the object and reused by convert2PbfFeature for every geometry of
   * every call.
   */
  private val operatorExportToProtocolBuffer = OperatorExportToProtocolBuffer.local
  /**
   * Writes the message into an in-memory stream and copies the bytes into an immutable ByteString.
   */
  private val featuresToByteString = (message: MessageLite) => {
    val stream = new ByteArrayOutputStream
    message.writeTo(stream)
    stream.close()
    ByteString.copyFrom(stream.toByteArray)
  }
  /**
   * Same serialization as above but returns the raw array; every non-empty branch of format ends
   * here.
   */
  private val featuresToByteArray = (message: MessageLite) => {
    val stream = new ByteArrayOutputStream
    message.writeTo(stream)
    stream.close()
    stream.toByteArray
  }

  /**
   * Returns an empty array in two cases: a feature set with neither quantization parameters nor
   * any spatial reference, and a result type not matched below.
   */
  def format(results: ResultSet, quantizationParametersStringOpt: Option[String],  maxAllowableOffsetOpt: Option[String],
             inSR: SpatialReference, outSR: SpatialReference, returnM: Boolean, returnZ: Boolean ): Array[Byte] = {
    // Bit value 1 is set when Z is not requested and bit value 2 when M is not requested:
    // returnZ=false and returnM=false give 3, both true give 0. The flag goes unchanged to the
    // export operator.
    var exportFlag = 0
    if (!returnZ)
      exportFlag = 1
    if (!returnM)
      exportFlag |= 2

    results match {
      case featureSet: FeatureSet =>
        // When parameters come back, only their 2D transform is placed on a fresh
        // QuantizationParameters, and the same local parameters also drive the Transform written
        // into the header.
        val localQuantizationParametersOpt = QuantizationHelper.createLocalQuantizationParameters(quantizationParametersStringOpt, maxAllowableOffsetOpt)
        localQuantizationParametersOpt match {
          case Some(parameters: LocalQuantizationParameters) => // Feature quantization should be applied
            val quantizationParameters = new QuantizationParameters
            quantizationParameters.xyTransform = QuantizationHelper.createTransform2D(parameters)
            val featureResult = toProtoBufFeatureResult(featureSet, quantizationParameters, exportFlag, returnM, returnZ, parameters)
            featuresToByteArray(featureResult)

          case _ => //there is no quantization information in the request parameter.
            // outSR wins over inSR; with both null no feature is written and the caller gets the
            // same empty array as for an unknown result type.
            val sr = if (outSR != null) outSR else inSR
            if (sr != null) {
              val quantizationParameters = QuantizationHelper.createQuantizationParameters(sr)
              val localQuantizationParameters = QuantizationHelper.createLocalQuantizationParameters(sr)
              val featureResult = toProtoBufFeatureResult(featureSet, quantizationParameters, exportFlag, returnM, returnZ, localQuantizationParameters)
              featuresToByteArray(featureResult)
            }
            else
              Array.emptyByteArray
        }

      case featureSet: FeatureSetCountOnly =>
        val featureCountResult = toProtocolBufFeatureCount(featureSet.count)
        featuresToByteArray(featureCountResult)

      case featureSet: FeatureSetObjectIdsOnly =>
        val objectIdsResult = toProtocolBufObjectIds(featureSet.objectIdFieldName, featureSet.objectIds)
        featuresToByteArray(objectIdsResult)

      // Only the count is serialized; nothing of the extent reaches the message.
      case featureSet: FeatureSetCountAndExtentOnly =>
        val featureCountResult = toProtocolBufFeatureCount(featureSet.count)
        featuresToByteArray(featureCountResult)

      case _ => Array.emptyByteArray
    }
  }

  /**
   * Features are converted first, in input order, with the same fields array that is later added
   * to the header, so each attribute's position matches its field's position. The header then gets
   * the transform, M/Z flags, fields, geometry type, optional names and limit flag, and spatial
   * reference before wrapping in QueryResult.
   */
  private def toProtoBufFeatureResult(featureSet: FeatureSet, quantizationParameters: QuantizationParameters, exportFlags: Int,
                                      returnM: Boolean, returnZ: Boolean, localQuantizationParameters: LocalQuantizationParameters): MessageLite = {
    //Convert feature results to pbf.FeatureResult
    val featureResultBuilder = FeatureResult.newBuilder

    if (featureSet.features.nonEmpty) {
      featureSet.features.foreach { feature =>
        featureResultBuilder.addFeatures(convert2PbfFeature(feature, featureSet.fields, quantizationParameters, exportFlags))
      }
    }

    //Build and set Transform
    val lowerLeftOrigin = localQuantizationParameters.originPosition.equalsIgnoreCase("lowerLeft")
    val transformBuilder = Transform.newBuilder

    // Any originPosition other than lowerLeft, compared ignoring case, selects upperLeft.
    val originPosition = if (lowerLeftOrigin) QuantizeOriginPostion.lowerLeft else QuantizeOriginPostion.upperLeft
    transformBuilder.setQuantizeOriginPostion(originPosition)

    val scaleBuilder = Scale.newBuilder
    // Both axes use the tolerance, so the quantization grid is square, unless a zero tolerance
    // gives each axis its own cell size.
    val Array(xScale, yScale) = QuantizationHelper.cellSizes(localQuantizationParameters)
    scaleBuilder.setXScale(xScale)
    scaleBuilder.setYScale(yScale)

    transformBuilder.setScale(scaleBuilder)

    val translateBuilder = Translate.newBuilder
    // The translate is the extent corner matching the origin: for extent (100, 200)-(300, 400),
    // lowerLeft gives (100, 200) and upperLeft gives (100, 400).
    if (lowerLeftOrigin) {
      translateBuilder.setXTranslate(localQuantizationParameters.extent.getXMin).setYTranslate(localQuantizationParameters.extent.getYMin)
    } else {
      translateBuilder.setXTranslate(localQuantizationParameters.extent.getXMin).setYTranslate(localQuantizationParameters.extent.getYMax)
    }
    transformBuilder.setTranslate(translateBuilder)

    featureResultBuilder.setTransform(transformBuilder)

    // These flags echo the request, not whether the geometries actually carry M or Z.
    featureResultBuilder.setHasM(returnM)
    featureResultBuilder.setHasZ(returnZ)

    // Fields are appended in array order, matching the attribute order used in convert2PbfFeature.
    featureSet.fields.foreach { field =>
      featureResultBuilder.addFields(PbfField.newBuilder.setName(field.name).setAlias(field.alias).setFieldType(toPbfFieldType(field))).build()
    }

    // The type comes from the feature set as a whole, not from each feature; a missing type
    // becomes esriGeometryTypeNone.
    val esriGeometryTypeOpt = featureSet.geometryType map { _.esriGeometryType }
    featureResultBuilder.setGeometryType(esriToPbfGeometryType(esriGeometryTypeOpt))
    // Writes the same field by its number, so it repeats the value just set above.
    featureResultBuilder.setGeometryTypeValue(esriToPbfGeometryTypeValue(esriGeometryTypeOpt))

    // Optional values are written only when present, leaving the protobuf defaults otherwise.
    if (featureSet.exceededTransferLimit.nonEmpty)
      featureResultBuilder.setExceededTransferLimit(featureSet.exceededTransferLimit.get)

    if (featureSet.globalIdFieldName.nonEmpty)
      featureResultBuilder.setGlobalIdFieldName(featureSet.globalIdFieldName.get)

    if (featureSet.objectIdFieldName.nonEmpty)
      featureResultBuilder.setObjectIdFieldName(featureSet.objectIdFieldName.get)

    // A positive wkid is sent with its latest wkid; an id of 0 or below falls back to the WKT text
    // instead.
    if (featureSet.spatialReference != null) {
      val spatialReferenceBuilder = PbfSpatialReference.newBuilder
      if (featureSet.spatialReference.getID > 0) {
        spatialReferenceBuilder.setLastestWkid(featureSet.spatialReference.getLatestID).setWkid(featureSet.spatialReference.getID)
      } else {
        spatialReferenceBuilder.setWkt(featureSet.spatialReference.getText)
      }
      featureResultBuilder.setSpatialReference(spatialReferenceBuilder)
    }

    val queryResult = QueryResult.newBuilder.setFeatureResult(featureResultBuilder.build())
    FeatureCollectionPBuffer.newBuilder.setQueryResult(queryResult).build
  }

  /**
   * Wraps a bare count; used for both count-only and count-with-extent results.
   */
  private def toProtocolBufFeatureCount(featureCount: Long): MessageLite = {
    val featureCountBuilder  = CountResult.newBuilder
    featureCountBuilder.setCount(featureCount)

    val queryResult = QueryResult.newBuilder.setCountResult(featureCountBuilder.build)
    FeatureCollectionPBuffer.newBuilder.setQueryResult(queryResult).build
  }

  /**
   * Ids keep array order; an empty array yields a result holding only the field name.
   */
  private def toProtocolBufObjectIds(objectIdFieldName: String,  objectIds: Array[Long]) :MessageLite = {
    val objectIdsBuilder = ObjectIdsResult.newBuilder
    objectIdsBuilder.setObjectIdFieldName(objectIdFieldName)
    objectIds.foreach(objectIdsBuilder.addObjectIds)

    val queryResult = QueryResult.newBuilder.setIdsResult(objectIdsBuilder)
    FeatureCollectionPBuffer.newBuilder.setQueryResult(queryResult).build
  }

  /**
   * Builds one Value per field, in field order, so attribute i always belongs to field i. A
   * missing or null attribute, and a geometry field, leave an empty Value in place to keep
   * positions aligned. A field type not listed throws RuntimeException when a value is present,
   * which aborts the whole format call.
   */
  private def convert2PbfFeature(feature: Feature, fields: Array[Field],  quantizationParameters: QuantizationParameters, exportFlags: Int): PbfFeature = {
    val builder = PbfFeature.newBuilder
    val attributes = feature.attributes

    for (index <- fields.indices) {
      val field = fields(index)
      val valueBuilder = Value.newBuilder()
      // getOrElse with null treats a missing key and a stored null alike.
      if (attributes.getOrElse(field.name, null) != null) {
        field.`type` match {
          case "esriFieldTypeDouble" =>
            val value = SafeCast.asDouble(attributes, field.name, 0.0)
            valueBuilder.setDoubleValue(value)

          case "esriFieldTypeString" | "esriFieldTypeGlobalID" | "esriFieldTypeGUID" | "esriFieldTypeXML" =>
            val value = SafeCast.asString(attributes, field.name, null)
            // A null string leaves the Value empty rather than writing an empty string.
            if (value != null) valueBuilder.setStringValue(value)

          // Both integer kinds are widened to long and sent as sint64.
          case "esriFieldTypeInteger" =>
            val value = SafeCast.asLong(attributes, field.name, 0)
            valueBuilder.setSint64Value(value)

          case "esriFieldTypeSmallInteger" =>
            val value = SafeCast.asLong(attributes, field.name, 0)
            valueBuilder.setSint64Value(value)

          // A boxed Int id goes to uintValue, while other values go through asLong into
          // sint64Value: Int 42 gives uintValue 42, Long 42L gives sint64Value 42.
          case "esriFieldTypeOID" =>
            attributes.get(field.name) match {
              case Some(intValue: Int) =>
                valueBuilder.setUintValue(intValue)
              case _ =>
                val value = SafeCast.asLong(attributes, field.name, 0)
                valueBuilder.setSint64Value(value)
            }

          case "esriFieldTypeSingle" =>
            val value = SafeCast.asFloat(attributes, field.name, 0.0f)
            valueBuilder.setFloatValue(value)

          case "esriFieldTypeBoolean" =>
            val value = SafeCast.asBoolean(attributes, field.name, true)
            valueBuilder.setBoolValue(value)

          // Long values are sent as sint64; anything else is sent in its string form when SafeCast
          // yields one.
          case "esriFieldTypeDate" =>
            attributes.get(field.name) match {
              case Some(longValue: Long) =>
                valueBuilder.setSint64Value(longValue)
              case _ =>
                val value = SafeCast.asString(attributes, field.name, null)
                if (value != null) valueBuilder.setStringValue(value)
            }

          // Geometry travels in the feature's geometry field, so its attribute slot stays empty.
          case "esriFieldTypeGeometry" =>

          case _ =>
            throw new RuntimeException("Unknown field type!")
        }
      }
      // The index always equals the count added so far, so this insert acts as an append.
      builder.addAttributes(index, valueBuilder)
    }

    feature.geometry match {
      case Some(geometry: Geometry) =>
        val geomBuilder  = PbfGeometry.newBuilder
        //Set geometry type
        val pbfGeometryType = geometry.getType match {
          case GeometryType.Point => PbfGeometryType.esriGeometryTypePoint
          case GeometryType.MultiPoint => PbfGeometryType.esriGeometryTypeMultipoint
          case GeometryType.Polyline => PbfGeometryType.esriGeometryTypePolyline
          case GeometryType.Polygon => PbfGeometryType.esriGeometryTypePolygon
          case GeometryType.Envelope => PbfGeometryType.esriGeometryTypePolygon
          case GeometryType.Line => PbfGeometryType.esriGeometryTypePolyline
          case _ => PbfGeometryType.esriGeometryTypeNone
        }
        geomBuilder.setGeometryType(pbfGeometryType)
        // The written geometry is the operator's output, quantized with the given parameters and
        // carrying the Z/M bits built in format.
        val pbfGeometry = operatorExportToProtocolBuffer.execute(exportFlags, geometry, quantizationParameters, null)
        builder.setGeometry(pbfGeometry)

      // A feature without geometry gets no geometry field, but its attributes are still written.
      case _ =>
    }
    builder.build
  }

  /**
   * Unlisted type strings map to UNRECOGNIZED.
   */
  private def toPbfFieldType(field: Field):FieldType = {
    field.`type` match {
      case "esriFieldTypeBlob" => FieldType.esriFieldTypeBlob
      case "esriFieldTypeDate" => FieldType.esriFieldTypeDate
      case "esriFieldTypeDouble" => FieldType.esriFieldTypeDouble
      case "esriFieldTypeGeometry" => FieldType.esriFieldTypeGeometry
      case "esriFieldTypeGlobalID" => FieldType.esriFieldTypeGlobalID
      case "esriFieldTypeInteger" => FieldType.esriFieldTypeInteger
      case "esriFieldTypeGUID" => FieldType.esriFieldTypeGUID
      case "esriFieldTypeOID" => FieldType.esriFieldTypeOID
      case "esriFieldTypeRaster" => FieldType.esriFieldTypeRaster
      case "esriFieldTypeSingle" => FieldType.esriFieldTypeSingle
      case "esriFieldTypeSmallInteger" => FieldType.esriFieldTypeSmallInteger
      case "esriFieldTypeString" => FieldType.esriFieldTypeString
      case "esriFieldTypeXML" => FieldType.esriFieldTypeXML
      case _ => FieldType.UNRECOGNIZED
    }
  }

  /**
   * Maps library geometry types; unlike convert2PbfFeature, Envelope and Line fall to
   * esriGeometryTypeNone here.
   */
  private def stToPbfGeometryType(geometryTypeOpt: Option[GeometryType]):PbfGeometryType = {
    geometryTypeOpt match {
      case Some(GeometryType.Point) => PbfGeometryType.esriGeometryTypePoint
      case Some(GeometryType.Polyline) => PbfGeometryType.esriGeometryTypePolyline
      case Some(GeometryType.Polygon) => PbfGeometryType.esriGeometryTypePolygon
      case Some(GeometryType.MultiPoint) => PbfGeometryType.esriGeometryTypeMultipoint
      case _ => PbfGeometryType.esriGeometryTypeNone
    }
  }

  /**
   * Maps the feature set's declared type; only the four listed types are recognized, everything
   * else, including None, becomes esriGeometryTypeNone.
   */
  private def esriToPbfGeometryType(esriGeometryTypeOpt: Option[EsriGeometryType]):PbfGeometryType = {
    esriGeometryTypeOpt match {
      case Some(EsriGeometryType.esriGeometryPoint) => PbfGeometryType.esriGeometryTypePoint
      case Some(EsriGeometryType.esriGeometryPolyline) => PbfGeometryType.esriGeometryTypePolyline
      case Some(EsriGeometryType.esriGeometryPolygon) => PbfGeometryType.esriGeometryTypePolygon
      case Some(EsriGeometryType.esriGeometryMultipoint) => PbfGeometryType.esriGeometryTypeMultipoint
      case _ => PbfGeometryType.esriGeometryTypeNone
    }
  }

  /**
   * Numeric twin of stToPbfGeometryType, returning the enum number for the same cases.
   */
  private def stToPbfGeometryTypeValue(geometryTypeOpt: Option[GeometryType]):Int = {
    geometryTypeOpt match {
      case Some(GeometryType.Point) => PbfGeometryType.esriGeometryTypePoint.getNumber
      case Some(GeometryType.Polyline) => PbfGeometryType.esriGeometryTypePolyline.getNumber
      case Some(GeometryType.Polygon) => PbfGeometryType.esriGeometryTypePolygon.getNumber
      case Some(GeometryType.MultiPoint) => PbfGeometryType.esriGeometryTypeMultipoint.getNumber
      case _ => PbfGeometryType.esriGeometryTypeNone.getNumber
    }
  }

  /**
   * Numeric twin of esriToPbfGeometryType, so both setters in toProtoBufFeatureResult receive
   * matching values.
   */
  private def esriToPbfGeometryTypeValue(esriGeometryTypeOpt: Option[EsriGeometryType]): Int = {
    esriGeometryTypeOpt match {
      case Some(EsriGeometryType.esriGeometryPoint) => PbfGeometryType.esriGeometryTypePoint.getNumber
      case Some(EsriGeometryType.esriGeometryPolyline) => PbfGeometryType.esriGeometryTypePolyline.getNumber
      case Some(EsriGeometryType.esriGeometryPolygon) => PbfGeometryType.esriGeometryTypePolygon.getNumber
      case Some(EsriGeometryType.esriGeometryMultipoint) => PbfGeometryType.esriGeometryTypeMultipoint.getNumber
      case _ => PbfGeometryType.esriGeometryTypeNone.getNumber
    }
  }
}
