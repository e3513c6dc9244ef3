package com.esri.bds.util

import com.esri.rf.HttpException
import org.json.{JSONException, JSONObject}

import scala.collection.JavaConverters._

object ValidatorUtils {

  implicit class LayerDefsOps(val layerDefs: Option[String]) extends AnyVal {

    /**
      * Layer definitions by layer id: the JSON form {"0":"pop > 10","1":"type = 'A'"} or the legacy form
      * "0:pop > 10;1:type = 'A'". None or blank gives an empty map, and blank where clauses are left out.
      * Malformed JSON is a 400 error.
      */
    def parseLayerDefs: Map[String, String] = layerDefs.map(_.trim).filter(_.nonEmpty) match {
      case Some(json) if json.startsWith("{") =>
        val obj = try new JSONObject(json) catch {
          case e: JSONException => throw new HttpException(400, s"Invalid layerDefs: ${e.getMessage}")
        }
        obj.keySet.asScala.toList.collect {
          case id if obj.get(id) != JSONObject.NULL && obj.get(id).toString.trim.nonEmpty =>
            id.trim -> obj.get(id).toString.trim
        }.toMap
      case Some(legacy) =>
        legacy.split(";").toList.map(_.split(":", 2)).collect {
          case Array(id, where) if id.trim.nonEmpty && where.trim.nonEmpty => id.trim -> where.trim
        }.toMap
      case None => Map.empty
    }
  }

}
