// Stand-in for the data-store core library's bin-encoding util (that library can't be had): the square, hexagon
// and triangle bins the stand-in dialect aggregates into, their encodings, centers and shapes. Written from this
// project's caller (aggregation/BinFeature) and the stand-in dialect, not from the real library.
package com.esri.arcgis.bds.aggregation.util

import com.esri.bds.model.LodType
import com.esri.bds.util.GeometryUtils
import com.esri.core.geometry.{Point, Point2D, Polygon, SpatialReference}

/**
  * Bins of level L tile the plane of their spatial reference from its origin. Their size s is the world width over
  * 2^L: 360 / 2^L degrees in a geographic reference, 2 * Pi * 6378137 / 2^L meters otherwise (as LodUtils sizes them).
  *  - square: squares of side s;
  *  - pointyHexagon: hexagons with a vertex at the top, s apart (their width), in axial coordinates (q, r);
  *  - flatHexagon: the pointy grid mirrored in the line y = x, so flat at the top;
  *  - flatTriangle: triangles of side s in rows, alternately pointing up and down, each with a horizontal edge;
  *  - pointyTriangle: the flat grid mirrored in the line y = x, pointing left and right.
  *
  * A bin's encoding is "wkid:i:j": the wkid of the spatial reference of its grid and its two indexes.
  */
object EsriGeoHashUtils {

  private val WORLD_WIDTH_METERS = 2 * math.Pi * 6378137.0

  private val SQRT3 = math.sqrt(3.0)

  /**
    * Width of the bins of level lod in units of sr.
    */
  def cellSize(sr: SpatialReference, lod: Int): Double = {
    val worldWidth = if (sr.getCoordinateSystemType == SpatialReference.Type.Geographic) 360.0 else WORLD_WIDTH_METERS
    worldWidth / math.pow(2, lod)
  }

  /**
    * The encoding of the bin holding the point (x, y) of sr.
    */
  def encode(x: Double, y: Double, sr: SpatialReference, lod: Int, lodType: String): String = {
    val (shape, mirrored) = shapeOf(lodType)
    val s = cellSize(sr, lod)
    val (u, v) = if (mirrored) (y, x) else (x, y)
    val (i, j) = shape match {
      case LodType.square => (math.floor(u / s).toLong, math.floor(v / s).toLong)
      case LodType.pointyHexagon =>
        val r = v / (s * SQRT3 / 2)
        cubeRound(u / s - r / 2, r)
      case _ =>
        val h = s * SQRT3 / 2
        val (t, w) = (u / (s / 2), v / h)
        val (k, row) = (math.floor(t).toLong, math.floor(w).toLong)
        val (fx, fy) = (t - k, w - row)
        // triangle k takes the point unless it lies beyond k's slanted left edge, in triangle k - 1
        val inK = if (Math.floorMod(k + row, 2L) == 0) fy <= fx else fy >= 1 - fx
        (if (inK) k else k - 1, row)
    }
    s"${GeometryUtils.getSrId(sr, makeGeographicEven = false)}:$i:$j"
  }

  /**
    * Center of the bin with the given encoding, in sr.
    *
    * @param encoding as encode gives it
    * @param sr the spatial reference of the result
    * @param lod the level of detail of the bin
    * @param lodType square, flatHexagon, pointyHexagon, flatTriangle or pointyTriangle
    */
  def calculateCenterPoint(encoding: String, sr: SpatialReference, lod: Int, lodType: String): Point2D = {
    val (binSR, vertices) = binVertices(encoding, lod, lodType)
    val center = new Point(vertices.map(_._1).sum / vertices.length, vertices.map(_._2).sum / vertices.length)
    val projected = GeometryUtils.project(center, sr, binSR)
    new Point2D(projected.getX, projected.getY)
  }

  /**
    * Shape of the bin with the given encoding, in sr: one ring, clockwise.
    */
  def calculatePolygon(encoding: String, sr: SpatialReference, lod: Int, lodType: String): Polygon = {
    val (binSR, vertices) = binVertices(encoding, lod, lodType)
    val polygon = new Polygon()
    polygon.startPath(vertices.head._1, vertices.head._2)
    vertices.tail.foreach { case (x, y) => polygon.lineTo(x, y) }
    GeometryUtils.project(polygon, sr, binSR)
  }

  /**
    * The grid's spatial reference and the bin's vertices in it, clockwise.
    */
  private def binVertices(encoding: String, lod: Int, lodType: String): (SpatialReference, Seq[(Double, Double)]) = {
    val (binSR, i, j) = encoding.split(":") match {
      case Array(wkid, i, j) => (SpatialReference.create(wkid.toInt), i.toLong, j.toLong)
      case _ => throw new IllegalArgumentException(s"Invalid bin encoding '$encoding'")
    }
    val (shape, mirrored) = shapeOf(lodType)
    val s = cellSize(binSR, lod)
    // counter-clockwise in the grid's own frame
    val counterClockwise: Seq[(Double, Double)] = shape match {
      case LodType.square =>
        Seq((i * s, j * s), ((i + 1) * s, j * s), ((i + 1) * s, (j + 1) * s), (i * s, (j + 1) * s))
      case LodType.pointyHexagon =>
        val (cx, cy, radius) = (s * (i + j / 2.0), s * SQRT3 / 2 * j, s / SQRT3)
        (0 until 6).map { k =>
          val angle = math.toRadians(30 + 60 * k)
          (cx + radius * math.cos(angle), cy + radius * math.sin(angle))
        }
      case _ =>
        val (h, left) = (s * SQRT3 / 2, i * s / 2)
        if (Math.floorMod(i + j, 2L) == 0) Seq((left, j * h), (left + s, j * h), (left + s / 2, (j + 1) * h))
        else Seq((left + s / 2, j * h), (left + s, (j + 1) * h), (left, (j + 1) * h))
    }
    // mirroring swaps the coordinates and with them the turning direction
    (binSR, if (mirrored) counterClockwise.map(_.swap) else counterClockwise.reverse)
  }

  /**
    * The grid a LOD type lays out (square, pointyHexagon or flatTriangle) and whether it is mirrored.
    */
  private def shapeOf(lodType: String): (LodType, Boolean) = LodType.fromString(lodType) match {
    case LodType.square => (LodType.square, false)
    case LodType.pointyHexagon => (LodType.pointyHexagon, false)
    case LodType.flatHexagon => (LodType.pointyHexagon, true)
    case LodType.flatTriangle => (LodType.flatTriangle, false)
    case LodType.pointyTriangle => (LodType.flatTriangle, true)
    case _ => throw new IllegalArgumentException(s"No bin grid of LOD type '$lodType'")
  }

  /**
    * The hexagon (q, r) nearest to fractional axial coordinates (x, z), rounded as cube coordinates (x, y, z).
    */
  private def cubeRound(x: Double, z: Double): (Long, Long) = {
    val y = -x - z
    var (rx, ry, rz) = (math.round(x).toDouble, math.round(y).toDouble, math.round(z).toDouble)
    val (dx, dy, dz) = (math.abs(rx - x), math.abs(ry - y), math.abs(rz - z))
    if (dx > dy && dx > dz) rx = -ry - rz
    else if (dy <= dz) rz = -rx - ry
    (rx.toLong, rz.toLong)
  }

}
