// Stand-in for the host server's key utility. The host server is not part of this build. This
// stand-in decodes nothing: a key is used as it is given.
package com.esri.arcgis.discovery.util

object KeyUtil {
  /** Hands its argument back unchanged. */
  def decryptKey(s: String): String = s
}
