/*
 * Converts this package's model types to and from JSON with json4s. The shared `formats` value
 * registers every custom serializer defined here, plus the geometry and spatial-reference
 * serializers, and the implicit wrapper classes use it by default. When an Option, Seq, Array or
 * List of model values calls `toJson`, the whole container is written with those formats. Each
 * polymorphic serializer picks a concrete subtype on read, either from a tag field or by trying
 * candidate types in a fixed order. On write, it decomposes that subtype with a locally built
 * formats set.
 */
package com.esri.bds

import com.esri.arcgis.st.geometry.{MapGeometry => JMapGeometry}
import com.esri.arcgis.st.geometry._
import org.json4s._
import org.json4s.jackson.Serialization

/**
 * JSON helper methods.
 */
package object model {

  // json4s formats
  val formats: Formats = DefaultFormats +
    Geometry.jsonSerializer +
    SpatialReference.jsonSerializer +
    JMapGeometry.jsonSerializer +
    GeometryType.jsonSerializer +
    new LayerInfoSerializer +
    new RequestLodTypeSerializer +
    new RendererSerializer +
    new SimpleSymbolSerializer +
    new ServiceInfoSerializer +
    new SpatialRelSerializer +
    new TableSerializer +
    new ResultSetSerializer +
    new StatisticTypeSerializer +
    new FieldTypeSerializer +
    new LodTypeSerializer +
    new ResourceSerializer +
    new FeatureWithMapGeometrySerializer

  /**
   * An implicit conversion that gives `Option[T]` a `toJson` method when T is a JacksonLike model.
   * The whole option is written with the given formats, so an implicit Formats in the caller's
   * scope takes precedence over the package default.
   */
  implicit class JacksonOption[+T <: JacksonLike](opt: Option[T])(implicit val formats: Formats = model.formats) extends JacksonLike {
    override def toJson: String = Serialization.write(opt)(formats)
  }

  /**
   * The same as JacksonOption, but for an optional array of JacksonLike values; the array goes to
   * Serialization.write inside the option.
   */
  implicit class JacksonOptionArray[+T <: JacksonLike](opt: Option[Array[T]])(implicit val formats: Formats = model.formats) extends JacksonLike {
    override def toJson: String = Serialization.write(opt)(formats)
  }

  /**
   * Lets a Seq of JacksonLike values be written as one JSON array through the chosen formats. T is
   * covariant, so a Seq of a subtype also converts.
   */
  implicit class JacksonSeq[+T <: JacksonLike](seq: Seq[T])(implicit val formats: Formats = model.formats) extends JacksonLike {
    override def toJson: String = Serialization.write(seq)(formats)
  }

  implicit class JacksonArray[+T <: JacksonLike](array: Array[T])(implicit val formats: Formats = model.formats) extends JacksonLike {
    override def toJson: String = Serialization.write(array)(formats)
  }

  implicit class JacksonList[+T <: JacksonLike](list: List[T])(implicit val formats: Formats = model.formats) extends JacksonLike {
    override def toJson: String = Serialization.write(list)(formats)
  }

  /**
   * The Json4sLike counterpart of JacksonOption: it writes the option with the implicit formats,
   * or with `model.formats` when none is in scope.
   */
  implicit class Json4sOption[+T <: Json4sLike](opt: Option[T])(implicit val formats: Formats = model.formats) extends Json4sLike {
    override def toJson: String = Serialization.write(opt)(formats)
  }

  implicit class Json4sOptionArray[+T <: Json4sLike](opt: Option[Array[T]])(implicit val formats: Formats = model.formats) extends Json4sLike {
    override def toJson: String = Serialization.write(opt)(formats)
  }

  /**
   * Writes a whole Seq of Json4sLike values in one Serialization.write call, so the elements share
   * one formats instance.
   */
  implicit class Json4sSeq[+T <: Json4sLike](seq: Seq[T])(implicit val formats: Formats = model.formats) extends Json4sLike {
    override def toJson: String = Serialization.write(seq)(formats)
  }

  implicit class Json4sArray[+T <: Json4sLike](array: Array[T])(implicit val formats: Formats = model.formats) extends Json4sLike {
    override def toJson: String = Serialization.write(array)(formats)
  }

  implicit class Json4sList[+T <: Json4sLike](list: List[T])(implicit val formats: Formats = model.formats) extends Json4sLike {
    override def toJson: String = Serialization.write(list)(formats)
  }

  /**
   * A generic serializer for Java enums that uses the constant's declared name on both sides. The
   * implicit Manifest supplies the runtime enum class that Enum.valueOf needs.
   */
  class EnumSerializer[E <: Enum[E]](implicit ct: Manifest[E]) extends CustomSerializer[E](format ⇒ (
    {
      // Enum.valueOf matches names case-sensitively and throws IllegalArgumentException for an
      // unknown name, so a string that is not an exact constant name fails the read.
      case JString(name) ⇒ Enum.valueOf(ct.runtimeClass.asInstanceOf[Class[E]], name)
    },
    {
      /**
       * Writes `name()`, the exact declared constant name, so a value written here reads back
       * through the case above.
       */
      case enum: E ⇒ JString(enum.name())
    }
  ))

  /**
   * Reads a Renderer by its "type" tag and writes each known renderer subtype by reflection.
   */
  class RendererSerializer extends CustomSerializer[Renderer](implicit format => (
    {
      // The tag is lowercased before matching, so "classBreaks", "ClassBreaks" and "CLASSBREAKS"
      // all reach the "classbreaks" branch.
      case jsonObj: JObject =>
        (jsonObj \ "type").extractOpt[String].map(_.toLowerCase) match {
          // If the object carries a known tag but its other fields do not extract, the subtype's
          // default renderer is returned instead of an error.
          case Some("aggregation") => jsonObj.extractOpt[AggregationRenderer]
            .getOrElse(AggregationRenderer.default)
          case Some("simple") => jsonObj.extractOpt[SimpleRenderer]
            .getOrElse(SimpleRenderer.default(SimpleMarkerSymbol.default))
          case Some("classbreaks") => jsonObj.extractOpt[ClassBreaksRenderer]
            .getOrElse(ClassBreaksRenderer.default)
          case Some("uniquevalue") => jsonObj.extractOpt[UniqueValueRenderer]
            .getOrElse(UniqueValueRenderer.default)
          // Reached when "type" is missing, is not a string, or names no known renderer. The
          // exception message holds the offending JSON, written again with Serialization.
          case _ => throw new Exception("Failed to parse Renderer from json: \n" + Serialization.write(jsonObj))
        }
    },
    {
      // The write side decomposes with plain DefaultFormats, so nested values are handled by
      // json4s reflection rather than by the serializers registered in this package.
      case aggregationRenderer: AggregationRenderer =>
        Extraction.decompose(aggregationRenderer)(DefaultFormats)
      case simpleRenderer: SimpleRenderer =>
        Extraction.decompose(simpleRenderer)(DefaultFormats)
      case classBreaksRenderer: ClassBreaksRenderer =>
        Extraction.decompose(classBreaksRenderer)(DefaultFormats)
      case uniqueValueRenderer: UniqueValueRenderer =>
        Extraction.decompose(uniqueValueRenderer)(DefaultFormats)
    }
  ))

  /**
   * Reads a SimpleSymbol by trying the concrete symbol types in order, and writes each one by
   * reflection.
   */
  class SimpleSymbolSerializer extends CustomSerializer[SimpleSymbol](implicit format => (
    {
      case jsonObj: JObject =>
        // No tag is consulted here: the first type whose fields extract wins, in the order marker,
        // fill, line. Any JSON that fits more than one shape therefore becomes a
        // SimpleMarkerSymbol, and reordering these calls changes the result.
        jsonObj.extractOpt[SimpleMarkerSymbol]
          .getOrElse(jsonObj.extractOpt[SimpleFillSymbol]
            .getOrElse(jsonObj.extractOpt[SimpleLineSymbol]
              .getOrElse(throw new Exception("Failed to parse SimpleSymbol from json: \n" + Serialization.write(jsonObj)))))
    },
    {
      case simpleMarkerSymbol: SimpleMarkerSymbol =>
        Extraction.decompose(simpleMarkerSymbol)(DefaultFormats)
      case simpleFillSymbol: SimpleFillSymbol =>
        Extraction.decompose(simpleFillSymbol)(DefaultFormats)
      case simpleLineSymbol: SimpleLineSymbol =>
        Extraction.decompose(simpleLineSymbol)(DefaultFormats)
    }
  ))

  /**
   * Maps SpatialRel to and from a bare JSON string. Writing uses `toString`, so a value reads back
   * only if `fromString` accepts that text.
   */
  class SpatialRelSerializer extends CustomSerializer[SpatialRel](format => (
    {
      case JString(spatialRel) => SpatialRel.fromString(spatialRel)
    },
    {
      case spatialRel: SpatialRel => JString(spatialRel.toString)
    }
  ))

  /**
   * Converts RequestLodType the same way as SpatialRel, through `fromString` and `toString` on a
   * JSON string.
   */
  class RequestLodTypeSerializer extends CustomSerializer[RequestLodType](format => (
    {
      case JString(lodType) => RequestLodType.fromString(lodType)
    },
    {
      case requestLodType: RequestLodType => JString(requestLodType.toString)
    }
  ))

  /**
   * Reads a Resource by trying its subtypes in turn and writes each one with a formats set chosen
   * for that subtype.
   */
  class ResourceSerializer extends CustomSerializer[Resource](format => (
    {
      case jsonObj: JObject =>
        // Built for every read so that nested renderers, layer infos, tables, field types and
        // geometries are parsed by their custom serializers during extraction.
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        // The order is service, layer details, table details, then legend. Only the last step uses
        // `extract`, so JSON that fits none of the four shapes throws a mapping exception from the
        // legend attempt.
        jsonObj.extractOpt[ServiceResource].getOrElse(
          jsonObj.extractOpt[LayerDetailsResource].getOrElse(
            jsonObj.extractOpt[TableDetailsResource].getOrElse(
              jsonObj.extract[LegendResource])))
    },
    {
      // A ServiceResource is written with the same serializer set used for reading.
      case serviceResource: ServiceResource =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(serviceResource)
      case layerDetailsResource: LayerDetailsResource =>
        // This set includes LayerInfoSerializer but not TableSerializer; the set for
        // TableDetailsResource below is the reverse.
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(layerDetailsResource)
      case tableDetailsResource: TableDetailsResource =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(tableDetailsResource)
      // A LegendResource is decomposed with DefaultFormats alone.
      case legendResource: LegendResource =>
        Extraction.decompose(legendResource)(DefaultFormats)
    }
  ))

  /**
   * Reads a ServiceInfo by checking `adminServiceInfo.type`. Each service info is stored as a
   * required part and an optional part, and both parts are extracted from the same JSON object.
   */
  class ServiceInfoSerializer extends CustomSerializer[ServiceInfo](format => (
    {
      case jsonObj: JObject =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        (jsonObj \ "adminServiceInfo" \ "type").extractOpt[String] match {
          // A "FeatureServer" tag uses `extract` for both parts, so a missing required field
          // throws instead of falling back.
          case Some("FeatureServer") =>
            val required = jsonObj.extract[FeatureServiceInfoRequired]
            val optional = jsonObj.extract[FeatureServiceInfoOptional]
            FeatureServiceInfo(required, optional)
          // A "MapServer" tag likewise extracts both map parts strictly.
          case Some("MapServer") =>
            val required = jsonObj.extract[MapServiceInfoRequired]
            val optional = jsonObj.extract[MapServiceInfoOptional]
            MapServiceInfo(required, optional)
          case _ =>
            // no known service type: try a map service first, else a feature service
            val required = jsonObj.extractOpt[MapServiceInfoRequired]
            val optional = jsonObj.extractOpt[MapServiceInfoOptional]
            // Both map parts must extract for the map branch to win. If for example the optional
            // part fails, the code moves to the feature branch.
            if (required.isDefined && optional.isDefined) {
              MapServiceInfo(required.get, optional.get)
            } else {
              // The feature fallback uses `extract`, so JSON that fits neither shape throws from
              // here.
              val fsRequired = jsonObj.extract[FeatureServiceInfoRequired]
              val fsOptional = jsonObj.extract[FeatureServiceInfoOptional]
              FeatureServiceInfo(fsRequired, fsOptional)
            }
        }
    },
    {
      // The write side mirrors the split: each part is decomposed separately and the two JSON
      // objects are merged back into one.
      case mapServiceInfo: MapServiceInfo =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        // json4s `merge` combines the fields of the two objects, so the output looks like one flat
        // object, as it would have been read.
        Extraction.decompose(mapServiceInfo.required).merge(
          Extraction.decompose(mapServiceInfo.optional))
      case featureServiceInfo: FeatureServiceInfo =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LayerInfoSerializer +
          new TableSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(featureServiceInfo.required).merge(
          Extraction.decompose(featureServiceInfo.optional))
    }
  ))

  /**
   * Reads a LayerInfo, using `datasource.provider` to choose between detailed layers split into
   * three parts and plain layer infos.
   */
  class LayerInfoSerializer extends CustomSerializer[LayerInfo](format => (
    {
      case jsonObj: JObject =>
        // SimpleSymbolSerializer is registered here for reading, but the write-side formats sets
        // below do not include it.
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new SimpleSymbolSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        (jsonObj \ "datasource" \ "provider").extractOpt[String] match {
          // A "FeatureServerBDS" provider extracts the required, optional and capabilities parts
          // strictly; any missing part throws.
          case Some("FeatureServerBDS") =>
            val required = jsonObj.extract[FeatureLayerDetailsRequired]
            val optional = jsonObj.extract[FeatureLayerDetailsOptional]
            val capabilities = jsonObj.extract[FeatureLayerDetailsCapabilities]
            FeatureLayerDetails(required, optional, capabilities)
          // A "MapServerBDS" provider extracts the three map layer parts the same way.
          case Some("MapServerBDS") =>
            val required = jsonObj.extract[MapLayerDetailsRequired]
            val optional = jsonObj.extract[MapLayerDetailsOptional]
            val capabilities = jsonObj.extract[MapLayerDetailsCapabilities]
            MapLayerDetails(required, optional, capabilities)
          // With no recognised provider, MapLayerInfo is tried first, so JSON that fits both
          // shapes becomes a map layer. A failed FeatureLayerInfo extraction throws.
          case _ => jsonObj.extractOpt[MapLayerInfo]
            .getOrElse(jsonObj.extract[FeatureLayerInfo])
        }
    },
    {
      // Each part is decomposed and the three objects are merged into one, the reverse of the
      // split on read.
      case mapLayerDetails: MapLayerDetails =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(mapLayerDetails.required).merge(
          Extraction.decompose(mapLayerDetails.optional)).merge(
            Extraction.decompose(mapLayerDetails.capabilities))
      case featureLayerDetails: FeatureLayerDetails =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new SpatialRelSerializer +
          new RequestLodTypeSerializer +
          new RendererSerializer +
          new LodTypeSerializer +
          new FieldTypeSerializer
        Extraction.decompose(featureLayerDetails.required).merge(
          Extraction.decompose(featureLayerDetails.optional)).merge(
            Extraction.decompose(featureLayerDetails.capabilities))
      // Plain layer infos have no parts, so they are decomposed whole with DefaultFormats.
      case mapLayerInfo: MapLayerInfo =>
        Extraction.decompose(mapLayerInfo)(DefaultFormats)
      case featureLayerInfo: FeatureLayerInfo =>
        Extraction.decompose(featureLayerInfo)(DefaultFormats)
    }
  ))

  /**
   * Reads a Table as TableDetails when all three detail parts extract, and otherwise as TableInfo.
   */
  class TableSerializer extends CustomSerializer[Table](format => (
    {
      case jsonObj: JObject =>
        // Only FieldTypeSerializer is added, because on the read side field types are the only
        // custom values this serializer needs.
        implicit val formats = DefaultFormats + new FieldTypeSerializer
        val required = jsonObj.extractOpt[TableDetailsRequired]
        val optional = jsonObj.extractOpt[TableDetailsOptional]
        val capabilities = jsonObj.extractOpt[TableDetailsCapabilities]
        (required, optional, capabilities) match {
          // All three parts must be present. If the capabilities part fails alone, for example,
          // the whole object is read as TableInfo instead.
          case (Some(req), Some(opt), Some(caps)) => TableDetails(req, opt, caps)
          // `extract` throws when the JSON also fails to fit TableInfo.
          case _ => jsonObj.extract[TableInfo]
        }
    },
    {
      case tableDetails: TableDetails =>
        implicit val formats = DefaultFormats + new FieldTypeSerializer
        // The three parts are merged back into one flat object, like the layer and service
        // details.
        Extraction.decompose(tableDetails.required).merge(
          Extraction.decompose(tableDetails.optional)).merge(
            Extraction.decompose(tableDetails.capabilities))
      case tableInfo: TableInfo =>
        Extraction.decompose(tableInfo)(DefaultFormats)
    }
  ))

  /**
   * Reads a ResultSet by trying eleven concrete shapes in a fixed order and writes each with the
   * formats its contents need.
   */
  class ResultSetSerializer extends CustomSerializer[ResultSet](format => (
    {
      case jsonObj: JObject =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        // The first shape that extracts wins: layer feature sets before plain feature sets, and
        // map feature sets last. Reordering changes which type an ambiguous response becomes. The
        // final MapFindFeatureSet step uses `extract` and throws if nothing fits.
        jsonObj.extractOpt[LayerFeatureSet].getOrElse(
          jsonObj.extractOpt[LayerFeatureSetObjectIdsOnly].getOrElse(
            jsonObj.extractOpt[LayerFeatureSetUniqueIdsOnly].getOrElse(
              jsonObj.extractOpt[LayerFeatureSetCountOnly].getOrElse(
                jsonObj.extractOpt[FeatureSet].getOrElse(
                  jsonObj.extractOpt[FeatureSetExtentOnly].getOrElse(
                    jsonObj.extractOpt[FeatureSetObjectIdsOnly].getOrElse(
                      jsonObj.extractOpt[FeatureSetUniqueIdsOnly].getOrElse(
                        jsonObj.extractOpt[FeatureSetCountOnly].getOrElse(
                          jsonObj.extractOpt[MapFeatureSet].getOrElse(
                            jsonObj.extract[MapFindFeatureSet]))))))))))
    },
    {
      // Shapes that carry geometry or field types are written with the geometry and FieldType
      // serializers added.
      case featureSet: FeatureSet =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        Extraction.decompose(featureSet)
      // ID-only and count-only results are decomposed with plain DefaultFormats.
      case featureSetObjectIdsOnly: FeatureSetObjectIdsOnly =>
        Extraction.decompose(featureSetObjectIdsOnly)(DefaultFormats)
      case featureSetUniqueIdsOnly: FeatureSetUniqueIdsOnly =>
        Extraction.decompose(featureSetUniqueIdsOnly)(DefaultFormats)
      case featureSetExtentOnly: FeatureSetExtentOnly =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        Extraction.decompose(featureSetExtentOnly)
      case featureSetCountOnly: FeatureSetCountOnly =>
        Extraction.decompose(featureSetCountOnly)(DefaultFormats)
      case mapFeatureSet: MapFeatureSet =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        Extraction.decompose(mapFeatureSet)
      case mapFindFeatureSet: MapFindFeatureSet =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        Extraction.decompose(mapFindFeatureSet)
      case layerFeatureSet: LayerFeatureSet =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer +
          GeometryType.jsonSerializer +
          new FieldTypeSerializer
        Extraction.decompose(layerFeatureSet)
      case layerFeatureSetObjectIdsOnly: LayerFeatureSetObjectIdsOnly =>
        Extraction.decompose(layerFeatureSetObjectIdsOnly)(DefaultFormats)
      case layerFeatureSetUniqueIdsOnly: LayerFeatureSetUniqueIdsOnly =>
        Extraction.decompose(layerFeatureSetUniqueIdsOnly)(DefaultFormats)
      case layerFeatureSetCountOnly: LayerFeatureSetCountOnly =>
        Extraction.decompose(layerFeatureSetCountOnly)(DefaultFormats)
    }
  ))

  /**
   * Maps StatisticType to and from a JSON string through `fromString` and `toString`.
   */
  class StatisticTypeSerializer extends CustomSerializer[StatisticType](format => (
    {
      case JString(fieldType) => StatisticType.fromString(fieldType)
    },
    {
      case statisticType: StatisticType => JString(statisticType.toString)
    }
  ))

  /**
   * Maps FieldType to and from a JSON string in the same way. Most serializers above add it to
   * their formats so that field types inside nested objects are handled.
   */
  class FieldTypeSerializer extends CustomSerializer[FieldType](format => (
    {
      case JString(fieldType) => FieldType.fromString(fieldType)
    },
    {
      case fieldType: FieldType => JString(fieldType.toString)
    }
  ))

  /**
   * Maps LodType to and from a JSON string through `fromString` and `toString`.
   */
  class LodTypeSerializer extends CustomSerializer[LodType](format => (
    {
      case JString(lodType) => LodType.fromString(lodType)
    },
    {
      case lod: LodType => JString(lod.toString)
    }
  ))

  /**
   * Reads a feature as an attribute map plus an optional geometry, and writes it back by
   * reflection.
   */
  class FeatureWithMapGeometrySerializer extends CustomSerializer[FeatureWithMapGeometry](format => (
    {
      case jsonObj: JObject =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer
        // a missing geometry and an explicit null both become None
        val mapGeometryOpt =
          // The geometry is matched on the raw JSON value so that absent and null map to None
          // before any extraction is tried.
          jsonObj \ "geometry" match {
            case JNothing => None
            case JNull => None
            // Extraction targets `com.esri.core.geometry.MapGeometry`, not the JMapGeometry type
            // imported at the top. Any geometry value that fails to extract also becomes None
            // instead of an error.
            case jValue: JValue => jValue.extractOpt[com.esri.core.geometry.MapGeometry]
          }
        // Attributes are extracted as an untyped map. When the key is missing or is not an object,
        // the feature gets an empty map, so a feature is never left without attributes.
        val attributesOpt = (jsonObj \ "attributes").extractOpt[Map[String, Any]]
        val attributes = attributesOpt.getOrElse(Map.empty)
        FeatureWithMapGeometry(attributes, mapGeometryOpt)
    },
    {
      case feature: FeatureWithMapGeometry =>
        implicit val formats = DefaultFormats +
          Geometry.jsonSerializer +
          SpatialReference.jsonSerializer +
          JMapGeometry.jsonSerializer
        // The feature is decomposed whole, with the geometry and spatial-reference serializers
        // available for its geometry field.
        Extraction.decompose(feature)
    }
  ))
}
