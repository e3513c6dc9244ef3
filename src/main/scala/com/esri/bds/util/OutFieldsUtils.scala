package com.esri.bds.util

import com.esri.bds.model.Field

object OutFieldsUtils {

  /**
    * available fields
    *
    * @param fieldStr query outFields Value, String type
    * @param fields   fields Array to select from
    * @return the selected fields, or None when no outFields value is given
    */
  def getOutFields(fieldStr: Option[String], fields: Array[Field]): Option[Array[Field]] = {

    fieldStr match {
      // The comma case is checked first, so "*" inside a list matches only a field literally named
      // "*". Names match case-insensitively, and unknown names are dropped. Order follows fields,
      // not the request: "B, a" over a, b, c gives a, b.
      case Some(outFieldsValue) if outFieldsValue.trim.nonEmpty && outFieldsValue.contains(",") =>
        val outFieldsArr = outFieldsValue.split(",").map(_.trim)
        Option(fields.filter(field => outFieldsArr.exists(_.equalsIgnoreCase(field.name))))
      case Some(outFieldsValue) if outFieldsValue.trim.nonEmpty && "*".equals(outFieldsValue.trim) => Option(fields)
      case Some(outFieldsValue) if outFieldsValue.trim.nonEmpty =>
        Option(fields.filter(_.name.toLowerCase.equals(outFieldsValue.trim.toLowerCase)))
      // Absent or blank input gives None.
      case _ => None
    }

  }

}
