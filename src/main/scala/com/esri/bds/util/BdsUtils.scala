package com.esri.bds.util

import java.text.DecimalFormat

import scala.util.Try

object BdsUtils {

  /**
    * Numeric value of an attribute: numbers as they are, strings parsed. Null and anything else, such as an
    * unparsable string, give 0.0.
    */
  def toDouble(value: Any): Double = toDoubleOption(value).getOrElse(0.0)

  /**
    * Numeric value of an attribute: numbers as they are, strings parsed; None for null, unparsable strings and
    * other types.
    */
  def toDoubleOption(value: Any): Option[Double] = value match {
    case n: Number => Some(n.doubleValue)
    case s: String => Try(s.trim.toDouble).toOption
    case _ => None
  }

  /**
    * Formats a value with a java.text.DecimalFormat pattern such as "#,##0.0". A null, blank or invalid pattern gives
    * plain formatting: whole numbers without a decimal part (12.0 gives "12"), others as Double.toString.
    */
  def formatDouble(value: Double, format: String): String = {
    val decimalFormat = Option(format).filter(_.trim.nonEmpty).flatMap(f => Try(new DecimalFormat(f)).toOption)
    decimalFormat match {
      case Some(df) => df.format(value)
      case None if value.isWhole && math.abs(value) < 1e15 => value.toLong.toString
      case None => value.toString
    }
  }

}
