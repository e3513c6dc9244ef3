/*
 * Writes objects to JSON and reads them back through json4s, with the package-level formats as the
 * default.
 */
package com.esri.bds.model

import org.json4s._
import org.json4s.jackson.JsonMethods._
import org.json4s.jackson.Serialization.write

object Json4sLike extends Serializable {
  /**
   * Lazy and transient, so the formats are built on first use and are not written out when this
   * object is serialized.
   */
  @transient private implicit lazy val formats: Formats = com.esri.bds.model.formats

  def toJson(pojo: AnyRef): String = write(pojo)

  /**
   * Throws when the parsed JSON cannot be extracted into T.
   */
  def fromJson[T](json: String)(implicit formats: Formats = Json4sLike.formats, manifest: Manifest[T]): T = {
    parse(json).extract[T]
  }

  /**
   * Only extraction failures become None; malformed text still throws from parse before extractOpt
   * runs.
   */
  def fromJsonOpt[T](json: String)(implicit formats: Formats = Json4sLike.formats, manifest: Manifest[T]): Option[T] = {
    parse(json).extractOpt[T]
  }
}

/**
  * Adds toJson to case classes, written by json4s with the package formats.
  */
trait Json4sLike {
  def toJson: String = Json4sLike.toJson(this)
}
