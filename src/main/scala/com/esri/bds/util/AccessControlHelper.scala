/*
 * Decides what a user may do on a feature service and builds the options for its edits. It reads
 * the service's capabilities string, the user's admin or owner status and privileges, and the
 * editor-tracking settings held in Config. The two where-clause builders return a filter that
 * limits a non-privileged user to rows they created or rows with the anonymous creator, and return
 * None whenever ownership-based access control does not apply. buildEditOptions adds the user, the
 * tracking info and any field default values found in the service definition JSON. The private
 * OBAC checks and getFieldArray are shared helpers for the public methods.
 */
package com.esri.bds.util

import java.util.{Map => JavaMap}

import com.esri.arcgis.bds._
import com.esri.bds.Config
import org.json.{JSONArray, JSONObject}

import scala.util.Try

object AccessControlHelper {

  def userInfoToWhereClauseForQuery(config: Config,
                                    userInfo: UserInfo): Option[String] = {
    if (config == null) return None
    // Any exception while looking up the creator field becomes null through Try, so a missing or
    // failing editor-tracking setup adds no filter.
    val creatorFieldName = Try(config.editFieldsInfo.flatMap(_.creatorField).orNull).toOption.orNull
    if (creatorFieldName == null) return None
    // Add where clause if user-based access control enabled
    if (userInfo == null || userInfo.isAdminOrOwner || userInfo.username == null) return None
    if (allowOthersToQueryOBAC(config, userInfo)) return None
    // Single quotes in the username are doubled so the value stays one SQL literal: username a'b
    // gives creator = 'a''b' OR creator = the anonymous marker.
    val where = s"$creatorFieldName = '${userInfo.username.replace("'", "''")}' OR $creatorFieldName = '${EditOptions.ESRI_ANONYMOUS}'"
    Option(where)
  }

  def userInfoToWhereClauseForDelete(config: Config,
                                     userInfo: UserInfo): Option[String] = {
    if (config == null) return None
    val creatorFieldName = Try(config.editFieldsInfo.flatMap(_.creatorField).orNull).toOption.orNull
    if (creatorFieldName == null) return None
    // Add where clause if user-based access control enabled
    if (userInfo == null || userInfo.isAdminOrOwner || userInfo.username == null) return None
    // Uses the delete flag rather than the query flag, so a layer can let others read rows while
    // still limiting deletes to their creator.
    if (allowOthersToDeleteOBAC(config, userInfo)) return None
    val where = s"$creatorFieldName = '${userInfo.username.replace("'", "''")}' OR $creatorFieldName = '${EditOptions.ESRI_ANONYMOUS}'"
    Option(where)
  }

  /**
   * Only the Some branch sets tracking info and field defaults. With no user, EditOptions gets a
   * null user and its own defaults for every argument not named.
   */
  def buildEditOptions(config: Config,
                       userInfo: Option[UserInfo],
                       upsertTrackIdFieldName: String): EditOptions = userInfo match {
    case Some(ui: UserInfo) =>
      // Pass the user and the editor tracking info if user info is provided
      val editorTrackingInfo = config.getEditorTrackingInfo
      val editOptions = EditOptions(ui,
        config.capabilities,
        editorTrackingInfo.toBDS,
        null,
        null,
        null,
        null,
        ignoreZeroLengthValues = false,
        upsertTrackIdFieldName = upsertTrackIdFieldName,
        upsertMode = UpsertMode.UpdateOrAppend
      )
      // Collect field default values from the service definition
      config.serviceDefinition match {
        case Some(definition) =>
          // Only the fields of the first layer in the service definition are read. Invalid
          // definition JSON makes the JSONObject constructor throw out of this method.
          val fieldArray = getFieldArray(definition.definitionJson)
          if (fieldArray != null) {
            val defaultValues: JavaMap[String, AnyRef] = new java.util.HashMap[String, AnyRef]()
            for (fieldIndex <- 0 until fieldArray.length()) {
              val field = fieldArray.getJSONObject(fieldIndex)
              // Example: fields [{name:"a",defaultValue:5},{name:"b",defaultValue:null}] give the
              // map {a -> 5}. JSON null defaults are skipped, and a field with a default but no
              // name makes getString throw.
              if (field.has("defaultValue")) {
                val fieldName = field.getString("name")
                val defaultValue = field.get("defaultValue")
                if ((defaultValue != null) && (defaultValue != JSONObject.NULL)) {
                  defaultValues.put(fieldName, defaultValue)
                }
              }
            }
            // defaultValues is set only when at least one usable default was found, so an empty
            // map never replaces whatever EditOptions held before.
            if (!defaultValues.isEmpty) {
              editOptions.defaultValues = defaultValues
            }
          }
        case None =>
      }
      editOptions
    case _ =>
      // No user info: leave the user unset and use the defaults
      EditOptions(null,
        config.capabilities,
        upsertTrackIdFieldName = upsertTrackIdFieldName,
        upsertMode = UpsertMode.UpdateOrAppend
      )
  }

  def allowToQuery(config: Config, userInfo: Option[UserInfo]): Boolean = {
    // forall on None is true, so a call with no user counts as admin or owner and is always
    // allowed.
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    // Capabilities are matched as lowercase substrings, so "Query,Editing" allows query no matter
    // how it is capitalised. A null capabilities string counts as empty.
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    isAdminOrOwner || capabilities.contains("query")
  }

  def allowToCreate(config: Config, userInfo: Option[UserInfo]): Boolean = {
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    val privileges = userInfo.map(_.privileges).getOrElse(Array.empty[String])
    // Without the "create" capability, a user holding the fullEdit privilege may still create when
    // the service has the "editing" capability.
    isAdminOrOwner || capabilities.contains("create") ||
      ((privileges.contains("features:user:fullEdit") && capabilities.contains("editing")))
  }

  def allowToDelete(config: Config, userInfo: Option[UserInfo]): Boolean = {
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    val privileges = userInfo.map(_.privileges).getOrElse(Array.empty[String])
    isAdminOrOwner || capabilities.contains("delete") ||
      ((privileges.contains("features:user:fullEdit") && capabilities.contains("editing")))
  }

  def allowToUpdate(config: Config, userInfo: Option[UserInfo]): Boolean = {
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    val privileges = userInfo.map(_.privileges).getOrElse(Array.empty[String])
    isAdminOrOwner || capabilities.contains("update") ||
      ((privileges.contains("features:user:fullEdit") && capabilities.contains("editing")))
  }

  def allowOthersToDelete(config: Config, userInfo: Option[UserInfo]): Boolean = {
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    val privileges = userInfo.map(_.privileges).getOrElse(Array.empty[String])
    // Passing userInfo.orNull means an absent user reaches the OBAC check as null, and that check
    // then returns true.
    isAdminOrOwner || allowOthersToDeleteOBAC(config, userInfo.orNull) ||
      ((privileges.contains("features:user:fullEdit") && capabilities.contains("editing")))
  }

  def allowOthersToUpdate(config: Config, userInfo: Option[UserInfo]): Boolean = {
    val isAdminOrOwner = userInfo.forall(_.isAdminOrOwner)
    val capabilities = if (config.capabilities == null) "" else config.capabilities.toLowerCase
    val privileges = userInfo.map(_.privileges).getOrElse(Array.empty[String])
    isAdminOrOwner || allowOthersToUpdateOBAC(config, userInfo.orNull) ||
      ((privileges.contains("features:user:fullEdit") && capabilities.contains("editing")))
  }

  private def allowOthersToQueryOBAC(config: Config, userInfo: UserInfo): Boolean = {
    // A missing user, config or tracking info means ownership rules do not apply, so others are
    // allowed.
    if (userInfo == null || config == null) return true
    val editorTrackingInfo = config.getEditorTrackingInfo
    if (editorTrackingInfo == null) return true
    // Missing flags default to tracking off, ownership control off and others allowed, so only an
    // explicit setup with both switches on can restrict access.
    val enableEditorTracking = OptionUtils.getOrElse(editorTrackingInfo.enableEditorTracking, defaultValue = false)
    val enableOwnershipAccessControl = OptionUtils.getOrElse(editorTrackingInfo.enableOwnershipAccessControl, defaultValue = false)
    val allowOthersToQuery = OptionUtils.getOrElse(editorTrackingInfo.allowOthersToQuery, defaultValue = true)
    // Location tracking services and views are not detected here
    val isLocationTrackingService = false
    val isLocationTrackingView = false
    if (isLocationTrackingService || isLocationTrackingView) {
      if (!userInfo.privileges.contains("portal:user:viewTracks")) return false
    }
    // False only when tracking and ownership control are both on and allowOthersToQuery is false.
    !enableEditorTracking || !enableOwnershipAccessControl || allowOthersToQuery
  }

  private def allowOthersToDeleteOBAC(config: Config, userInfo: UserInfo): Boolean = {
    if (userInfo == null || config == null) return true
    val editorTrackingInfo = config.getEditorTrackingInfo
    if (editorTrackingInfo == null) return true
    val enableEditorTracking = OptionUtils.getOrElse(editorTrackingInfo.enableEditorTracking, defaultValue = false)
    val enableOwnershipAccessControl = OptionUtils.getOrElse(editorTrackingInfo.enableOwnershipAccessControl, defaultValue = false)
    val allowOthersToDelete = OptionUtils.getOrElse(editorTrackingInfo.allowOthersToDelete, defaultValue = true)
    // False only when tracking and ownership control are both on and allowOthersToDelete is false.
    !enableEditorTracking || !enableOwnershipAccessControl || allowOthersToDelete
  }

  private def allowOthersToUpdateOBAC(config: Config, userInfo: UserInfo): Boolean = {
    if (userInfo == null || config == null) return true
    val editorTrackingInfo = config.getEditorTrackingInfo
    if (editorTrackingInfo == null) return true
    val enableEditorTracking = OptionUtils.getOrElse(editorTrackingInfo.enableEditorTracking, defaultValue = false)
    val enableOwnershipAccessControl = OptionUtils.getOrElse(editorTrackingInfo.enableOwnershipAccessControl, defaultValue = false)
    val allowOthersToUpdate = OptionUtils.getOrElse(editorTrackingInfo.allowOthersToUpdate, defaultValue = true)
    // False only when tracking and ownership control are both on and allowOthersToUpdate is false.
    !enableEditorTracking || !enableOwnershipAccessControl || allowOthersToUpdate
  }

  /**
   * Returns null when jsonProperties or layers is absent, or when layers is empty. Callers must
   * check for null before reading the array.
   */
  private def getFieldArray(definitionJsonString: String): JSONArray = {
    var fieldArray: JSONArray = null
    val definitionJson = new JSONObject(definitionJsonString)
    val jsonProperties = definitionJson.optJSONObject("jsonProperties")
    if (jsonProperties != null && jsonProperties != JSONObject.NULL) {
      val layers = jsonProperties.optJSONArray("layers")
      if (layers != null && layers != JSONObject.NULL && !layers.isEmpty) {
        val layerJSONObject = layers.getJSONObject(0)
        fieldArray = layerJSONObject.optJSONArray("fields")
      }
    }
    fieldArray
  }

}
