/*
 * Tests LayerDynamicMetadataCache as a keyed map whose put and remove return the previous value,
 * or null when there was none. contains also has a form that takes an age limit in milliseconds.
 * The second test shows that the age limit is inclusive, retrying until one run reads the clock
 * without it ticking.
 */
package com.esri.bds

import com.esri.bds.model.LayerDynamicMetadata
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LayerDynamicMetadataCacheTest {

  @Test def putGetRemoveContains(): Unit = {
    val cache = new LayerDynamicMetadataCache
    val (first, second) = (new LayerDynamicMetadata, new LayerDynamicMetadata)
    assertNull(cache.put("a", first))
    assertSame(first, cache.put("a", second))
    cache.put("b", first)
    assertSame(second, cache.get("a"))
    // A freshly stored entry passes both the plain check and a one-minute age limit.
    assertTrue(cache.contains("a") && cache.contains("a", 60000))
    assertSame(second, cache.remove("a"))
    assertFalse(cache.contains("a") || cache.contains("a", 60000))
    assertNull(cache.get("a"))
    assertNull(cache.remove("a"))
    assertSame(first, cache.get("b"))
  }

  @Test def ageLimitIsInclusive(): Unit = {
    val cache = new LayerDynamicMetadataCache
    var checked = false
    // The loop repeats until a run meets the stable-clock condition below; other runs are
    // discarded unchecked.
    while (!checked) {
      val before = System.currentTimeMillis
      cache.put("a", new LayerDynamicMetadata)
      val stored = System.currentTimeMillis
      Thread.sleep(5)
      val now = System.currentTimeMillis
      // now - stored is the entry's exact age. A limit equal to it must pass, and one millisecond
      // less must fail.
      val (atLimit, belowLimit) = (cache.contains("a", now - stored), cache.contains("a", now - stored - 1))
      // only a run whose clock did not tick during the put and during the checks knows the entry's age exactly
      if (before == stored && System.currentTimeMillis == now) {
        assertTrue(atLimit)
        assertFalse(belowLimit)
        checked = true
      }
    }
  }
}
