/*
 * Keeps the latest LayerDynamicMetadata for each data source name in a thread-safe map, stamping
 * each entry with the time it was stored. Callers can test freshness with the two-argument
 * contains before calling get; put and remove return the value they replaced, or null.
 */
package com.esri.bds

import java.util.concurrent.ConcurrentHashMap

import com.esri.bds.model.LayerDynamicMetadata

class LayerDynamicMetadataCache {

  /**
   * timestampMS is the wall-clock time taken when put ran; overwriting a name resets its age.
   */
  case class LayerDynamicMetadataEntry(layerDynamicMetadata: LayerDynamicMetadata, timestampMS: Long)

  private val cache = new ConcurrentHashMap[String, LayerDynamicMetadataEntry]

  def put(dataSourceName: String, layerDynamicMetadata: LayerDynamicMetadata): LayerDynamicMetadata = {
    val entry = LayerDynamicMetadataEntry(layerDynamicMetadata, System.currentTimeMillis)
    val prevEntry = cache.put(dataSourceName, entry)
    if (prevEntry == null) null else prevEntry.layerDynamicMetadata
  }

  def contains(dataSourceName: String, notOlderThanAgeInMS: Long): Boolean = {
    val entry = cache.get(dataSourceName)
    if (entry == null) false
    else {
      // Example: stored at 1000 ms, checked at 1500 ms gives age 500, fresh for any limit of at
      // least 500.
      val ageInMS = System.currentTimeMillis - entry.timestampMS
      ageInMS <= notOlderThanAgeInMS
    }
  }

  /**
   * Ignores age, so a stale entry still counts.
   */
  def contains(dataSourceName: String): Boolean = cache.containsKey(dataSourceName)

  def get(dataSourceName: String): LayerDynamicMetadata = {
    val entry = cache.get(dataSourceName)
    if (entry != null) entry.layerDynamicMetadata else null
  }

  def remove(dataSourceName: String): LayerDynamicMetadata = {
    val prevEntry = cache.remove(dataSourceName)
    if (prevEntry == null) null else prevEntry.layerDynamicMetadata
  }

  def clear(): Unit = cache.clear()

}
