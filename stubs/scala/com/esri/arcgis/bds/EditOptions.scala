// Stand-in for the data-store core library's user, edit-option and service-definition types.
// That library can't be had; these are written from this project's callers only.
package com.esri.arcgis.bds

/**
 * The user a request runs for; privileges are such as "features:user:fullEdit".
 */
case class UserInfo(isAdminOrOwner: Boolean, username: String, privileges: Array[String])

/**
 * Editor tracking settings a data store applies to edits.
 */
case class EditorTracking(enableEditorTracking: Boolean,
                          enableOwnershipAccessControl: Boolean,
                          allowOthersToQuery: Boolean,
                          allowOthersToUpdate: Boolean,
                          allowOthersToDelete: Boolean)

sealed trait UpsertMode

object UpsertMode {
  /** Every feature is added as a new one. */
  case object Append extends UpsertMode
  /** A feature whose track id already exists replaces it, otherwise it is added. */
  case object UpdateOrAppend extends UpsertMode
}

/**
 * What a data store needs to know to apply an edit: the user (null when anonymous), the layer's
 * capabilities, its editor tracking (null when none), whether empty values are dropped, and the
 * track-id field and mode of upserts. The four reserved parameters hold nothing here: the callers
 * only pass null there, and nothing reads them.
 */
case class EditOptions(userInfo: UserInfo,
                       capabilities: String,
                       editorTracking: EditorTracking = null,
                       reserved1: AnyRef = null,
                       reserved2: AnyRef = null,
                       reserved3: AnyRef = null,
                       reserved4: AnyRef = null,
                       ignoreZeroLengthValues: Boolean = true,
                       upsertTrackIdFieldName: String = null,
                       upsertMode: UpsertMode = UpsertMode.Append) {

  /** Field default values by field name, for the data store to fill into added features; null when none. */
  var defaultValues: java.util.Map[String, AnyRef] = _
}

object EditOptions {
  /** The creator recorded for an edit made without a user. */
  val ESRI_ANONYMOUS = "esri_anonymous"
}

sealed trait ServiceType

object ServiceType {
  case object FeatureServer extends ServiceType
  case object MapServer extends ServiceType
}

/**
 * A stored service definition; definitionJson is JSON text, portalItemId may be null.
 */
case class ServiceDefinition(serviceName: String, serviceType: ServiceType, definitionJson: String,
                             portalItemId: String = null)
