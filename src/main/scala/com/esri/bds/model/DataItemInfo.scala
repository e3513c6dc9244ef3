package com.esri.bds.model

import com.esri.arcgis.bds.{ConnectionInfo, Machine}
import com.esri.bds.ConnectionInfoFactory
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** The info of a data store item in the host's registry: the cluster it names, its users and its machines.
  *
  * @param dsFeature the kind of data store, e.g. spatioTemporal
  * @param scheme http or https
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemInfo(clusterName: String,
                        dsFeature: String = "",
                        users: Array[DataItemUser] = Array.empty,
                        machines: Array[DataItemMachine] = Array.empty,
                        scheme: Option[String] = None) extends Json4sLike {
  /**
   * scheme in lower case when it is http or https, otherwise the default scheme.
   */
  def parseHttpScheme: String = scheme.map(_.trim.toLowerCase).filter(s => s == "http" || s == "https")
    .getOrElse(ConnectionInfo.DEFAULT_SCHEME_NAME)
}

/**
  * A user of a data store; the password is as the registry keeps it, encrypted.
  *
  * @param role e.g. admin
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemUser(username: String, password: String, role: String) extends Json4sLike

/**
  * A machine of a data store.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DataItemMachine(hostName: String,
                           tcpPort: Int = ConnectionInfoFactory.DEFAULT_OPEN_SEARCH_TCP_PORT,
                           httpPort: Int = ConnectionInfoFactory.DEFAULT_OPEN_SEARCH_HTTP_PORT) extends Json4sLike {
  def toMachine: Machine = new Machine(hostName, tcpPort, httpPort)
}
