/*
 * Adapts AdminFeatureLayer to the AdminFeatureLayerHandler interface. Each override is a pure
 * pass-through: it calls the matching method on one delegate built from this Config and returns
 * that JSONObject unchanged. The interface's service-name parameters are never forwarded, because
 * the delegate's methods identify a layer by layerId alone.
 */
package com.esri.bds.admin

import com.esri.bds.Config
import com.esri.client.featureserver.AdminFeatureLayerHandler
import org.json.JSONObject

case class AdminFeatureLayerAggregator(config: Config) extends AdminFeatureLayerHandler {

  /**
   * Created once per aggregator. Since the delegate holds only the Config, every call made through
   * this instance targets the same configuration.
   */
  private val adminFL = new AdminFeatureLayer(config)

  /**
   * featureServiceName is dropped. The delegate asks the admin dialect to describe the layer from
   * config and layerId, then parses the returned string into a JSONObject.
   */
  override def describeLayer(tid: String, featureServiceName: String, layerId: Int): JSONObject = {
    adminFL.describeLayer(tid, layerId)
  }

  override def addToDefinition(gpServerUrl: String,
                               header: String,
                               token: String,
                               sharingServerTokenKey: String,
                               webGISServerTrustKey: String,
                               isPortal: Boolean,
                               tid: String,
                               service: JSONObject,
                               layerId: Int,
                               layerDefDelta: JSONObject,
                               format: String): JSONObject = {
    // Arguments go through in the same order as the delegate's signature. Neither signature
    // carries baseUrl, unlike updateDefinition.
    adminFL.addToDefinition(
      gpServerUrl,
      header,
      token,
      sharingServerTokenKey,
      webGISServerTrustKey,
      isPortal,
      tid,
      service,
      layerId,
      layerDefDelta,
      format)
  }

  override def updateDefinition(gpServerUrl: String,
                                header: String,
                                token: String,
                                sharingServerTokenKey: String,
                                webGISServerTrustKey: String,
                                isPortal: Boolean,
                                baseUrl: String,
                                tid: String,
                                service: JSONObject,
                                layerId: Int,
                                layerDefDelta: JSONObject,
                                format: String): JSONObject = {
    // baseUrl sits between isPortal and tid here as in the delegate. The delegate uses only
    // config, layerId and layerDefDelta serialized to a string, and parses the dialect's reply.
    adminFL.updateDefinition(
      gpServerUrl,
      header,
      token,
      sharingServerTokenKey,
      webGISServerTrustKey,
      isPortal,
      baseUrl,
      tid,
      service,
      layerId,
      layerDefDelta,
      format)
  }

  override def deleteFromDefinition(gpServerUrl: String,
                                    header: String,
                                    token: String,
                                    sharingServerTokenKey: String,
                                    webGISServerTrustKey: String,
                                    isPortal: Boolean,
                                    tid: String,
                                    service: JSONObject,
                                    layerId: Int,
                                    layerDefDelta: JSONObject,
                                    format: String): JSONObject = {
    // Same forwarding as addToDefinition, with all eleven arguments kept in order.
    adminFL.deleteFromDefinition(
      gpServerUrl,
      header,
      token,
      sharingServerTokenKey,
      webGISServerTrustKey,
      isPortal,
      tid,
      service,
      layerId,
      layerDefDelta,
      format)
  }

  override def views(tid: String,
                     requestUrl: String,
                     serviceName: String,
                     layerId: Int,
                     userName: String,
                     adminOrOwner: Boolean): JSONObject = {
    // serviceName is dropped, and the other five arguments are passed in their original order.
    adminFL.views(tid, requestUrl, layerId, userName, adminOrOwner)
  }

  override def sources(tid: String,
                       requestUrl: String,
                       serviceName: String,
                       layerId: Int,
                       userName: String,
                       adminOrOwner: Boolean): JSONObject = {
    // Mirrors views: serviceName is dropped and the remaining arguments are forwarded unchanged.
    adminFL.sources(tid, requestUrl, layerId, userName, adminOrOwner)
  }

  override def truncate(tid: String,
                        serviceName: String,
                        layerId: Int,
                        attachmentOnly: Boolean,
                        async: Boolean,
                        format: String): JSONObject = {
    // serviceName is dropped. The attachmentOnly and async flags reach the delegate exactly as
    // given.
    adminFL.truncate(tid, layerId, attachmentOnly, async, format)
  }

}
