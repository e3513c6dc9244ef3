/*
 * Holds a renderer request's parameters; mixing in Json4sLike gives it toJson, and where and
 * gdbVersion default to None.
 */
package com.esri.bds.model

case class GenerateRendererRequest(dataSourceName: String,
                                   id: Option[Long],
                                   classificationDef: String,
                                   where: Option[String] = None,
                                   gdbVersion: Option[String] = None
                                  ) extends Json4sLike
