// Stand-in for the data-store core library's JSON helpers. That library can't be had; these are
// written from this project's callers only.
package com.esri.arcgis.bds.json

import com.esri.arcgis.bds.EsriGeometryType
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

object JacksonLike {

  /** Writes Scala types (case classes, Option, collections) and leaves out members that are None or null. */
  val featureMapperOmitNone: ObjectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .setSerializationInclusion(JsonInclude.Include.NON_ABSENT)

  def toJson(pojo: AnyRef, objectMapper: ObjectMapper): String = objectMapper.writeValueAsString(pojo)
}

/**
 * Holds a geometry type for JSON. With json4s' default formats its shape is
 * {"esriGeometryType": {"name": "esriGeometryPoint"}}.
 */
case class EsriGeometryTypeWrapper(esriGeometryType: EsriGeometryType)
