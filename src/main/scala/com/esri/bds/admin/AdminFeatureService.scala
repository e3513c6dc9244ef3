/*
 * Answers admin requests about a feature service by asking AdminDialect, with this instance's
 * Config, for a JSON string and parsing the reply into a JSONObject. describe reads the service
 * description, and updateDefinition sends a definition delta for layer 0.
 */
package com.esri.bds.admin

import com.esri.bds.Config
import com.esri.bds.dialect.AdminDialect
import org.json.JSONObject

case class AdminFeatureService(config: Config) {

  /**
   * Refers to the AdminDialect object itself, so every AdminFeatureService shares one dialect.
   */
  private val adminDialect = AdminDialect

  def describe(tid: String): JSONObject = {
    // tid is not passed on, so the dialect picks the service from config alone.
    val serviceJson = adminDialect.describeService(config)
    new JSONObject(serviceJson)
  }

  def refresh(tid: String): JSONObject = ???

  def delete(tid: String): JSONObject = ???

  def generateMapServiceDefinition(tid: String): JSONObject = ???

  def addToDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                      webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String, serviceDefDelta: JSONObject
                     ): JSONObject = ???

  def updateDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                       webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String, serviceDefDelta: JSONObject
                      ): JSONObject = {
    // The delta is serialized with toString and aimed at layer 0, with None as the last argument.
    // A reply that is not valid JSON makes the JSONObject constructor throw.
    val serviceJson = adminDialect.updateLayerDefinition(config, 0, serviceDefDelta.toString, None)
    new JSONObject(serviceJson)
  }

  def deleteFromDefinition(gpServerUrl: String, header: String, token: String, sharingServerTokenKey: String,
                           webGISServerTrustKey: String, userName: String, isPortal: Boolean, tid: String, serviceDefDelta: JSONObject
                          ): JSONObject = ???

  def views(tid: String, requestUrl: String, userName: String, adminOrOwner: Boolean): JSONObject = ???

  def sources(tid: String, requestUrl: String, userName: String, adminOrOwner: Boolean): JSONObject = ???

}
