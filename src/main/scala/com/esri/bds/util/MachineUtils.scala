/*
 * Lists the font families the local graphics environment offers, cached on first use both as an
 * array and as a ":::"-joined string.
 */
package com.esri.bds.util

import java.awt.GraphicsEnvironment

object MachineUtils {

  lazy val supportedFontsArray: Array[String] = querySupportedFontsArray

  lazy val supportedFontsString: String = querySupportedFontsString(":::")

  def querySupportedFontsArray: Array[String] = {
    try {
      GraphicsEnvironment.getLocalGraphicsEnvironment.getAvailableFontFamilyNames
    } catch {
      // Any failure to reach the graphics environment yields no fonts instead of an error.
      case _: Throwable => Array.empty[String]
    }
  }

  def querySupportedFontsString(separator: String): String = {
    if (supportedFontsArray == null || supportedFontsArray.length == 0) ""
    else supportedFontsArray.mkString(separator)
  }

}
