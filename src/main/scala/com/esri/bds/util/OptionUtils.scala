package com.esri.bds.util

import scala.util.Try

object OptionUtils {

  /**
    * The option's value, or defaultValue when it is empty.
    */
  def getOrElse[T](option: Option[T], defaultValue: T): T = option.getOrElse(defaultValue)

  implicit class StringOptionOps(val option: Option[String]) extends AnyVal {

    /**
      * The value as an Int; default when it is empty, blank or not an integer.
      */
    def getInt(default: Int): Int = option.flatMap(s => Try(s.trim.toInt).toOption).getOrElse(default)
  }

}
