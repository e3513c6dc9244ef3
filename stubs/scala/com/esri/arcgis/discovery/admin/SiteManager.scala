// Stand-in for the host server's site registry of data stores. The host server is not part of this
// build and is not rebuilt: this plain in-memory registry starts empty, and a test or the example
// registers the items the host would know of.
package com.esri.arcgis.discovery.admin

import java.util.concurrent.CopyOnWriteArrayList

import com.esri.arcgis.discovery.admin.dataspace.{DataItem, DataItemFilter}

import scala.collection.JavaConverters._

class SiteManager private () {
  val getDataspaceManager: DataspaceManager = new DataspaceManager
}

object SiteManager {
  private val instance = new SiteManager

  def getInstance: SiteManager = instance
}

/**
 * The registered data items.
 */
class DataspaceManager {

  private val items = new CopyOnWriteArrayList[DataItem]()

  /** The registered items the filter accepts, in registration order. */
  def findItems(filter: DataItemFilter): java.util.Collection[DataItem] =
    items.asScala.filter(filter.accept).toList.asJava

  def registerItem(item: DataItem): Unit = items.add(item)

  def clearItems(): Unit = items.clear()
}
