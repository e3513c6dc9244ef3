/*
 * Tests dialect lookup by name, concurrent provider discovery, and QueryDialect calls that combine
 * every dialect's services. "OpenSearch" and "Elasticsearch" in any letter case resolve to the
 * OpenSearch dialect for the map, query, editor and admin kinds. Lower-case "opensearch", a blank
 * and null all throw HttpException for every kind.
 */
package com.esri.bds.dialect

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.bds.dialect.inmemory.InMemoryDialect
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DialectLookupTest {

  @Test def lookupUpgradesElasticsearchAndRejectsOtherNames(): Unit = {
    for (name <- Seq("OpenSearch", "Elasticsearch", "ELASTICSEARCH")) {
      assertEquals("OpenSearch", Dialect.getMapDialect(name).dialectName)
      assertEquals("OpenSearch", Dialect.getQueryDialect(name).dialectName)
      assertEquals("OpenSearch", Dialect.getEditorDialect(name).dialectName)
      assertEquals("OpenSearch", Dialect.getAdminDialect(name).dialectName)
    }
    for (name <- Seq("opensearch", " ", null)) {
      val e = assertThrows(classOf[HttpException], () => Dialect.getMapDialect(name))
      // The name is interpolated as it was given, so a null appears in the message as 'null'.
      assertEquals(s"Failed to fetch the map dialect for dialect '$name'. The dialect was not found", e.getMessage)
      assertThrows(classOf[HttpException], () => Dialect.getQueryDialect(name))
      assertThrows(classOf[HttpException], () => Dialect.getEditorDialect(name))
      assertThrows(classOf[HttpException], () => Dialect.getAdminDialect(name))
    }
  }

  @Test def concurrentDiscoveryFindsEveryProvider(): Unit = {
    val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
    // 400 tasks on four threads alternate between map and query discovery. Every task must find
    // exactly one provider, OpenSearch, so concurrent discovery may neither lose nor duplicate
    // providers.
    val calls = (1 to 400).map(i => pool.submit(() => (if (i % 2 == 0) DialectDiscovery.discover[MapDialect]
      else DialectDiscovery.discover[QueryDialect]).map(_.dialectName)))
    try calls.foreach(call => assertEquals(Seq("OpenSearch"), call.get))
    finally pool.shutdown()
  }

  @Test def crossDialectCallsMergeSortedByName(): Unit = {
    // Services are registered out of alphabetical order, so the sort assertions below can fail.
    // The t10- filter limits the exact checks to the services registered here.
    for ((name, serviceType) <- Seq("t10-zeta" -> ServiceType.FeatureServer, "t10-alpha" -> ServiceType.MapServer,
      "t10-mid" -> ServiceType.FeatureServer))
      InMemoryDialect.registerService(ServiceDefinition(name, serviceType, "{}"))
    assertTrue(QueryDialect.isHealthy("/t10"))
    val definitions = QueryDialect.getServiceDefinitions("/t10").map(_.serviceName).toSeq
    // The merged list must come back sorted by service name whatever the registration order.
    assertEquals(definitions.sorted, definitions)
    assertEquals(Seq("t10-alpha", "t10-mid", "t10-zeta"), definitions.filter(_.startsWith("t10-")))
    // The optional second argument restricts the result to the one named service.
    assertEquals(Seq("t10-mid"), QueryDialect.getServiceDefinitions("/t10", Some("t10-mid")).map(_.serviceName).toSeq)
    // Each service's type comes back as the service type's name, such as "MapServer".
    val services = QueryDialect.getServices("/t10").map(s => s.name -> s.`type`).toSeq
    assertEquals(services.sortBy(_._1), services)
    assertEquals(Seq("t10-alpha" -> "MapServer", "t10-mid" -> "FeatureServer", "t10-zeta" -> "FeatureServer"),
      services.filter(_._1.startsWith("t10-")))
  }
}
