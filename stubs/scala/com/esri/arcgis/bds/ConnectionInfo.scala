// Stand-in for the data-store core library's cluster connection description.
// That library can't be had; this is written from this project's callers only.
package com.esri.arcgis.bds

import org.json.JSONObject

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

case class Machine(hostName: String, tcpPort: Int, httpPort: Int)

/**
 * How to reach a cluster: its name, credentials (null when none), the HTTP scheme, and its nodes.
 */
class ConnectionInfo(val clusterName: String, val userName: String, val password: String, val scheme: String) {

  private val machineList = ArrayBuffer[Machine]()

  def addMachine(machine: Machine): Unit = synchronized {
    machineList += machine
  }

  def machines: Seq[Machine] = synchronized {
    machineList.toList
  }
}

object ConnectionInfo {

  val DEFAULT_SCHEME_NAME = "http"

  /**
   * Reads a connection from the named environment variable. Its value is JSON text:
   * {{{
   * {"clusterName": "c1", "username": "u", "password": "p", "scheme": "https",
   *  "machines": [{"hostName": "node1", "tcpPort": 9300, "httpPort": 9200}]}
   * }}}
   * clusterName and at least one machine with all three members are required; username and password
   * may be left out (null), and scheme defaults to DEFAULT_SCHEME_NAME.
   *
   * @return None when the variable is unset or blank, or its value does not fit the shape above
   */
  def parseConnectionInfoFromEnvVar(name: String): Option[ConnectionInfo] =
    sys.env.get(name).filter(_.trim.nonEmpty).flatMap(parseConnectionInfo)

  /** Parses the JSON text described above. */
  def parseConnectionInfo(json: String): Option[ConnectionInfo] = Try {
    val obj = new JSONObject(json)
    val scheme = obj.optString("scheme", "")
    val info = new ConnectionInfo(obj.getString("clusterName"), obj.optString("username", null),
      obj.optString("password", null), if (scheme.trim.isEmpty) DEFAULT_SCHEME_NAME else scheme)
    val machines = obj.getJSONArray("machines")
    require(machines.length > 0, "no machines")
    for (i <- 0 until machines.length) {
      val m = machines.getJSONObject(i)
      info.addMachine(Machine(m.getString("hostName"), m.getInt("tcpPort"), m.getInt("httpPort")))
    }
    info
  }.toOption

  /**
   * True when the cluster is an Amazon OpenSearch Serverless collection, decided by its nodes: any
   * node whose host name ends with ".aoss.amazonaws.com" (ignoring case and a trailing dot) makes it one.
   */
  def isAoss(connectionInfo: ConnectionInfo): Boolean =
    connectionInfo != null && connectionInfo.machines.exists { m =>
      m.hostName != null && m.hostName.trim.toLowerCase.stripSuffix(".").endsWith(".aoss.amazonaws.com")
    }
}
