/*
 * Serializes objects to JSON and parses them back through Jackson, using a shared mapper from the
 * library's JacksonLike unless the caller passes one; the trait's toJson methods hand `this` to
 * the companion.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.json.{JacksonLike => JL}
import com.fasterxml.jackson.annotation._
import com.fasterxml.jackson.databind.ObjectMapper

object JacksonLike {
  def toJson(pojo: AnyRef, objectMapper: ObjectMapper = featureMapperOmitNone): String = JL.toJson(pojo, objectMapper)

  /**
   * Parses with the given mapper directly, rather than through the library helper that toJson
   * uses.
   */
  def fromJson[T](json: String, valueType: Class[T], objectMapper: ObjectMapper = featureMapperOmitNone): T = {
    objectMapper.readValue(json, valueType)
  }

  @transient
  private[bds] val featureMapperOmitNone = JL.featureMapperOmitNone
}

/**
  * Adds toJson methods to case classes.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
trait JacksonLike {
  def toJson: String = JacksonLike.toJson(this)
  def toJson(customObjectMapper: ObjectMapper): String = JacksonLike.toJson(this, customObjectMapper)
}
