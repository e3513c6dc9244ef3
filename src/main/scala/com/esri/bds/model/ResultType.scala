/*
 * Names the forms analysis results are returned in; each case object's name is also its toString,
 * and fromString maps such text back, ignoring case, so "TILE" gives tile.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
  * Specifies the form in which analysis results are returned.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
sealed trait ResultType {
  def name: String

  override def toString(): String = name
}

object ResultType {

  case object none extends ResultType {
    def name = "none"
  }

  case object standard extends ResultType {
    def name = "standard"
  }

  case object tile extends ResultType {
    def name = "tile"
  }

  def fromString(str: String): ResultType = {
    if ("none".equalsIgnoreCase(str)) {
      none
    } else if ("standard".equalsIgnoreCase(str)) {
      standard
    } else if ("tile".equalsIgnoreCase(str)) {
      tile
    } else {
      // Null or any unmatched text falls back to none rather than failing.
      none
    }
  }

}
