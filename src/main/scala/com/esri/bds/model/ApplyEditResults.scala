package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEditResults(applyEditResultArrayOpt: Option[Array[ApplyEditResult]], success: Boolean) {

  /**
   * The per-edit array is written only when it is requested and present. Otherwise only the flag
   * is written, such as {"success": true}.
   */
  def toJson(returnEditResults: Boolean): String = applyEditResultArrayOpt match {
    case Some(applyEditResultArray: Array[ApplyEditResult]) if returnEditResults => applyEditResultArray.toJson
    case _ => s"""{"success": $success}"""
  }

}
