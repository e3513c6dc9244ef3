package com.esri.bds.model

import com.esri.arcgis.st.geometry.{Geometry, Point}
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** A feature.
  *
  * @param attributes values by field name
  * @param geometry the shape, if returned
  * @param centroid the centroid, if asked for
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Feature(attributes: Map[String, Any],
                   geometry: Option[Geometry] = None,
                   centroid: Option[Point] = None) extends Json4sLike

/** A field of a layer.
  *
  * @param `type` a FieldType name, e.g. esriFieldTypeString
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Field(name: String, `type`: String, alias: String) extends Json4sLike

/** The fields of a layer.
  *
  * @param displayField the field that names a feature, if any
  * @param geometryType e.g. esriGeometryPoint
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Fields(fields: Array[Field], displayField: Option[Field], geometryType: String) extends Json4sLike

/**
  * Field type; name and toString give the esriFieldType name that Field.`type` holds.
  */
sealed trait FieldType {
  def name: String

  override def toString: String = name
}

object FieldType {
  case object EsriSmallInteger extends FieldType { val name = "esriFieldTypeSmallInteger" }
  case object EsriInteger extends FieldType { val name = "esriFieldTypeInteger" }
  case object EsriSingle extends FieldType { val name = "esriFieldTypeSingle" }
  case object EsriDouble extends FieldType { val name = "esriFieldTypeDouble" }
  case object EsriString extends FieldType { val name = "esriFieldTypeString" }
  case object EsriDate extends FieldType { val name = "esriFieldTypeDate" }
  case object EsriOID extends FieldType { val name = "esriFieldTypeOID" }
  case object EsriGeometry extends FieldType { val name = "esriFieldTypeGeometry" }
  case object EsriBlob extends FieldType { val name = "esriFieldTypeBlob" }
  case object EsriRaster extends FieldType { val name = "esriFieldTypeRaster" }
  case object EsriGUID extends FieldType { val name = "esriFieldTypeGUID" }
  case object EsriGlobalID extends FieldType { val name = "esriFieldTypeGlobalID" }
  case object EsriXML extends FieldType { val name = "esriFieldTypeXML" }
  case object EsriBoolean extends FieldType { val name = "esriFieldTypeBoolean" }
  case object Unknown extends FieldType { val name = "unknown" }

  private val values = Seq(EsriSmallInteger, EsriInteger, EsriSingle, EsriDouble, EsriString, EsriDate, EsriOID,
    EsriGeometry, EsriBlob, EsriRaster, EsriGUID, EsriGlobalID, EsriXML, EsriBoolean)

  /**
   * Matching ignores case. Null or any other text gives Unknown.
   */
  def fromString(str: String): FieldType = values.find(_.name.equalsIgnoreCase(str)).getOrElse(Unknown)

  def isNumeric(fieldType: FieldType): Boolean =
    Seq(EsriSmallInteger, EsriInteger, EsriSingle, EsriDouble, EsriOID).contains(fieldType)
}
