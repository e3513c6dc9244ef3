/*
 * Carries an add-features request for a named data source; features and user info may be absent.
 */
package com.esri.bds.model

import com.esri.arcgis.bds.UserInfo
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class AddFeaturesRequest
(
  dataSourceName: String,
  id: Int,
  features: Option[Array[FeatureWithMapGeometry]],
  userInfo: Option[UserInfo] = None
) extends Json4sLike
