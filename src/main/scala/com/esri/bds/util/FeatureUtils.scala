/*
 * Renders the first feature of a FeatureSet as a standalone HTML popup: a header row holding the
 * display field's value, then one name/value row per non-geometry field. Every inserted text
 * passes through escapeHtml before it is spliced into the fixed markup.
 */
package com.esri.bds.util

import java.time.Instant
import java.util.Date

import com.esri.bds.model.{FeatureSet, FieldType}

object FeatureUtils {

  def getHTMLPopupContents(fs: FeatureSet): String = {

    // Only the first feature is rendered; an empty feature collection makes this index throw.
    val feature = fs.features(0)
    // flatMap(Option(_)) folds a null attribute into None, so an absent key and a null value both
    // print as an empty cell.
    val displayValue = escapeHtml(feature.attributes.get(fs.displayFieldName).flatMap(Option(_)).map(_.toString).getOrElse(""))

    val htmlStart = s"""<html xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:msxsl="urn:schemas-microsoft-com:xslt">\r\n<head>\r\n<META http-equiv="Content-Type" content="text/html">\r\n<meta http-equiv="content-type" content="text/html; charset=UTF-8">\r\n</head>\r\n<body style="margin:0px 0px 0px 0px;overflow:auto;background:#FFFFFF;">\r\n<table style="font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-collapse:collapse;padding:3px 3px 3px 3px">\r\n<tr style="text-align:center;font-weight:bold;background:#9CBCE2">\r\n<td>$displayValue</td>\r\n</tr>\r\n<tr>\r\n<td>\r\n<table style="font-family:Arial,Verdana,Times;font-size:12px;text-align:left;width:100%;border-spacing:0px; padding:3px 3px 3px 3px">\r\n"""

    val fields = fs.fields.filter(f => f.`type` != FieldType.EsriGeometry.name)
    // The index counts only the kept fields, so row shading alternates over visible rows even when
    // a geometry field sat between them.
    val fieldsHtml: Array[String] = fields.zipWithIndex.map { case (field, index) =>
      val fieldName = escapeHtml(field.name)
      val rawValue = if (FieldType.EsriDate.name == field.`type`) {
        feature.attributes.get(field.name).flatMap(Option(_)).map {
          // Long values are read as epoch milliseconds; Date.toString formats them in the JVM
          // default time zone.
          case lval: Long => new Date(lval).toString
          case ival: Instant => new Date(ival.toEpochMilli).toString
          case dval: Date => dval.toString
          case sval: String => sval
          case oval => oval.toString
        }.getOrElse("")
      } else {
        feature.attributes.get(field.name).flatMap(Option(_)).map(_.toString).getOrElse("")
      }
      val value = escapeHtml(rawValue)

      // even rows get a shaded background
      if (index % 2 == 0) {
        s"""<tr bgcolor="#D4E4F3">\r\n<td>$fieldName</td>\r\n<td>$value</td>\r\n</tr>\r\n"""
      } else {
        s"""<tr>\r\n<td>$fieldName</td>\r\n<td>$value</td>\r\n</tr>\r\n"""
      }
    }

    val htmlEnd = "</table>\r\n</td>\r\n</tr>\r\n</table>\r\n</body>\r\n</html>\r\n"

    s"$htmlStart${fieldsHtml.mkString("")}$htmlEnd"
  }

  /**
   * Replaces the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;; null input yields an empty string.
   */
  private def escapeHtml(text: String): String = {
    if (text == null) return ""
    val sb = new StringBuilder(text.length)
    text.foreach {
      case '&' => sb.append("&amp;")
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '"' => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c => sb.append(c)
    }
    sb.toString
  }

}
