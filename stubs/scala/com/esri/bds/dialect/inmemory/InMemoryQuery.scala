// Part of the stand-in for the "OpenSearch" data-store dialect plug-in, which can't be had: the queries of the
// in-memory dialect (filters, features, statistics and LOD bins) over the features it holds.
package com.esri.bds.dialect.inmemory

import com.esri.arcgis.bds.EsriGeometryType
import com.esri.arcgis.bds.aggregation.util.EsriGeoHashUtils
import com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import com.esri.bds.Config
import com.esri.bds.dialect.QueryDialect
import com.esri.bds.dialect.inmemory.InMemoryDialect.LayerDef
import com.esri.bds.model._
import com.esri.bds.util.{AccessControlHelper, BdsUtils, GeoHashUtils, GeometryUtils, OutFieldsUtils}
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.esri.bds.util.ValidatorUtils._
import com.esri.core.geometry.{Envelope, Envelope2D, Geometry, MultiVertexGeometry, Point, Polygon}
import com.esri.rf.HttpException

import scala.collection.immutable.ListMap
import scala.collection.mutable

private[inmemory] object InMemoryQuery {

  type Row = Map[String, Any]

  /**
    * The features of the layer that match the request's where clause, layer definition, access control, time,
    * spatial filter and search text, in the order they were added.
    */
  def select(config: Config, layer: LayerDef, features: Seq[Feature], request: QueryRequest): Seq[Feature] = {
    val definitionExpression = request.layerDefs.parseLayerDefs.get(layer.id.toString)
    val accessWhere = AccessControlHelper.userInfoToWhereClauseForQuery(config, request.userInfo.orNull)
    val conditions = (request.where.toSeq ++ definitionExpression ++ accessWhere).filter(_.trim.nonEmpty).map(parseWhere(_, layer.fieldNames))
    val spatial = spatialFilter(request)
    val search = searchFilter(layer, request)
    val time = timeFilter(layer, request.time)
    features.filter(f => conditions.forall(_(f.attributes)) && time(f.attributes) && search(f.attributes) &&
      spatial(f.geometry))
  }

  /**
    * The result of a query: a count, LOD bins, statistics or features.
    */
  def query(config: Config, layer: LayerDef, features: Seq[Feature], request: QueryRequest): ResultSet = {
    if (!AccessControlHelper.allowToQuery(config, request.userInfo)) throw new HttpException(403, "Query is not allowed")
    val selected = select(config, layer, features, request)
    val limit = Seq(request.maxRecordCount.getOrElse(0), config.maxRecordCount).filter(_ > 0).reduceOption(_ min _)
      .getOrElse(Int.MaxValue)
    val statistics = request.outStatistics.getOrElse(Array.empty[OutStatistics])
    (request.lod, request.lodType) match {
      case _ if request.returnCountOnly.contains(true) => FeatureSetCountOnly(selected.size.toLong)
      case (Some(lod), Some(lodType)) => aggregate(layer, selected, request, lod.trim.toInt, lodType, statistics, limit)
      case _ if statistics.nonEmpty =>
        val fields = statistics.map(s => Field(s.outStatisticFieldName, statisticFieldType(s), s.outStatisticFieldName))
        FeatureSet(Array(Feature(statisticValues(layer, statistics, selected))), fields, "")
      case _ =>
        val outSR = Option(request.outSR).getOrElse(SR_WGS84)
        val outFields = OutFieldsUtils.getOutFields(request.outFields, layer.fields).getOrElse(Array.empty[Field])
        val fields = layer.fields.filter(f => f.name == layer.objectIdField || outFields.contains(f))
        val returnGeometry = request.returnGeometry.getOrElse(true)
        val out = selected.take(limit).map { f =>
          Feature(ListMap(fields.map(field => field.name -> f.attributes.getOrElse(field.name, null)): _*),
            if (returnGeometry) f.geometry.map(GeometryUtils.project(_, outSR, SR_WGS84)) else None)
        }
        FeatureSet(out.toArray, fields, layer.displayField.map(_.name).getOrElse(""), Some(layer.objectIdField), None,
          outSR, Some(EsriGeometryTypeWrapper(EsriGeometryType.fromString(layer.geometryType))),
          fields.map(f => f.name -> f.alias).toMap, Some(selected.size > limit))
    }
  }

  /**
    * The features binned at the level of detail: one polygon feature per bin with its encoding (Geohash), its
    * number of features (Count) and the asked statistics; with returnFullLodGrid also the empty bins of the
    * request's extent (the world without one).
    */
  private def aggregate(layer: LayerDef, selected: Seq[Feature], request: QueryRequest, lod: Int, lodType: LodType,
                        statistics: Array[OutStatistics], limit: Int): FeatureSet = {
    val outSR = Option(request.outSR).getOrElse(SR_WGS84)
    val isGeohash = lodType == LodType.geohash
    val gridSR = if (isGeohash) SR_WGS84 else Option(request.lodSR).getOrElse(SR_WGS84)
    def encode(x: Double, y: Double): String =
      if (isGeohash) geohash(x, y, lod) else EsriGeoHashUtils.encode(x, y, gridSR, lod, lodType.name)
    val bins = mutable.LinkedHashMap[String, mutable.ArrayBuffer[Feature]]()
    selected.foreach { f =>
      f.geometry.filterNot(_.isEmpty).foreach { g =>
        val center = envelopeOf(GeometryUtils.project(g, gridSR, SR_WGS84)).getCenter
        bins.getOrElseUpdate(encode(center.x, center.y), mutable.ArrayBuffer()) += f
      }
    }
    // the empty bins of a grid larger than the limit are left out, and the result marked as exceeding it
    var exceeded = false
    if (request.returnFullLodGrid.contains(true)) {
      val extent = GeometryUtils.project(wgs84Extent(request).getOrElse(new Envelope(-180, -90, 180, 90)), gridSR, SR_WGS84)
      val (width, height) =
        if (isGeohash) (GeoHashUtils.widthDegrees(lod), GeoHashUtils.heightDegrees(lod))
        else { val size = EsriGeoHashUtils.cellSize(gridSR, lod); (size, size) }
      exceeded = (extent.getWidth / width + 1) * (extent.getHeight / height + 1) > limit
      if (!exceeded) {
        // samples a quarter bin apart meet every bin of the extent but slivers at its edges
        val step = math.min(width, height) / 4
        def samples(min: Double, max: Double) = Iterator.iterate(min)(_ + step).takeWhile(_ < max).toSeq :+ max
        for (y <- samples(extent.getYMin, extent.getYMax); x <- samples(extent.getXMin, extent.getXMax)) {
          bins.getOrElseUpdate(encode(x, y), mutable.ArrayBuffer())
        }
      }
    }
    val features = bins.take(limit).map { case (encoding, members) =>
      val shape =
        if (isGeohash) GeometryUtils.project(polygonOf(GeoHashUtils.decodeEnvelope(encoding)), outSR, SR_WGS84)
        else EsriGeoHashUtils.calculatePolygon(encoding, outSR, lod, lodType.name)
      val attributes = ListMap(QueryDialect.GEOHASH_FIELD_NAME -> encoding, QueryDialect.COUNT_FIELD_NAME -> members.size.toLong) ++
        statisticValues(layer, statistics, members)
      Feature(attributes, if (request.returnGeometry.getOrElse(true)) Some(shape) else None)
    }
    val fields = Array(Field(QueryDialect.GEOHASH_FIELD_NAME, FieldType.EsriString.name, QueryDialect.GEOHASH_FIELD_NAME),
      Field(QueryDialect.COUNT_FIELD_NAME, FieldType.EsriInteger.name, QueryDialect.COUNT_FIELD_NAME)) ++
      statistics.map(s => Field(s.outStatisticFieldName, statisticFieldType(s), s.outStatisticFieldName))
    FeatureSet(features.toArray, fields, QueryDialect.GEOHASH_FIELD_NAME, None, None, outSR,
      Some(EsriGeometryTypeWrapper(EsriGeometryType.esriGeometryPolygon)), fields.map(f => f.name -> f.alias).toMap,
      Some(exceeded || bins.size > limit))
  }

  /**
    * The asked statistics of the features, by output field name; null when no feature has a value. Count and
    * countDistinct take values of any type, the others numbers.
    */
  private def statisticValues(layer: LayerDef, statistics: Array[OutStatistics], features: Seq[Feature]): Row =
    statistics.map { s =>
      val name = layer.fieldNames.find(_.equalsIgnoreCase(s.onStatisticField)).getOrElse(s.onStatisticField)
      val values = features.flatMap(_.attributes.get(name)).filter(_ != null)
      val numbers = values.flatMap(BdsUtils.toDoubleOption)
      lazy val mean = numbers.sum / numbers.size
      lazy val variance = if (numbers.size < 2) 0.0 else numbers.map(v => (v - mean) * (v - mean)).sum / (numbers.size - 1)
      val value: Any = s.statisticType match {
        case StatisticType.Count => values.size.toLong
        case StatisticType.CountDistinct => values.distinct.size.toLong
        case _ if numbers.isEmpty => null
        case StatisticType.Avg => mean
        case StatisticType.Sum => numbers.sum
        case StatisticType.Min => numbers.min
        case StatisticType.Max => numbers.max
        case StatisticType.Var => variance
        case StatisticType.Stddev => math.sqrt(variance)
        case other => throw new UnsupportedOperationException(s"The statistic $other is not supported")
      }
      s.outStatisticFieldName -> value
    }.foldLeft(ListMap.empty[String, Any])(_ + _)

  private def statisticFieldType(statistic: OutStatistics): String = statistic.statisticType match {
    case StatisticType.Count | StatisticType.CountDistinct => FieldType.EsriInteger.name
    case _ => FieldType.EsriDouble.name
  }

  /**
    * The request's geometry as a WGS84 envelope, when it is one.
    */
  private def wgs84Extent(request: QueryRequest): Option[Envelope] = request.geometryEncoded.collect {
    case e: Envelope if !e.isEmpty => GeometryUtils.project(e, SR_WGS84, Option(request.inSR).getOrElse(SR_WGS84))
  }

  /**
    * Intersects with an envelope, or within a distance in kilometers or meters of a point. A feature's envelope
    * stands for a polyline or polygon, and its nearest vertex for its distance.
    */
  private def spatialFilter(request: QueryRequest): Option[Geometry] => Boolean = {
    val inSR = Option(request.inSR).getOrElse(SR_WGS84)
    request.spatialRel.filterNot(_.equalsIgnoreCase(SpatialRel.esriSpatialRelIntersects.name))
      .filterNot(_.equalsIgnoreCase(SpatialRel.esriSpatialRelEnvelopeIntersects.name))
      .foreach(rel => throw new UnsupportedOperationException(s"The spatial relationship $rel is not supported"))
    request.geometryEncoded.filterNot(_.isEmpty) match {
      case None => _ => true
      case Some(_: Envelope) =>
        val extent = wgs84Extent(request).get
        geometry => geometry.exists { g =>
          val e = envelopeOf(g)
          e.xmin <= extent.getXMax && e.xmax >= extent.getXMin && e.ymin <= extent.getYMax && e.ymax >= extent.getYMin
        }
      case Some(point: Point) =>
        val center = GeometryUtils.project(point, SR_WGS84, inSR)
        val distance = request.distance.map(_.trim.toDouble).getOrElse(0.0)
        val km = request.units.getOrElse("esriSRUnit_Meter") match {
          case "esriSRUnit_Kilometer" => distance
          case "esriSRUnit_Meter" => distance / 1000
          case units => throw new UnsupportedOperationException(s"Distances in $units are not supported")
        }
        geometry => geometry.exists(g => vertices(g).exists(v => GeometryUtils.convertToKilometers(center, v) <= km))
      case Some(other) => throw new UnsupportedOperationException(s"Spatial filters by ${other.getType} are not supported")
    }
  }

  private def vertices(geometry: Geometry): Seq[Point] = geometry match {
    case p: Point => Seq(p)
    case m: MultiVertexGeometry => (0 until m.getPointCount).map(m.getPoint)
    case other =>
      val e = envelopeOf(other)
      Seq(new Point(e.xmin, e.ymin), new Point(e.xmax, e.ymax))
  }

  /**
    * searchText as a whole value (contains: within a value) of searchFields, ignoring case; string fields, and
    * numeric ones for numeric text.
    */
  private def searchFilter(layer: LayerDef, request: QueryRequest): Row => Boolean = request.searchText.map(_.trim) match {
    case Some(text) if text.nonEmpty =>
      val number = BdsUtils.toDoubleOption(text)
      val fields = OutFieldsUtils.getOutFields(request.searchFields.orElse(Some("*")), layer.fields).getOrElse(Array.empty[Field])
        .filter(f => f.`type` == FieldType.EsriString.name || (number.isDefined && FieldType.isNumeric(FieldType.fromString(f.`type`))))
      row => fields.exists(f => row.get(f.name).exists {
        case null => false
        case s: String => if (request.contains) s.toLowerCase.contains(text.toLowerCase) else s.equalsIgnoreCase(text)
        case v => BdsUtils.toDoubleOption(v) == number
      })
    case _ => _ => true
  }

  /**
    * time is "t" or "t0,t1" in epoch milliseconds ("null" for an open end); a layer without timeInfo ignores it.
    */
  private def timeFilter(layer: LayerDef, time: Option[String]): Row => Boolean = (time, layer.startTimeField) match {
    case (Some(t), Some(startField)) if t.trim.nonEmpty =>
      val bounds = t.split(",").map(v => BdsUtils.toDoubleOption(v))
      val (t0, t1) = (bounds.head.getOrElse(Double.MinValue), bounds.last.getOrElse(Double.MaxValue))
      row => (BdsUtils.toDoubleOption(row.getOrElse(startField, null)),
        BdsUtils.toDoubleOption(row.getOrElse(layer.endTimeField.getOrElse(startField), null))) match {
        case (Some(start), Some(end)) => start <= t1 && end >= t0
        case _ => false
      }
    case _ => _ => true
  }

  /** The bounds of a geometry. */
  def envelopeOf(geometry: Geometry): Envelope2D = {
    val envelope = new Envelope2D()
    geometry.queryEnvelope2D(envelope)
    envelope
  }

  private def polygonOf(envelope: Envelope): Polygon = {
    val polygon = new Polygon()
    polygon.startPath(envelope.getXMin, envelope.getYMin)
    polygon.lineTo(envelope.getXMin, envelope.getYMax)
    polygon.lineTo(envelope.getXMax, envelope.getYMax)
    polygon.lineTo(envelope.getXMax, envelope.getYMin)
    polygon
  }

  private val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

  /**
    * The geohash of the given length holding the WGS84 point (lon, lat).
    */
  def geohash(lon: Double, lat: Double, length: Int): String = {
    val ranges = Array(Array(-180.0, 180.0), Array(-90.0, 90.0))
    val hash = new StringBuilder
    var bit = 0
    var char = 0
    while (hash.length < length) {
      val axis = bit % 2
      val mid = (ranges(axis)(0) + ranges(axis)(1)) / 2
      val value = if (axis == 0) lon else lat
      char = char * 2 + (if (value >= mid) 1 else 0)
      if (value >= mid) ranges(axis)(0) = mid else ranges(axis)(1) = mid
      bit += 1
      if (bit % 5 == 0) {
        hash += BASE32(char)
        char = 0
      }
    }
    hash.toString
  }

  private val TOKEN = """\s*(?:([()])|'((?:[^']|'')*)'|(-?\d+(?:\.\d*)?(?:[eE][-+]?\d+)?)|(<>|<=|>=|!=|=|<|>)|([A-Za-z_][\w.]*))""".r

  /**
    * A where clause as a test of a feature's attributes: comparisons (=, <>, !=, <, <=, >, >=) of fields, quoted
    * strings and numbers, joined by AND and OR (AND first) and grouped by parentheses. Two numbers, or a number
    * and a numeric value, compare as numbers, anything else as text; a comparison with a null value is false.
    * Field names ignore case; an unknown field or any other syntax is an IllegalArgumentException.
    */
  def parseWhere(where: String, fieldNames: Seq[String]): Row => Boolean = {
    val tokens = mutable.ArrayBuffer[(Int, String)]()
    var rest: CharSequence = where
    while (rest.toString.trim.nonEmpty) {
      val m = TOKEN.findPrefixMatchOf(rest).getOrElse(throw new IllegalArgumentException(s"Invalid where clause near '${rest.toString.trim}'"))
      val group = (1 to 5).find(m.group(_) != null).get
      tokens += (group -> m.group(group))
      rest = m.after
    }
    var pos = 0
    def next(): (Int, String) = {
      if (pos >= tokens.length) throw new IllegalArgumentException(s"Incomplete where clause '$where'")
      pos += 1
      tokens(pos - 1)
    }
    def isWord(word: String) = pos < tokens.length && tokens(pos)._1 == 5 && tokens(pos)._2.equalsIgnoreCase(word)
    def operand(): Row => Any = next() match {
      case (2, text) => val v = text.replace("''", "'"); _ => v
      case (3, number) => val v = number.toDouble; _ => v
      case (5, name) if !Seq("AND", "OR").exists(_.equalsIgnoreCase(name)) =>
        val field = fieldNames.find(_.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"Unknown field '$name'"))
        row => row.getOrElse(field, null)
      case (_, token) => throw new IllegalArgumentException(s"Unexpected '$token' in where clause '$where'")
    }
    def factor(): Row => Boolean = if (pos < tokens.length && tokens(pos)._2 == "(") {
      pos += 1
      val inner = or()
      if (next()._2 != ")") throw new IllegalArgumentException(s"Missing ')' in where clause '$where'")
      inner
    } else {
      val left = operand()
      val test: Int => Boolean = next() match {
        case (4, "=") => _ == 0
        case (4, "<>") | (4, "!=") => _ != 0
        case (4, "<") => _ < 0
        case (4, "<=") => _ <= 0
        case (4, ">") => _ > 0
        case (4, ">=") => _ >= 0
        case (_, token) => throw new IllegalArgumentException(s"Expected a comparison instead of '$token' in '$where'")
      }
      val right = operand()
      row => compare(left(row), right(row)).exists(test)
    }
    def and(): Row => Boolean = {
      var test = factor()
      while (isWord("AND")) { pos += 1; val (a, b) = (test, factor()); test = row => a(row) && b(row) }
      test
    }
    def or(): Row => Boolean = {
      var test = and()
      while (isWord("OR")) { pos += 1; val (a, b) = (test, and()); test = row => a(row) || b(row) }
      test
    }
    val test = or()
    if (pos < tokens.length) throw new IllegalArgumentException(s"Unexpected '${tokens(pos)._2}' in where clause '$where'")
    test
  }

  private def compare(a: Any, b: Any): Option[Int] = (a, b) match {
    case (null, _) | (_, null) => None
    case _ => (BdsUtils.toDoubleOption(a), BdsUtils.toDoubleOption(b)) match {
      case (Some(x), Some(y)) if a.isInstanceOf[Number] || b.isInstanceOf[Number] => Some(x.compare(y))
      case _ => Some(a.toString.compareTo(b.toString))
    }
  }

}
