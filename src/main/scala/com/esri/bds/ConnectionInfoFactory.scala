/*
 * Resolves and caches OpenSearch connection settings per data store path. getInfo returns a cached
 * ConnectionInfo or builds one, with every read and write of the cache serialized on one lock. A
 * build first looks for a managed data item and reads its admin credentials, decrypting the
 * password, plus its machines. If that yields nothing or throws, it falls back to the
 * DATA_STORE_CONNECTION_INFO environment variable, then to the es.* keys of the loaded config.
 */
package com.esri.bds

import com.esri.arcgis.bds.{ConnectionInfo, Machine}
import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.dataspace.{DataItem, DataItemFilter}
import com.esri.arcgis.discovery.util.KeyUtil
import com.typesafe.config.ConfigFactory

import scala.collection.concurrent.TrieMap
import scala.collection.JavaConversions.collectionAsScalaIterable
import com.esri.bds.model.{DataItemInfo, Json4sLike}
import com.esri.bds.util.OptionUtils._

object ConnectionInfoFactory {

  val DEFAULT_OPEN_SEARCH_NODE_NAME = "localhost"

  val DEFAULT_OPEN_SEARCH_HTTP_PORT = 9200

  val DEFAULT_OPEN_SEARCH_TCP_PORT = 9300

  val DEFAULT_DATASTORE_PATH = "/nosqlDatabases/AGSDataStore_bigdata_bds_default"

  /**
   * Parsed only on first use, then reused by isAOSS and every fallback build.
   */
  @transient
  private lazy val connectionInfoFromEnvVarOpt = ConnectionInfo
    .parseConnectionInfoFromEnvVar("DATA_STORE_CONNECTION_INFO")

  def isAOSS = {
    connectionInfoFromEnvVarOpt.exists(ConnectionInfo.isAoss)
  }

  private val CONNECTIONS_LOCK = new Object

  /**
   * Keyed by data store path; a path-less getInfo call stores its result under
   * DEFAULT_DATASTORE_PATH.
   */
  private val connections = TrieMap[String, ConnectionInfo]()

  val conf = ConfigFactory.load()

  def addConnection(dataStorePath: String, connection: ConnectionInfo): Unit = {

    CONNECTIONS_LOCK.synchronized {
      connections.put(dataStorePath, connection)
    }
  }

  def getInfo(dataStorePath: Option[String] = None): ConnectionInfo = {

    // The lock keeps the lookup and the put together, so concurrent callers for one missing path
    // cannot both build and overwrite each other.
    CONNECTIONS_LOCK.synchronized {

      // without an explicit path a new connection is always created
      dataStorePath.flatMap(path => connections.get(path)) match {
        case Some(connectionInfo) => connectionInfo
        case None =>
          // add
          val path = dataStorePath.getOrElse(ConnectionInfoFactory.DEFAULT_DATASTORE_PATH)
          // Passes the original Option rather than path: with None, the data item is chosen by the
          // spatio-temporal search, not by matching DEFAULT_DATASTORE_PATH.
          val newConnectionInfo = createConnectionInfo(dataStorePath)
          connections.put(path, newConnectionInfo)
          newConnectionInfo
      }
    }
  }

  // For testing only
  protected[bds] def addTestConnectionInfo(dataStorePath: String, connectionInfo: ConnectionInfo): Unit = {
    CONNECTIONS_LOCK.synchronized {
      connections.put(dataStorePath, connectionInfo)
    }
  }

  private def createConnectionInfo(datastorePath: Option[String]): ConnectionInfo = {

    // Any Throwable falls back to the environment variable or config file, including no item
    // matching an explicit path and a JSON parse failure.
    try

      getBDSDataItem(datastorePath).map { dataItem =>
        val infoJSON = dataItem.getInfo.toString
        val dataItemInfo = Json4sLike.fromJson[DataItemInfo](infoJSON)
        // Takes the first user with role "admin"; with none, user name and password both become
        // null.
        val userName = dataItemInfo.users.find(user => user.role == "admin").map(_.username)
        val encryptedPassword = dataItemInfo.users.find(user => user.role == "admin").map(_.password)
        val decryptedPassword = encryptedPassword.map(KeyUtil.decryptKey)
        val scheme = dataItemInfo.parseHttpScheme
        val connectionInfo = new ConnectionInfo(dataItemInfo.clusterName, userName.orNull, decryptedPassword.orNull, scheme)
        dataItemInfo.machines.foreach { machine =>
          connectionInfo.addMachine(machine.toMachine)
        }
        connectionInfo
      }.getOrElse(buildConnectionInfo)

    catch {
      // An exception thrown by the fallback itself, such as a missing es.cluster.name, is not
      // caught here.
      case t: Throwable => buildConnectionInfo
    }
  }

  private def buildConnectionInfo = {

    connectionInfoFromEnvVarOpt match {
      case Some(connectionInfo) => connectionInfo
      case None => buildConnectionInfoFromConfigFile
    }
  }

  private def buildConnectionInfoFromConfigFile = {

    // es.cluster.name is required, and getString throws if it is absent; the remaining keys are
    // optional.
    val clusterName = conf.getString("es.cluster.name")
    val userName = if (conf.hasPath("es.username")) conf.getString("es.username") else null
    val password = if (conf.hasPath("es.password")) conf.getString("es.password") else null
    val connectionInfo: ConnectionInfo = new ConnectionInfo(clusterName, userName, password, ConnectionInfo.DEFAULT_SCHEME_NAME)
    // Absent keys fall back to the defaults, for example localhost with TCP 9300 and HTTP 9200.
    val hostName = Option(if (conf.hasPath("es.nodes")) conf.getString("es.nodes") else null).getOrElse(DEFAULT_OPEN_SEARCH_NODE_NAME)
    val tcpPort = Option(if (conf.hasPath("es.tcpPort")) conf.getString("es.tcpPort") else null).getInt(DEFAULT_OPEN_SEARCH_TCP_PORT)
    val httpPort = Option(if (conf.hasPath("es.httpPort")) conf.getString("es.httpPort") else null).getInt(DEFAULT_OPEN_SEARCH_HTTP_PORT)
    val machine: Machine = new Machine(hostName, tcpPort, httpPort)
    connectionInfo.addMachine(machine)
    connectionInfo
  }

  private def getBDSDataItem(datastorePath: Option[String]): Option[DataItem] = {
    val dataspaceManager = SiteManager.getInstance.getDataspaceManager
    val managedDataItems = dataspaceManager.findItems(DataItemFilter.newManagedFilter(true)).toList
    // With a path, the first item whose path matches is used; head throws on no match, and orElse
    // then never runs.
    datastorePath.map { path =>
      managedDataItems.filter(dataItem => {
        dataItem.getPath == path
      }).head
    }.orElse {
      val bigDataStores = managedDataItems.filter(dataItem => {
        // The checks run in this order, so the type name and info are read only after their null
        // tests.
        dataItem.getProvider == "ArcGIS Data Store" &&
          dataItem.getType != null &&
          dataItem.getType.getName == "nosql" &&
          dataItem.getInfo != null && {
          val dataItemInfo = Json4sLike.fromJson[DataItemInfo](dataItem.getInfo.toString)
          dataItemInfo.dsFeature == "spatioTemporal"
        }
      })
      bigDataStores.headOption
    }
  }
}
