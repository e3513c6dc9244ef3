// Stand-in for the data-store core library's JSON helpers. That library can't be had; these are
// written from this project's callers only.
package com.esri.arcgis.bds.json

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.st.geometry.MapGeometry
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode, JsonSerializer, ObjectMapper, SerializerProvider}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.json4s.jackson.{JsonMethods, Serialization}
import org.json4s.{DefaultFormats, Formats}

object JacksonLike {

  private val geometryFormats: Formats = DefaultFormats + MapGeometry.jsonSerializer

  /** A map geometry as JSON geometry with a "spatialReference" member, as features carry it. */
  private val mapGeometryModule = new SimpleModule()
    .addSerializer(classOf[MapGeometry], new JsonSerializer[MapGeometry] {
      def serialize(value: MapGeometry, generator: JsonGenerator, provider: SerializerProvider): Unit =
        generator.writeRawValue(Serialization.write(value)(geometryFormats))
    })
    .addDeserializer(classOf[MapGeometry], new JsonDeserializer[MapGeometry] {
      def deserialize(parser: JsonParser, context: DeserializationContext): MapGeometry =
        JsonMethods.parse(parser.readValueAsTree[JsonNode].toString).extract[MapGeometry](geometryFormats, manifest[MapGeometry])
    })

  /**
   * Writes Scala types (case classes, Option, collections) and map geometries, and leaves out members that are None
   * or null.
   */
  val featureMapperOmitNone: ObjectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .registerModule(mapGeometryModule)
    .setSerializationInclusion(JsonInclude.Include.NON_ABSENT)

  def toJson(pojo: AnyRef, objectMapper: ObjectMapper): String = objectMapper.writeValueAsString(pojo)
}

/**
 * Holds a geometry type for JSON, where it is the plain name, "esriGeometryPoint": the Scala geometry layer's
 * GeometryType.jsonSerializer writes and reads it.
 */
case class EsriGeometryTypeWrapper(esriGeometryType: EsriGeometryType)
