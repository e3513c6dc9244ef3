package com.esri.bds.admin

import com.esri.bds.Config
import com.esri.bds.dialect.AdminDialect
import org.json.JSONObject

/**
 * Admin operations on one layer, with each call resolved through AdminDialect using this
 * instance's config.
 */
case class AdminFeatureLayer(config: Config) {

  /**
   * Every dialect call below takes this instance's config as its first argument.
   */
  private val adminDialect = AdminDialect

  /**
    * Describes layer.
    *
    * @param tid     tracking id
    * @param layerId layer id
    * @return a JSON object
    */
  def describeLayer(tid: String, layerId: Int): JSONObject = {
    // The dialect returns the layer description as JSON text. The JSONObject constructor throws
    // JSONException if that text is not a JSON object.
    val layerJson = adminDialect.describeLayer(config, layerId)
    new JSONObject(layerJson)
  }

  /**
    * Adds to a layer definition.
    *
    * @param gpServerUrl           gp server url
    * @param header                header
    * @param token                 token
    * @param sharingServerTokenKey sharing server token key
    * @param webGISServerTrustKey  WebGIS server trust key
    * @param isPortal              true if portal
    * @param tid                   tracking id
    * @param service               service
    * @param layerId               layer id
    * @param layerDefDelta         layer definition delta
    * @param format                output format
    * @return a JSON object
    */
  def addToDefinition(gpServerUrl: String,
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
    ???
  }

  /**
    * Updates layer definition.
    *
    * @param gpServerUrl           gp server url
    * @param header                header
    * @param token                 token
    * @param sharingServerTokenKey sharing server token key
    * @param webGISServerTrustKey  WebGIS server trust key
    * @param isPortal              true if portal
    * @param baseUrl               base url
    * @param tid                   tracking id
    * @param service               service
    * @param layerId               layer id
    * @param layerDefDelta         layer definition delta
    * @param format                output format
    * @return a JSON object
    */
  def updateDefinition(gpServerUrl: String,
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
    // The delta goes to the dialect as its serialized JSON text, together with the layer id and
    // config. The returned text must parse as a JSON object, or JSONException is thrown.
    val serviceJson = adminDialect.updateLayerDefinition(config, layerId, layerDefDelta.toString, None)
    new JSONObject(serviceJson)
  }

  /**
    * Deletes from a layer definition.
    *
    * @param gpServerUrl           gp server url
    * @param header                header
    * @param token                 token
    * @param sharingServerTokenKey sharing server token key
    * @param webGISServerTrustKey  WebGIS server trust key
    * @param isPortal              true if portal
    * @param tid                   tracking id
    * @param service               service
    * @param layerId               layer id
    * @param layerDefDelta         layer definition delta
    * @param format                output format
    * @return a JSON object
    */
  def deleteFromDefinition(gpServerUrl: String,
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
    ???
  }

  /**
    * Gets all views on a layer.
    *
    * @param tid          tracking id
    * @param requestUrl   request url
    * @param layerId      layer id
    * @param userName     user name
    * @param adminOrOwner true if administrator or owner
    * @return a JSON object
    */
  def views(tid: String,
            requestUrl: String,
            layerId: Int,
            userName: String,
            adminOrOwner: Boolean): JSONObject = {
    ???
  }

  /**
    * Gets sources for a layer.
    *
    * @param tid          tracking id
    * @param requestUrl   request url
    * @param layerId      layer id
    * @param userName     user name
    * @param adminOrOwner true if administrator or owner
    * @return a JSON object
    */
  def sources(tid: String,
              requestUrl: String,
              layerId: Int,
              userName: String,
              adminOrOwner: Boolean): JSONObject = {
    ???
  }

  /**
    * Truncates layer.
    *
    * @param tid            tracking id
    * @param layerId        layer id
    * @param attachmentOnly true to truncate attachments only
    * @param async          true to truncate asynchronously
    * @param format         output format
    * @return a JSON object
    */
  def truncate(tid: String,
               layerId: Int,
               attachmentOnly: Boolean,
               async: Boolean,
               format: String): JSONObject = {
    ???
  }

}
