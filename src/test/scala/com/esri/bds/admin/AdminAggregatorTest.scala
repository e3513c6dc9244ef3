/*
 * Tests the admin describe and update handlers built from a Config's service definition JSON. A
 * service update is expected to reach layer 0 only, and a layer update only the layer whose id it
 * names. Later describes must show both updates. A dialect name that is not known makes the call
 * throw HttpException. Each test uses its own service name.
 */
package com.esri.bds.admin

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.bds.Config
import com.esri.client.featureserver.{AdminFeatureLayerHandler, AdminFeatureServiceHandler}
import com.esri.rf.HttpException
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AdminAggregatorTest {

  /**
   * Two layers are defined, and only the first has an extent. The service description "Cars" is
   * the value describe must return.
   */
  private def config(name: String) = Config("OpenSearch", serviceDefinition = Some(ServiceDefinition(name, ServiceType.FeatureServer,
    """{"serviceDescription": "Cars", "jsonProperties": {"layers": [{"id": 0, "name": "Cars", "extent": {"xmin": 0, "ymin": 0}},
      {"id": 1, "name": "Trucks"}]}}""")))

  @Test def serviceDescribeAndUpdate(): Unit = {
    val handler: AdminFeatureServiceHandler = AdminFeatureServiceAggregator(config("t8service"))
    val described = handler.describe("tid", "t8service")
    assertEquals("Cars", described.getString("serviceDescription"))
    assertEquals(2, described.getJSONObject("jsonProperties").getJSONArray("layers").length)
    // The test expects this service update to change layer 0's name and to replace its extent's
    // xmin with -1. Layer 1 must stay as it was.
    val updated = handler.updateDefinition("gp", "header", "token", "key", "trust", "admin", false, "tid", "t8service",
      new JSONObject("""{"name": "Cars 2", "extent": {"xmin": -1}}"""))
    assertEquals("Cars 2", updated.getString("name"))
    val layers = handler.describe("tid", "t8service").getJSONObject("jsonProperties").getJSONArray("layers")
    assertEquals("Cars 2", layers.getJSONObject(0).getString("name"))
    assertEquals(-1, layers.getJSONObject(0).getJSONObject("extent").getInt("xmin"))
    assertEquals("Trucks", layers.getJSONObject(1).getString("name"))
    // The aggregator is built from a copy of the config with an unknown dialect; the failure must
    // come at describe.
    assertThrows(classOf[HttpException], () => AdminFeatureServiceAggregator(config("t8service").copy(dialect = "Nope")).describe("tid", "t8service"))
  }

  @Test def layerDescribeAndUpdate(): Unit = {
    val handler: AdminFeatureLayerHandler = AdminFeatureLayerAggregator(config("t8layer"))
    assertEquals("Trucks", handler.describeLayer("tid", "t8layer", 1).getString("name"))
    assertEquals("Cars", handler.describeLayer("tid", "t8layer", 0).getString("name"))
    // The service name argument is null and the layer id is 1. The returned layer keeps its name
    // "Trucks" and gains the new description.
    val updated = handler.updateDefinition("gp", "header", "token", "key", "trust", false, "base", "tid", null, 1,
      new JSONObject("""{"description": "Big"}"""), "json")
    assertEquals(("Trucks", "Big"), (updated.getString("name"), updated.getString("description")))
    assertEquals("Big", handler.describeLayer("tid", "t8layer", 1).getString("description"))
    // The description must not leak onto layer 0.
    assertFalse(handler.describeLayer("tid", "t8layer", 0).has("description"))
    assertThrows(classOf[HttpException], () => AdminFeatureLayerAggregator(config("t8layer").copy(dialect = "")).describeLayer("tid", "t8layer", 0))
  }
}
