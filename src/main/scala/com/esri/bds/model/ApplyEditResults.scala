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

/**
  * The edits of one layer in an applyEdits response.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEditResult(id: Int,
                           addResults: Option[Array[EditResult]] = None,
                           updateResults: Option[Array[EditResult]] = None,
                           deleteResults: Option[Array[EditResult]] = None) extends Json4sLike

/**
  * The outcome of adding, updating or deleting one feature.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class EditResult(objectId: Long, success: Boolean, globalId: Option[String] = None, error: Option[EditError] = None)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true)
case class EditError(code: Int, description: String) extends Json4sLike

/** The response of addFeatures: {"addResults": [...]}. */
@JsonIgnoreProperties(ignoreUnknown = true)
case class AddResults(addResults: Array[EditResult]) extends Json4sLike

/** The response of updateFeatures: {"updateResults": [...]}. */
@JsonIgnoreProperties(ignoreUnknown = true)
case class UpdateResults(updateResults: Array[EditResult]) extends Json4sLike

/** The response of deleteFeatures: {"deleteResults": [...]}. */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DeleteResults(deleteResults: Array[EditResult]) extends Json4sLike
