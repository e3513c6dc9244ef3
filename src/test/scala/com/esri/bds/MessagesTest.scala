/*
 * Checks message lookups: a key formatted with one argument, the "!key!" placeholder for unknown
 * keys, the default bundle used for an unknown locale, and placeholders for every key when the
 * bundle itself does not exist.
 */
package com.esri.bds

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MessagesTest {

  @Test def bundleLookups(): Unit = {
    val key = "BDS_INVALID_OUT_STATISTICS_JSON"
    val formatted = Messages.getString(key, "[1]")
    assertTrue(formatted.startsWith("Invalid outStatistics") && formatted.endsWith("Received: [1]"), formatted)
    assertEquals("!NO_SUCH_KEY!", Messages.getString("NO_SUCH_KEY"))
    // an unknown locale reads the default bundle
    val unknownLocale = new i18n.Messages("com.esri.bds.messages", Some("xx"))
    // Without arguments the raw pattern is returned. Putting {0} back in place of "[1]" must
    // therefore reproduce it.
    assertEquals(formatted.replace("[1]", "{0}"), unknownLocale.getString(key))
    assertEquals(formatted, unknownLocale.getString(key, "[1]"))
    val noBundle = new i18n.Messages("com.esri.bds.noSuchBundle", None)
    assertEquals("!k!", noBundle.getString("k"))
    assertEquals("!k!", noBundle.getString("k", "p"))
  }
}
