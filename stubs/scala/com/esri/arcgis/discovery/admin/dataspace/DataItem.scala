// Stand-in for the host server's data item records. The host server is not part of this build; items
// are made and registered (SiteManager.getInstance.getDataspaceManager.registerItem) by a test or the example.
package com.esri.arcgis.discovery.admin.dataspace

import org.json.JSONObject

/**
 * The type of a data item, such as "nosql".
 */
case class DataItemType(name: String) {
  def getName: String = name
}

/**
 * A registered data item.
 *
 * @param path the item path
 * @param provider the name of the software that provides the item
 * @param itemType the item type, or null
 * @param info the item's connection details, or null; its toString is their JSON text
 * @param managed whether the site manages the item
 */
class DataItem(path: String, provider: String, itemType: DataItemType, info: JSONObject, managed: Boolean = true) {
  def getPath: String = path
  def getProvider: String = provider
  def getType: DataItemType = itemType
  def getInfo: JSONObject = info
  def isManaged: Boolean = managed
}

/**
 * Chooses data items.
 */
class DataItemFilter private (managed: Boolean) {
  def accept(item: DataItem): Boolean = item.isManaged == managed
}

object DataItemFilter {
  /** A filter that keeps the managed items (true) or the unmanaged ones (false). */
  def newManagedFilter(managed: Boolean): DataItemFilter = new DataItemFilter(managed)
}
