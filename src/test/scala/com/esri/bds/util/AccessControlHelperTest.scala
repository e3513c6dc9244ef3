/*
 * Tests AccessControlHelper, which turns a layer Config and the calling user into ownership where
 * clauses, allow decisions and the options handed to edits. The shared config enables editor
 * tracking with ownership control and names creator as the creator field. Each case changes one
 * setting to show which check stops applying. An anonymous caller is null for the where-clause
 * helpers and None for the allow rules.
 */
package com.esri.bds.util

import com.esri.arcgis.bds.{EditorTracking, ServiceDefinition, ServiceType, UpsertMode, UserInfo}
import com.esri.bds.Config
import com.esri.bds.model.{EditFieldsInfo, EditorTrackingInfo}
import com.esri.bds.util.AccessControlHelper._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AccessControlHelperTest {

  private val owned = EditorTrackingInfo(Some(true), Some(true), Some(false), Some(false), Some(false))
  private val config = Config("OpenSearch", capabilities = "Query", editFieldsInfo = Some(EditFieldsInfo(creatorField = Some("creator"))),
    editorTrackingInfo = owned)
  /**
   * The apostrophe in the name exercises quoting inside the generated SQL literal.
   */
  private val user = UserInfo(isAdminOrOwner = false, "o'neil", Array.empty)
  private val fullEditor = Some(UserInfo(isAdminOrOwner = false, "ed", Array("features:user:fullEdit")))

  @Test def creatorWhereClauses(): Unit = {
    // A user matches rows they created and rows created as esri_anonymous, with the quote in the
    // name doubled.
    val where = Some("creator = 'o''neil' OR creator = 'esri_anonymous'")
    assertEquals(where, userInfoToWhereClauseForQuery(config, user))
    assertEquals(where, userInfoToWhereClauseForDelete(config, user))
    // others allowed to query but not to delete
    val othersQuery = config.copy(editorTrackingInfo = owned.copy(allowOthersToQuery = None))
    // A None allowOthersToQuery counts as allowed and removes the query clause, but deleting is
    // still limited to the user's own rows.
    assertEquals(None, userInfoToWhereClauseForQuery(othersQuery, user))
    assertEquals(where, userInfoToWhereClauseForDelete(othersQuery, user))
    // Allowing others to delete drops the delete clause.
    assertEquals(None, userInfoToWhereClauseForDelete(config.copy(editorTrackingInfo = owned.copy(allowOthersToDelete = Some(true))), user))
    // no clause for admins, anonymous users, without a creator field, or with tracking or ownership off
    assertEquals(None, userInfoToWhereClauseForQuery(config, user.copy(isAdminOrOwner = true)))
    assertEquals(None, userInfoToWhereClauseForDelete(config, null))
    assertEquals(None, userInfoToWhereClauseForQuery(config.copy(editFieldsInfo = None), user))
    assertEquals(None, userInfoToWhereClauseForQuery(config.copy(editorTrackingInfo = owned.copy(enableEditorTracking = None)), user))
    assertEquals(None, userInfoToWhereClauseForDelete(config.copy(editorTrackingInfo = owned.copy(enableOwnershipAccessControl = Some(false))), user))
  }

  @Test def allowRules(): Unit = {
    val some = Some(user)
    val editing = config.copy(capabilities = "Query,Editing")
    // The three edit rules share one pattern. Anonymous callers pass, and a plain user is refused
    // under Query and under Query,Editing. A user with the fullEdit privilege passes only when
    // Editing is listed.
    for (allow <- Seq[(Config, Option[UserInfo]) => Boolean](allowToCreate, allowToUpdate, allowToDelete)) {
      assertTrue(allow(config, None))
      assertFalse(allow(config, some))
      assertFalse(allow(editing, some))
      assertTrue(allow(editing, fullEditor))
      assertFalse(allow(config, fullEditor))
    }
    // Capability names match regardless of case, and each operation needs its own name:
    // Update,Delete does not allow create.
    assertTrue(allowToCreate(config.copy(capabilities = "query,CREATE"), some))
    assertFalse(allowToCreate(config.copy(capabilities = "Update,Delete"), some))
    assertTrue(allowToUpdate(config.copy(capabilities = "Update"), some))
    assertTrue(allowToDelete(config.copy(capabilities = "Delete"), some))
    assertTrue(allowToQuery(config, some))
    // Null capabilities refuse a query by a plain user but not by an admin or owner.
    assertFalse(allowToQuery(config.copy(capabilities = null), some))
    assertTrue(allowToQuery(config.copy(capabilities = null), Some(user.copy(isAdminOrOwner = true))))
    // Both allow-others rules refuse a plain user when tracking forbids others. They pass for
    // anonymous callers, for an empty tracking info and for a full editor under Editing.
    for (allow <- Seq[(Config, Option[UserInfo]) => Boolean](allowOthersToUpdate, allowOthersToDelete)) {
      assertFalse(allow(config, some))
      assertTrue(allow(config, None))
      assertTrue(allow(config.copy(editorTrackingInfo = EditorTrackingInfo()), some))
      assertTrue(allow(editing, fullEditor))
    }
    assertTrue(allowOthersToUpdate(config.copy(editorTrackingInfo = owned.copy(allowOthersToUpdate = Some(true))), some))
    // Each allow-others flag governs only its own operation: allowOthersToDelete does not grant
    // update.
    assertFalse(allowOthersToUpdate(config.copy(editorTrackingInfo = owned.copy(allowOthersToDelete = Some(true))), some))
    assertTrue(allowOthersToDelete(config.copy(editorTrackingInfo = owned.copy(allowOthersToDelete = Some(true))), some))
  }

  @Test def editOptions(): Unit = {
    // Only the first layer's fields supply defaults. A null default and a missing one are both
    // left out, and the second layer's field is ignored.
    val definition = ServiceDefinition("t8acl", ServiceType.FeatureServer, """{"jsonProperties": {"layers": [{"fields": [
      {"name": "kind", "defaultValue": "car"}, {"name": "speed", "defaultValue": null}, {"name": "n", "defaultValue": 3}, {"name": "x"}]},
      {"fields": [{"name": "other", "defaultValue": 1}]}]}}""")
    val withDefs = config.copy(capabilities = "Query,Create", serviceDefinition = Some(definition))
    val options = buildEditOptions(withDefs, Some(user), "trackId")
    assertEquals(user, options.userInfo)
    assertEquals("Query,Create", options.capabilities)
    assertEquals(EditorTracking(true, true, false, false, false), options.editorTracking)
    assertEquals(java.util.Map.of("kind", "car", "n", 3), options.defaultValues)
    // ignoreZeroLengthValues comes out false and the track id field is passed through unchanged.
    assertFalse(options.ignoreZeroLengthValues)
    assertEquals(("trackId", UpsertMode.UpdateOrAppend), (options.upsertTrackIdFieldName, options.upsertMode))
    // no defaults in the definition, and no user
    for (json <- Seq("""{"jsonProperties": {"layers": [{"id": 0}]}}""", """{"jsonProperties": {}}""", "{}"))
      // With no fields, no layers or no jsonProperties, defaultValues is null rather than an empty
      // map.
      assertNull(buildEditOptions(config.copy(serviceDefinition = Some(definition.copy(definitionJson = json))), Some(user), null).defaultValues)
    val anonymous = buildEditOptions(withDefs, None, "trackId")
    // Without a user, user info, editor tracking and defaults are all null, while capabilities and
    // the upsert settings still come through.
    assertNull(anonymous.userInfo)
    assertNull(anonymous.editorTracking)
    assertNull(anonymous.defaultValues)
    assertEquals(("Query,Create", "trackId", UpsertMode.UpdateOrAppend), (anonymous.capabilities, anonymous.upsertTrackIdFieldName, anonymous.upsertMode))
  }
}
