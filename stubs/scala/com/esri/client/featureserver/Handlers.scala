// Stand-in for the host server's admin handler interfaces, which the host calls on a feature
// service and its layers. The host server is not part of this build; the signatures are those the
// admin aggregators in this project implement.
package com.esri.client.featureserver

import org.json.JSONObject

trait AdminFeatureServiceHandler {
  def describe(tid: String, serviceName: String): JSONObject
  def refresh(tid: String, serviceName: String): JSONObject
  def delete(tid: String, serviceName: String): JSONObject
  def generateMapServiceDefinition(tid: String, serviceName: String): JSONObject
  def addToDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                      webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String,
                      serviceName: String, serviceDefDelta: JSONObject): JSONObject
  def updateDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                       webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String,
                       serviceName: String, serviceDefDelta: JSONObject): JSONObject
  def deleteFromDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                           webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String,
                           serviceName: String, serviceDefDelta: JSONObject): JSONObject
  def views(tid: String, requestUrl: String, serviceName: String, userName: String, adminOrOwner: Boolean): JSONObject
  def sources(tid: String, requestUrl: String, serviceName: String, userName: String, adminOrOwner: Boolean): JSONObject
}

trait AdminFeatureLayerHandler {
  def describeLayer(tid: String, featureServiceName: String, layerId: Int): JSONObject
  def addToDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                      webGISServerTrustKey: String, isPortal: Boolean, tid: String, service: JSONObject,
                      layerId: Int, layerDefDelta: JSONObject, format: String): JSONObject
  def updateDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                       webGISServerTrustKey: String, isPortal: Boolean, baseUrl: String, tid: String,
                       service: JSONObject, layerId: Int, layerDefDelta: JSONObject, format: String): JSONObject
  def deleteFromDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                           webGISServerTrustKey: String, isPortal: Boolean, tid: String, service: JSONObject,
                           layerId: Int, layerDefDelta: JSONObject, format: String): JSONObject
  def views(tid: String, requestUrl: String, serviceName: String, layerId: Int, userName: String,
            adminOrOwner: Boolean): JSONObject
  def sources(tid: String, requestUrl: String, serviceName: String, layerId: Int, userName: String,
              adminOrOwner: Boolean): JSONObject
  def truncate(tid: String, serviceName: String, layerId: Int, attachmentOnly: Boolean, async: Boolean,
               format: String): JSONObject
}
