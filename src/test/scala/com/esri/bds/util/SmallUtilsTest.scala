/*
 * Covers small utilities: out-field selection, font listing, reflection helpers, parsing of
 * level-of-detail and result types, and the space-time statistics accumulator.
 */
package com.esri.bds.util

import com.esri.bds.model._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Gives the reflection test a private method it can only reach through ReflectUtils. reveal
 * returns its argument reversed.
 */
class Hidden {
  private def reveal(text: String): String = text.reverse
}

class SmallUtilsTest {

  private val fields = Array(Field("a", "esriFieldTypeString", "A"), Field("b", "esriFieldTypeInteger", "B"),
    Field("c", "esriFieldTypeDouble", "C"))

  /**
   * Returns the selected field names in order, or None when nothing is selected.
   */
  private def outFields(value: Option[String]) = OutFieldsUtils.getOutFields(value, fields).map(_.map(_.name).toSeq)

  @Test def outFieldsRules(): Unit = {
    // Names match regardless of case and surrounding spaces, unknown names drop out, and the
    // layer's field order wins over the requested order. An asterisk means all fields only when it
    // stands alone, and blank input gives None.
    assertEquals(Some(Seq("a", "b", "c")), outFields(Some(" * ")))
    assertEquals(Some(Seq("b")), outFields(Some("B")))
    assertEquals(Some(Seq("a", "c")), outFields(Some("C , a, zz")))
    assertEquals(Some(Seq("a")), outFields(Some("a,*")))
    assertEquals(Some(Seq()), outFields(Some("zz")))
    assertEquals(None, outFields(Some("  ")))
    assertEquals(None, outFields(None))
  }

  @Test def fontsAndReflection(): Unit = {
    val fonts = MachineUtils.supportedFontsArray
    assertEquals(fonts.mkString(":::"), MachineUtils.supportedFontsString)
    assertEquals(fonts.mkString("|"), MachineUtils.querySupportedFontsString("|"))
    assertTrue(ReflectUtils.instantiate[java.util.ArrayList[String]]("java.util.ArrayList").get.isEmpty)
    assertTrue(ReflectUtils.instantiate[AnyRef]("com.esri.bds.NoSuchClass").isFailure)
    assertEquals("cba", ReflectUtils.reflectMethod[String](new Hidden, "reveal", "abc"))
    // Calling reveal without its argument finds no matching method and throws.
    assertThrows(classOf[NoSuchMethodException], () => ReflectUtils.reflectMethod[String](new Hidden, "reveal"))
  }

  @Test def lodAndResultTypeParsing(): Unit = {
    import LodType._
    // Names parse regardless of case. Anything else, including hexagon and null, is unknown.
    assertEquals(Seq(geohash, flatHexagon, pointyHexagon, square, flatTriangle, pointyTriangle, unknown, unknown),
      Seq("GEOHASH", "flathexagon", "PointyHexagon", "Square", "FLATTRIANGLE", "pointytriangle", "hexagon", null)
        .map(LodType.fromString))
    // An unrecognized name such as tiles, or null, falls back to none.
    assertEquals(Seq(ResultType.none, ResultType.standard, ResultType.tile, ResultType.none, ResultType.none),
      Seq("NONE", "Standard", "TILE", "tiles", null).map(ResultType.fromString))
  }

  @Test def accumulatorKeepsMaxCountAndTimeRange(): Unit = {
    val accumulator = new SpaceTimeStatisticsAccumulator
    assertEquals(SpaceTimeStatistics(0, 0, 0), accumulator.getStatistics)
    Seq(4L, 9L, 2L).foreach(accumulator.count)
    Seq(500L, 200L, 900L).foreach(accumulator.time)
    assertEquals(SpaceTimeStatistics(9, 200, 900), accumulator.getStatistics)
    val before1970 = new SpaceTimeStatisticsAccumulator
    Seq(-500L, -900L).foreach(before1970.time)
    // The time range does not start from zero: negative times give -900 to -500, while the max
    // count stays 0.
    assertEquals(SpaceTimeStatistics(0, -900, -500), before1970.getStatistics)
  }
}
