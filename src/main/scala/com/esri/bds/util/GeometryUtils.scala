package com.esri.bds.util

import com.esri.core.geometry.{Envelope, Envelope2D, Geometry, Line, MapGeometry, MultiPath, MultiPoint, Point, Polygon,
  Polyline, SpatialReference}

import scala.util.Try

/**
  * Geometry helpers of the map and query code. Projection knows geographic coordinates (taken as WGS84 degrees) and
  * spherical Web Mercator (3857, 102100 and their older ids); any other spatial reference is refused.
  */
object GeometryUtils {

  val SR_WGS84: SpatialReference = SpatialReference.create(4326)

  val SR_WEB_MERCATOR: SpatialReference = SpatialReference.create(3857)

  /**
    * The whole world in WGS84.
    */
  val DEFAULT_MAP_GEOMETRY_EXTENT: MapGeometry = new MapGeometry(new Envelope(-180.0, -90.0, 180.0, 90.0), SR_WGS84)

  /**
    * Radius of the Web Mercator sphere in meters.
    */
  private[util] val EARTH_RADIUS = 6378137.0

  /**
    * Mean earth radius in kilometers, for great-circle distances.
    */
  private val MEAN_EARTH_RADIUS_KM = 6371.0088

  /**
    * Web Mercator is square at this latitude; beyond it y grows without bound.
    */
  private val MAX_MERCATOR_LATITUDE = 85.0511287798

  private val WEB_MERCATOR_IDS = Set(3857, 102100, 102113, 900913)

  private def isGeographic(sr: SpatialReference): Boolean =
    sr.getCoordinateSystemType == SpatialReference.Type.Geographic

  private def isWebMercator(sr: SpatialReference): Boolean =
    WEB_MERCATOR_IDS(sr.getID) || WEB_MERCATOR_IDS(sr.getLatestID)

  /**
    * Projects a map geometry to outSR.
    */
  def project(mg: MapGeometry, outSR: SpatialReference): MapGeometry =
    new MapGeometry(project(mg.getGeometry, outSR, mg.getSpatialReference), outSR)

  /**
    * Projects geometry from inSR to outSR, keeping its type. Between two geographic, or two Web Mercator, references,
    * and when either reference is null (unknown), the geometry is returned unchanged. Latitudes beyond ±85.0511 are
    * clamped on the way to Web Mercator.
    */
  def project[T <: Geometry](geometry: T, outSR: SpatialReference, inSR: SpatialReference): T = {
    if (geometry == null || geometry.isEmpty || outSR == null || inSR == null || sameUnits(outSR, inSR)) {
      geometry
    } else {
      Seq(inSR, outSR).find(sr => !isGeographic(sr) && !isWebMercator(sr)).foreach { sr =>
        throw new IllegalArgumentException(s"Projection from or to spatial reference ${sr.getID} is not supported")
      }
      mapCoordinates(geometry, (x, y) => {
        val (lon, lat) = if (isGeographic(inSR)) (x, y) else mercatorToDegrees(x, y)
        if (isGeographic(outSR)) (lon, lat) else degreesToMercator(lon, lat)
      }).asInstanceOf[T]
    }
  }

  private def sameUnits(a: SpatialReference, b: SpatialReference): Boolean =
    a == b || (isGeographic(a) && isGeographic(b)) || (isWebMercator(a) && isWebMercator(b))

  private def degreesToMercator(lon: Double, lat: Double): (Double, Double) = {
    val phi = math.toRadians(math.max(-MAX_MERCATOR_LATITUDE, math.min(MAX_MERCATOR_LATITUDE, lat)))
    (EARTH_RADIUS * math.toRadians(lon), EARTH_RADIUS * math.log(math.tan(math.Pi / 4 + phi / 2)))
  }

  private def mercatorToDegrees(x: Double, y: Double): (Double, Double) =
    (math.toDegrees(x / EARTH_RADIUS), math.toDegrees(2 * math.atan(math.exp(y / EARTH_RADIUS)) - math.Pi / 2))

  /**
    * A new geometry of the same type with every vertex mapped by f. An envelope maps its two corners.
    */
  private def mapCoordinates(geometry: Geometry, f: (Double, Double) => (Double, Double)): Geometry = geometry match {
    case p: Point =>
      val (x, y) = f(p.getX, p.getY)
      new Point(x, y)
    case e: Envelope =>
      val (xmin, ymin) = f(e.getXMin, e.getYMin)
      val (xmax, ymax) = f(e.getXMax, e.getYMax)
      new Envelope(xmin, ymin, xmax, ymax)
    case l: Line =>
      val (startX, startY) = f(l.getStartX, l.getStartY)
      val (endX, endY) = f(l.getEndX, l.getEndY)
      new Line(startX, startY, endX, endY)
    case mp: MultiPoint =>
      val result = new MultiPoint()
      for (i <- 0 until mp.getPointCount) {
        val (x, y) = f(mp.getPoint(i).getX, mp.getPoint(i).getY)
        result.add(x, y)
      }
      result
    case mp: MultiPath =>
      build(mp, paths(mp).map(_.map(f.tupled)))
    case other =>
      throw new IllegalArgumentException(s"Unsupported geometry type ${other.getType}")
  }

  /**
    * The vertices of each path (or ring, without its closing point) of mp.
    */
  private def paths(mp: MultiPath): IndexedSeq[IndexedSeq[(Double, Double)]] =
    (0 until mp.getPathCount).map { i =>
      (mp.getPathStart(i) until mp.getPathEnd(i)).map { j =>
        val p = mp.getPoint(j)
        (p.getX, p.getY)
      }
    }

  /**
    * A new polygon or polyline, like mp, made of the given paths.
    */
  private def build(mp: MultiPath, parts: Seq[Seq[(Double, Double)]]): MultiPath = {
    val result: MultiPath = mp match {
      case _: Polygon => new Polygon()
      case _ => new Polyline()
    }
    parts.filter(_.nonEmpty).foreach { part =>
      result.startPath(part.head._1, part.head._2)
      part.tail.foreach { case (x, y) => result.lineTo(x, y) }
    }
    result
  }

  /**
    * The envelope xmin,ymin,xmax,ymax in sr. A null, blank or malformed bbox gives an empty envelope.
    */
  def fromBBox(bbox: String, sr: SpatialReference): MapGeometry = {
    val values = Option(bbox).map(_.split(",")).filter(_.length == 4)
      .flatMap(parts => Try(parts.map(_.trim.toDouble)).toOption)
    val envelope = values.map { case Array(x1, y1, x2, y2) =>
      new Envelope(math.min(x1, x2), math.min(y1, y2), math.max(x1, x2), math.max(y1, y2))
    }.getOrElse(new Envelope())
    new MapGeometry(envelope, sr)
  }

  /**
    * A WGS84 extent grown by dx on the left and right and by dy at the bottom and top; with snap, clamped to
    * -180..180 and -90..90. An empty extent stays as it is.
    */
  def inflateWGS84(extent: Envelope, dx: Double, dy: Double, snap: Boolean): Envelope = {
    if (extent == null || extent.isEmpty) {
      extent
    } else {
      val (xmin, ymin, xmax, ymax) = (extent.getXMin - dx, extent.getYMin - dy, extent.getXMax + dx, extent.getYMax + dy)
      if (snap) new Envelope(math.max(xmin, -180.0), math.max(ymin, -90.0), math.min(xmax, 180.0), math.min(ymax, 90.0))
      else new Envelope(xmin, ymin, xmax, ymax)
    }
  }

  /**
    * Great-circle distance in kilometers between two WGS84 points (haversine on the mean earth sphere).
    */
  def convertToKilometers(from: Point, to: Point): Double = {
    val (phi1, phi2) = (math.toRadians(from.getY), math.toRadians(to.getY))
    val dPhi = phi2 - phi1
    val dLambda = math.toRadians(to.getX - from.getX)
    val a = math.pow(math.sin(dPhi / 2), 2) + math.cos(phi1) * math.cos(phi2) * math.pow(math.sin(dLambda / 2), 2)
    2 * MEAN_EARTH_RADIUS_KM * math.asin(math.min(1.0, math.sqrt(a)))
  }

  /**
    * Width of the extent in meters at the equator's scale, i.e. its Web Mercator width: a geographic extent 1 degree
    * wide gives about 111319.5 m wherever it lies. The LOD grids are sized at the same scale (see LodUtils).
    */
  def calcExtentWidthInMeters(extent: Envelope, sr: SpatialReference): Double = {
    if (isGeographic(sr)) EARTH_RADIUS * math.toRadians(extent.getWidth)
    else project(extent, SR_WEB_MERCATOR, sr).getWidth
  }

  /**
    * The (latest) wkid of sr. With makeGeographicEven every geographic reference counts as WGS84 and gives 4326.
    */
  def getSrId(sr: SpatialReference, makeGeographicEven: Boolean): Int = {
    if (makeGeographicEven && isGeographic(sr)) 4326
    else if (sr.getLatestID > 0) sr.getLatestID
    else sr.getID
  }

  /**
    * Drops repeated consecutive vertices (equal within the resolution of sr) from each path or ring of a polyline or
    * polygon, and with them paths left with fewer than 2 points and rings with fewer than 3. Other geometries are kept.
    * With rebuildResult the result is always a new geometry; otherwise geometry itself is returned when nothing changed.
    */
  def simplify(geometry: Geometry, sr: SpatialReference, rebuildResult: Boolean): Geometry = geometry match {
    case mp: MultiPath =>
      val tolerance = Option(sr).map(_.getPrecisionDescriptor.getResolution(0)).getOrElse(0.0)
      def same(a: (Double, Double), b: (Double, Double)) =
        math.abs(a._1 - b._1) <= tolerance && math.abs(a._2 - b._2) <= tolerance
      val isPolygon = mp.isInstanceOf[Polygon]
      val original = paths(mp)
      val cleaned = original.map { path =>
        val kept = path.foldLeft(Vector.empty[(Double, Double)]) { (acc, p) =>
          if (acc.nonEmpty && same(acc.last, p)) acc else acc :+ p
        }
        // a ring is stored without its closing point, so trailing copies of the first vertex go too
        if (isPolygon && kept.nonEmpty) kept.take(math.max(1, kept.lastIndexWhere(p => !same(p, kept.head)) + 1))
        else kept
      }.filter(_.size >= (if (isPolygon) 3 else 2))
      if (!rebuildResult && cleaned == original) mp else build(mp, cleaned)
    case other if rebuildResult && other != null => other.copy()
    case other => other
  }

  /**
    * For a geographic sr, moves each part of the geometry (a path or ring, a point, or a whole envelope or line) by a
    * multiple of 360 degrees so that its center lies in -180..180. Parts are moved whole, not cut at the antimeridian.
    * In a projected sr the geometry is returned unchanged.
    */
  def clipAndFoldInto360(geometry: Geometry, sr: SpatialReference): Geometry = {
    def shift(x: Double): Double =
      if (x > 180.0) -360.0 * math.ceil((x - 180.0) / 360.0)
      else if (x < -180.0) 360.0 * math.ceil((-180.0 - x) / 360.0)
      else 0.0
    if (geometry == null || geometry.isEmpty || sr == null || !isGeographic(sr)) {
      geometry
    } else geometry match {
      case _: Point | _: MultiPoint =>
        mapCoordinates(geometry, (x, y) => (x + shift(x), y))
      case mp: MultiPath =>
        build(mp, paths(mp).map { path =>
          val xs = path.map(_._1)
          val dx = shift((xs.min + xs.max) / 2)
          path.map { case (x, y) => (x + dx, y) }
        })
      case _ =>
        val envelope = new Envelope2D()
        geometry.queryEnvelope2D(envelope)
        val dx = shift((envelope.xmin + envelope.xmax) / 2)
        mapCoordinates(geometry, (x, y) => (x + dx, y))
    }
  }

}
