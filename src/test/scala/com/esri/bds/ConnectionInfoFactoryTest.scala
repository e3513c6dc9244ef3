/*
 * Tests ConnectionInfoFactory.getInfo against the shared dataspace registry. A managed
 * spatiotemporal store registered with the ArcGIS Data Store provider supplies the cluster name,
 * admin credentials, scheme and machines. Any other lookup falls back to the config file's values.
 * The registry is reached through a singleton, so each test clears it before its own registrations
 * and again afterwards. The fallback test also swaps the factory's private conf field by
 * reflection and restores it in a finally block.
 */
package com.esri.bds

import com.esri.arcgis.bds.{ConnectionInfo, Machine}
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.dataspace.{DataItem, DataItemType}
import com.typesafe.config.ConfigFactory
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{AfterEach, Test}

class ConnectionInfoFactoryTest {

  private val registry = SiteManager.getInstance.getDataspaceManager

  /**
   * Two users are given, and the tests expect the admin's name and password. The second machine
   * has no ports and is expected to take 9300 and 9200. The scheme "HTTPS" is expected back as
   * "https".
   */
  private val spatiotemporal = """{"clusterName": "c1", "dsFeature": "spatioTemporal", "scheme": "HTTPS",
    "users": [{"username": "reader", "password": "r", "role": "user"}, {"username": "adm", "password": "key1", "role": "admin"}],
    "machines": [{"hostName": "n1", "tcpPort": 1, "httpPort": 2}, {"hostName": "n2"}]}"""

  /**
   * The defaults make an item eligible for lookup. The fallback test overrides the provider or the
   * managed flag to make one that is not.
   */
  private def item(path: String, info: String, provider: String = "ArcGIS Data Store", managed: Boolean = true) =
    new DataItem(path, provider, DataItemType("nosql"), new JSONObject(info), managed)

  /**
   * A tuple of plain fields, so assertEquals compares values rather than ConnectionInfo instances.
   */
  private def describe(info: ConnectionInfo) = (info.clusterName, info.userName, info.password, info.scheme, info.machines)

  @AfterEach def clearRegistry(): Unit = registry.clearItems()

  @Test def getInfoFromRegisteredStore(): Unit = {
    registry.clearItems()
    registry.registerItem(item("/t10/relational", """{"clusterName": "rel", "dsFeature": "relational"}"""))
    registry.registerItem(item("/t10/st", spatiotemporal))
    // The relational item is registered first, yet the lookup without a path (next assertion but
    // one) is expected to pick the spatiotemporal one.
    val expected = ("c1", "adm", "key1", "https", Seq(Machine("n1", 1, 2), Machine("n2", 9300, 9200)))
    assertEquals(expected, describe(ConnectionInfoFactory.getInfo(Some("/t10/st"))))
    assertEquals(expected, describe(ConnectionInfoFactory.getInfo()))
    // Two lookups of the same path must return the identical instance, not merely an equal one.
    assertSame(ConnectionInfoFactory.getInfo(Some("/t10/st")), ConnectionInfoFactory.getInfo(Some("/t10/st")))
  }

  @Test def getInfoFallsBackToConfigFile(): Unit = {
    // The test is skipped when DATA_STORE_CONNECTION_INFO holds a non-blank value, because it
    // expects the config file's values.
    assumeTrue(sys.env.get("DATA_STORE_CONNECTION_INFO").forall(_.trim.isEmpty))
    registry.clearItems()
    registry.registerItem(item("/t10/other", spatiotemporal, provider = "Other"))
    registry.registerItem(item("/t10/unmanaged", spatiotemporal, managed = false))
    // The config file supplies no user name or password, so both are expected as null.
    val configFile = ("bds", null, null, "http", Seq(Machine("localhost", 9300, 9200)))
    for (path <- Seq(None, Some("/t10/unknown"), Some("/t10/unmanaged")))
      assertEquals(configFile, describe(ConnectionInfoFactory.getInfo(path)), path.toString)
    // This item is managed and has the right provider but no clusterName, and it still falls back.
    registry.registerItem(item("/t10/broken", """{"dsFeature": "spatioTemporal"}"""))
    assertEquals(configFile, describe(ConnectionInfoFactory.getInfo(Some("/t10/broken"))))
    assertFalse(ConnectionInfoFactory.isAOSS)
    // a config file with the cluster name alone takes the default node and ports
    val confField = ConnectionInfoFactory.getClass.getDeclaredField("conf")
    confField.setAccessible(true)
    val conf = ConnectionInfoFactory.conf
    confField.set(ConnectionInfoFactory, ConfigFactory.parseString("es.cluster.name = bare"))
    try assertEquals(("bare", null, null, "http", Seq(Machine("localhost", 9300, 9200))), describe(ConnectionInfoFactory.getInfo()))
    finally confField.set(ConnectionInfoFactory, conf)
  }
}
