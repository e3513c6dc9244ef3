/*
 * Adapts the AdminFeatureServiceHandler interface onto AdminFeatureService. Each override drops
 * its serviceName argument, passes every other argument in the same order to one
 * AdminFeatureService built from this aggregator's Config, and returns that JSONObject unchanged.
 * The delegate is the only state, so which service is read or changed rests on tid and the Config
 * alone.
 */
package com.esri.bds.admin

import com.esri.bds.Config
import com.esri.client.featureserver.AdminFeatureServiceHandler
import org.json.JSONObject

case class AdminFeatureServiceAggregator(config: Config) extends AdminFeatureServiceHandler {

  /**
   * Built once per aggregator, so every call goes through the same AdminFeatureService and its
   * shared dialect.
   */
  private val adminFS = AdminFeatureService(config)

  override def describe(tid: String, serviceName: String): JSONObject = adminFS.describe(tid)

  override def refresh(tid: String, serviceName: String): JSONObject = adminFS.refresh(tid)

  override def delete(tid: String, serviceName: String): JSONObject = adminFS.delete(tid)

  override def generateMapServiceDefinition(tid: String, serviceName: String):  JSONObject = {
    adminFS.generateMapServiceDefinition(tid)
  }

  override def addToDefinition(gpServerUrl: String, header: String, token: String,
                               sharingServerTokenKey: String, webGISServerTrustKey: String, userName: String, isPortal: Boolean,
                               tid: String, serviceName: String, serviceDefDelta: JSONObject
                              ): JSONObject = {
    // The delegate has no serviceName parameter, so tid sits directly before serviceDefDelta. Most
    // of these arguments are Strings, so a reordering would still compile; keep the sequence
    // aligned with the delegate's signature.
    adminFS.addToDefinition(gpServerUrl, header, token, sharingServerTokenKey, webGISServerTrustKey,
      userName, isPortal, tid, serviceDefDelta)
  }

  override def updateDefinition(gpServerUrl: String, header: String, token: String,
                                sharingServerTokenKey: String, webGISServerTrustKey: String, userName: String, isPortal: Boolean,
                                tid: String, serviceName: String, serviceDefDelta: JSONObject
                               ): JSONObject = {
    // Same mapping as addToDefinition; AdminFeatureService then sends the delta for layer 0.
    adminFS.updateDefinition(gpServerUrl, header, token, sharingServerTokenKey, webGISServerTrustKey,
      userName, isPortal, tid, serviceDefDelta)
  }

  override def deleteFromDefinition(gpServerUrl: String, header: String, token: String,
                                    sharingServerTokenKey: String, webGISServerTrustKey: String, userName: String, isPortal: Boolean,
                                    tid: String, serviceName: String, serviceDefDelta: JSONObject
                                   ): JSONObject = {
    adminFS.deleteFromDefinition(gpServerUrl, header, token, sharingServerTokenKey, webGISServerTrustKey,
      userName, isPortal, tid, serviceDefDelta)
  }

  override def views(tid: String, requestUrl: String, serviceName: String, userName: String,
                     adminOrOwner: Boolean): JSONObject = {
    // Here serviceName is third in the handler's list, between requestUrl and userName, and it is
    // the one left out.
    adminFS.views(tid, requestUrl, userName, adminOrOwner)
  }

  override def sources(tid: String, requestUrl: String, serviceName: String, userName: String,
                       adminOrOwner: Boolean): JSONObject = {
    adminFS.sources(tid, requestUrl, userName, adminOrOwner)
  }

}
