/*
 * Exercises map-service identify and find, plus the HTML popup, each on a small point layer built
 * by ExportMapTest.layer. The identify checks convert a pixel tolerance into map distance through
 * the map extent and the image size, in WGS84 and again in Web Mercator. The find checks cover
 * whole-value and contains matching over the layer's fields. The popup check covers HTML escaping
 * of the first feature returned by a query. The expected sequences keep the layer's insertion
 * order.
 */
package com.esri.bds.dialect

import java.util.Date

import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.model._
import com.esri.bds.util.{FeatureUtils, GeometryUtils}
import com.esri.bds.util.GeometryUtils.{SR_WEB_MERCATOR, SR_WGS84}
import com.esri.core.geometry.{Envelope, Point}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IdentifyFindTest {
  import ExportMapTest.layer

  @Test def identifyFindsFeaturesWithinTolerance(): Unit = {
    // The click is at (10, 50), so the points lie 0, 0.5, 3.0 and 0.2 degrees away. The null name
    // comes back as an empty value string. It is nearer than beta yet listed after it, so results
    // follow insertion order, not distance.
    val c = layer("t5identify", GeometryType.Point, Seq(("alpha", 10.0), ("beta", 10.5), ("gamma", 13.0), (null, 9.8)).map { case (n, x) =>
      (Map[String, Any]("name" -> n, "kind" -> "k"), new Point(x, 50)) })
    // 10 degrees over 100 pixels: 6 pixels are 0.6 degrees of longitude at the point (43 km), 3 pixels 21 km
    val req = IdentifyRequest("t5identify", Some(new Point(10, 50)), "5,45,15,55", imageDisplay = Some("100,100"), tolerance = Some(6),
      returnGeometry = Some(true))
    def values(r: IdentifyRequest) = MapDialect.identify(c, r).get.results.map(_.value).toSeq
    assertEquals(Seq("alpha", "beta", ""), values(req))
    // At 3 pixels the cut is 0.3 degrees, so beta at 0.5 drops out while the null-named point at
    // 0.2 stays.
    assertEquals(Seq("alpha", ""), values(req.copy(tolerance = Some(3))))
    val first = MapDialect.identify(c, req).get.results.head
    // Layer id 0, the layer name with Layer appended, name as the display field, and kind carried
    // into the attributes.
    assertEquals((0, "t5identifyLayer", "name", "k", true), (first.layerId, first.layerName, first.displayFieldName, first.attributes("kind"),
      first.geometry.isDefined))
    assertEquals(None, MapDialect.identify(c, req.copy(returnGeometry = Some(false))).get.results.head.geometry)
    // the point and the map extent in Web Mercator give the same distances
    val e = GeometryUtils.project(new Envelope(5, 45, 15, 55), SR_WEB_MERCATOR, SR_WGS84)
    // Projecting both the click and the extent rescales pixels into metres, and the same two
    // tolerances must still pick the same features.
    val merc = req.copy(sr = SR_WEB_MERCATOR, geometry = Some(GeometryUtils.project(new Point(10, 50), SR_WEB_MERCATOR, SR_WGS84)),
      mapExtent = Seq(e.getXMin, e.getYMin, e.getXMax, e.getYMax).mkString(","))
    assertEquals(Seq("alpha", "beta", ""), values(merc))
    assertEquals(Seq("alpha", ""), values(merc.copy(tolerance = Some(3))))
    // A negative tolerance or a missing geometry gives an empty result list, not a failure.
    assertEquals(Seq(), values(req.copy(tolerance = Some(-1))))
    assertEquals(Seq(), values(req.copy(geometry = None)))
  }

  @Test def findSearchesTextInSearchableFields(): Unit = {
    val c = layer("t5find", GeometryType.Point, Seq(("alpha", "car", 1.5), ("beta", "Bus", 42.0), ("gamma", "carriage", 420.0), (null, "car", 0.0))
      .map { case (n, k, s) => (Map[String, Any]("name" -> n, "kind" -> k, "speed" -> s), new Point(0, 0)) })
    def find(text: String, fields: Option[String] = None, contains: Option[Boolean] = None) =
      // Each hit is reduced to the feature's name, the field that matched and the matched value as
      // text.
      MapDialect.find(c, FindRequest("t5find", Some(text), fields, contains)).get.results.map(r => (r.attributes("name"), r.foundFieldName, r.value)).toSeq
    // Without contains only whole values match, so carriage is skipped, and the null-named feature
    // still matches through kind.
    assertEquals(Seq(("alpha", "kind", "car"), (null, "kind", "car")), find("car"))
    assertEquals(Seq("alpha", "gamma", null), find("car", contains = Some(true)).map(_._1))
    // The query 42 finds the speed 42.0 but not 420.0, and the found value is reported as the text
    // 42.0.
    assertEquals(Seq(("beta", "speed", "42.0")), find("42"))
    // Limiting the search to name leaves kind out, so car matches nothing.
    assertEquals(Seq(), find("car", Some("name")))
    // no searchable field (text over a numeric field), or blank text
    assertEquals(Seq(), find("car", Some("speed")))
    assertEquals(Seq(), find(" "))
  }

  @Test def popupOfFirstFeatureEscaped(): Unit = {
    val c = layer("t5popup", GeometryType.Point, Seq(("<b>a&b</b>", "\"q\" 'x'"), ("other", "k")).map { case (n, k) =>
      (Map[String, Any]("name" -> n, "kind" -> k, "seen" -> 0L), new Point(0, 0)) })
    val set = QueryDialect.query(c, QueryRequest(Some("json"), "t5popup", Some(0), where = Some("1=1"), outFields = Some("*"))).get
    val html = FeatureUtils.getHTMLPopupContents(set.asInstanceOf[FeatureSet])
    // Markup in the name must come out entity-escaped, with rows ending in CRLF.
    assertTrue(html.contains("<td>&lt;b&gt;a&amp;b&lt;/b&gt;</td>\r\n</tr>"), html)
    // Quotes become &quot; and &#39;, and speed, which these features never set, still gets a row
    // with an empty cell.
    for (row <- Seq("kind</td>\r\n<td>&quot;q&quot; &#39;x&#39;<", s"seen</td>\r\n<td>${new Date(0L)}<", "speed</td>\r\n<td><"))
      assertTrue(html.contains(s"<td>$row/td>"), row)
    // Eight rows, no shape row and no trace of the second feature: only the first feature is
    // rendered and its geometry is left out.
    assertEquals((8, false, false), ("<tr".r.findAllIn(html).size, html.contains("shape"), html.contains("other")))
  }
}
