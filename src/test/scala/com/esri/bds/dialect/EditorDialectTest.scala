/*
 * Tests EditorDialect edits on a point layer and checks each one through later queries. It covers
 * adds, updates, deletes by where clause, calculated updates, applyEdits with its JSON output and
 * rollback, and owner-restricted deletes under editor tracking. Each test uses its own service
 * name. The expected object ids start at 1 in each of them.
 */
package com.esri.bds.dialect

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType, UserInfo}
import com.esri.arcgis.st.geometry.{GeometryType, MapGeometry, Point}
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EditorDialectTest {

  /**
   * OBJECTID is the object id field. The creator field is declared in editFieldsInfo, and the
   * owner test relies on it.
   */
  private def config(name: String) = Config("OpenSearch", GeometryType.Point, capabilities = "Query,Create,Update,Delete",
    editFieldsInfo = Some(EditFieldsInfo(creatorField = Some("creator"))),
    serviceDefinition = Some(ServiceDefinition(name, ServiceType.FeatureServer, """{"jsonProperties": {"layers": [{"id": 0,
      "geometryType": "esriGeometryPoint", "objectIdField": "OBJECTID", "fields": [{"name": "OBJECTID", "type": "esriFieldTypeOID"},
      {"name": "name"}, {"name": "speed", "type": "esriFieldTypeDouble"}, {"name": "creator"}]}]}}""")))

  /**
   * A feature without OBJECTID at longitude 10, latitude 50 in WGS84. Ids are assigned on add.
   */
  private def feature(name: String, speed: Double) =
    FeatureWithMapGeometry(Map("name" -> name, "speed" -> speed), Some(MapGeometry(Point(10.0, 50.0), SR_WGS84)))

  /**
   * Queries every feature of layer 0, optionally as the given user, and returns the name
   * attributes sorted as strings.
   */
  private def names(config: Config, name: String, user: Option[UserInfo] = None): Seq[Any] =
    QueryDialect.query(config, QueryRequest(Some("json"), name, Some(0), where = Some("1=1"), outFields = Some("*"), userInfo = user))
      .get.asInstanceOf[FeatureSet].features.map(_.attributes("name")).toSeq.sorted(Ordering.by[Any, String](_.toString))

  @Test def editsChangeLaterQueries(): Unit = {
    val c = config("t8edits")
    val added = EditorDialect.addFeatures(c, AddFeaturesRequest("t8edits", 0, Some(Array(feature("a", 1), feature("b", 2), feature("c", 3)))), None, None)
    // Ids follow the order of the added features: a=1, b=2, c=3.
    assertEquals(Seq(1L, 2L, 3L), added.get.addResults.map(_.objectId).toSeq)
    // Only OBJECTID 2's name changes, to "B". Its speed stays 2, which matters for the delete
    // below.
    val updated = EditorDialect.updateFeatures(c, UpdateFeaturesRequest("t8edits", 0,
      Some(Array(FeatureWithMapGeometry(Map("OBJECTID" -> 2, "name" -> "B"), None)))), None, None)
    assertTrue(updated.get.updateResults.forall(_.success))
    // Only c has speed 3, so only id 3 is deleted.
    val deleted = EditorDialect.deleteFeatures(c, QueryRequest(None, "t8edits", Some(0), where = Some("speed >= 3")), None, None, None)
    assertEquals(Seq(3L), deleted.get.deleteResults.map(_.objectId).toSeq)
    // The where clause matches only a (speed 1), so one feature is updated and the names become A
    // and B.
    val calculated = EditorDialect.calculateUpdates(c, CalculateRequest("t8edits", 0, Some("""[{"field": "name", "value": "A"}]"""), Some("speed = 1"), None))
    assertEquals(1L, calculated.updatedFeatureCount)
    assertEquals(Seq("A", "B"), names(c, "t8edits"))
    // an unknown field fails that feature only; an unknown dialect fails before any edit
    val bad = EditorDialect.addFeatures(c, AddFeaturesRequest("t8edits", 0, Some(Array(FeatureWithMapGeometry(Map("nope" -> 1), None)))), None, None)
    // The bad feature gets a 400 error in its add result instead of throwing.
    assertEquals(Some(400), bad.get.addResults.head.error.map(_.code))
    // An unknown dialect throws before anything is added, so the names below are unchanged.
    assertThrows(classOf[HttpException], () => EditorDialect.addFeatures(c.copy(dialect = "Nope"),
      AddFeaturesRequest("t8edits", 0, Some(Array(feature("d", 4)))), None, None))
    assertEquals(Seq("A", "B"), names(c, "t8edits"))
  }

  @Test def applyEditsResultsAndJson(): Unit = {
    val c = config("t8apply")
    EditorDialect.addFeatures(c, AddFeaturesRequest("t8apply", 0, Some(Array(feature("a", 1), feature("b", 2)))), None, None)
    // Adds c as id 3, renames id 1 to "A" and deletes id 2, which leaves the names A and c.
    val edits = EditorDialect.applyEdits(c, ApplyEditsRequest("t8apply", Some(Array(ApplyEdit(0, adds = Some(Array(feature("c", 3))),
      updates = Some(Array(FeatureWithMapGeometry(Map("OBJECTID" -> 1, "name" -> "A"), None))), deletes = Some(Array(2L)))))), None, None).get
    assertTrue(edits.success)
    // toJson(true) lists results per layer, while toJson(false) gives only the overall success.
    assertEquals("""[{"id":0,"addResults":[{"objectId":3,"success":true}],"updateResults":[{"objectId":1,"success":true}],""" +
      """"deleteResults":[{"objectId":2,"success":true}]}]""", edits.toJson(true))
    assertEquals("""{"success": true}""", edits.toJson(false))
    assertEquals(Seq("A", "c"), names(c, "t8apply"))
    // deleting an unknown object id fails, and by default the whole request is rolled back
    val failed = EditorDialect.applyEdits(c, ApplyEditsRequest("t8apply", Some(Array(ApplyEdit(0, deletes = Some(Array(1L, 99L)))))), None, None).get
    assertEquals("""{"success": false}""", failed.toJson(false))
    // The delete of existing id 1 is expected to report 409, and the delete of missing id 99 404.
    // Neither delete stays applied.
    assertEquals(Seq(Some(409), Some(404)), failed.applyEditResultArrayOpt.get.head.deleteResults.get.map(_.error.map(_.code)).toSeq)
    assertEquals(Seq("A", "c"), names(c, "t8apply"))
    // With no per-layer results, even toJson(true) gives only the success flag.
    assertEquals("""{"success": true}""", ApplyEditResults(None, success = true).toJson(true))
  }

  @Test def ownersOnlyDeleteTheirOwnOrAnonymousFeatures(): Unit = {
    // With these editor tracking flags, the test expects a non-owner to see and delete only their
    // own features and anonymous ones.
    val c = config("t8owner").copy(editorTrackingInfo = EditorTrackingInfo(Some(true), Some(true), Some(false), Some(false), Some(false)))
    // The apostrophe in bob's user name checks that owner filtering copes with a quote in the
    // name.
    val bob = Some(UserInfo(isAdminOrOwner = false, "o'bob", Array.empty))
    for ((name, user) <- Seq("alice" -> Some(UserInfo(isAdminOrOwner = false, "alice", Array.empty)), "bob" -> bob, "anon" -> None))
      EditorDialect.addFeatures(c, AddFeaturesRequest("t8owner", 0, Some(Array(feature(name, 1))), user), None, None)
    // Querying as bob returns anon and bob but not alice's feature.
    assertEquals(Seq("anon", "bob"), names(c, "t8owner", bob))
    // A delete of everything as bob must succeed for each feature it touches, and only alice's
    // feature remains afterwards.
    val deleted = EditorDialect.deleteFeatures(c, QueryRequest(None, "t8owner", Some(0), where = Some("1=1"), userInfo = bob), None, None, None)
    assertTrue(deleted.get.deleteResults.forall(_.success))
    assertEquals(Seq("alice"), names(c, "t8owner"))
  }
}
