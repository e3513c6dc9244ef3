/*
 * Chooses a level of detail (lod) for binning features and draws each bin onto an AWT Graphics.
 * The companion object picks the lod: for geohash it steps up one level at a time while cells stay
 * at least the minimum bin size in pixels, and for other lod types it converts that minimum into
 * the units of a configured spatial reference and delegates to LodUtils. It also maps a 0..1 ratio
 * onto the renderer's min/max colors, outline widths and sizes. An instance holds the chosen lod,
 * a Projector and the geohash cell size in degrees. drawBin turns a bin's weight into that ratio,
 * then draws it as a grid polygon or an oval, with an optional label scaled to fit.
 */
package com.esri.bds.aggregation

import java.awt.geom.Rectangle2D
import java.awt.{BasicStroke, Color, Font, FontMetrics, Graphics, Graphics2D, Point, Polygon, RenderingHints}

import com.esri.bds.Config
import com.esri.bds.model.{AggregationRenderer, ExportMapRequest, Labels, LodType}
import com.esri.bds.util.{BdsUtils, GeoHashUtils, GeometryUtils, LodUtils}
import com.esri.arcgis.st.geometry.{Envelope, SpatialReference}

object AggregationLod {

  /**
   * Fill color for a ratio in 0..1: ratio 0 gives the renderer's min color, ratio 1 its max color,
   * and values in between blend linearly.
   */
  def interpolateColor(ratio: Double, aggregationRenderer: AggregationRenderer): Color = {
    val binRenderer = aggregationRenderer.binRenderer
    val minColor = binRenderer.getMinColor
    val maxColor = binRenderer.getMaxColor
    interpolateColor(ratio, minColor, maxColor)
  }

  /**
   * Outline color, blended the same way between the renderer's min and max outline colors.
   */
  def interpolateOutlineColor(ratio: Double, aggregationRenderer: AggregationRenderer): Color = {
    val binRenderer = aggregationRenderer.binRenderer
    val minOutlineColor = binRenderer.getMinOutlineColor
    val maxOutlineColor = binRenderer.getMaxOutlineColor
    interpolateColor(ratio, minOutlineColor, maxOutlineColor)
  }

  /**
   * Linear blend of outline widths without rounding; for example min 1, max 3 and ratio 0.5 give
   * 2.0.
   */
  def interpolateOutlineWidth(ratio: Double, aggregationRenderer: AggregationRenderer): Double = {
    val binRenderer = aggregationRenderer.binRenderer
    val minOutlineWidth = binRenderer.getMinOutlineWidth
    val maxOutlineWidth = binRenderer.getMaxOutlineWidth
    interpolateDouble(ratio, minOutlineWidth, maxOutlineWidth)
  }

  /**
   * Blends red, green, blue and alpha separately, each rounded to an int; for example red 0 and
   * 255 at ratio 0.5 give 127.5, rounded to 128. Callers keep ratio within 0..1 because Color
   * rejects channels outside 0..255.
   */
  private def interpolateColor(ratio: Double, minColor: Color, maxColor: Color): Color = {
    val r = interpolateInteger(ratio, minColor.getRed, maxColor.getRed)
    val g = interpolateInteger(ratio, minColor.getGreen, maxColor.getGreen)
    val b = interpolateInteger(ratio, minColor.getBlue, maxColor.getBlue)
    val a = interpolateInteger(ratio, minColor.getAlpha, maxColor.getAlpha)
    new Color(r, g, b, a)
  }

  /**
   * Min and max sizes are fractions of the bin's pixel size; for example size 40 with ratios 0.25
   * and 1.0 gives 10..40, and ratio 0.5 then gives 25.
   */
  private def interpolateSize(size: Int, ratio: Double, aggregationRenderer: AggregationRenderer): Int = {
    val binRenderer = aggregationRenderer.binRenderer
    val minSize = math.round(binRenderer.getMinSizeAsRatio * size).toInt
    val maxSize = math.round(binRenderer.getMaxSizeAsRatio * size).toInt
    interpolateInteger(ratio, minSize, maxSize)
  }

  /**
   * Rounds the blended value through Float to the nearest int, so 0.5 rounds up.
   */
  private def interpolateInteger(ratio: Double, min: Integer, max: Integer): Integer = {
    val doubleResult = min * (1 - ratio) + max * ratio
    Math.round(doubleResult.toFloat)
  }

  private def interpolateDouble(ratio: Double, min: Double, max: Double): Double = {
    min * (1 - ratio) + max * ratio
  }

  /**
   * Both branches add lodOffset to the computed lod and normalize the sum. Precondition:
   * minBinSizeInPixels and lodOffset must be defined on the renderer, since Option.get throws
   * NoSuchElementException on None.
   */
  def calcBestLod(lodType: LodType,
                  request: ExportMapRequest,
                  config: Config,
                  mapPixelWidth: Int,
                  mapPixelHeight: Int,
                  extentWGS84: Envelope,
                  extentOut: Envelope,
                  outSR: SpatialReference,
                  aggregationRenderer: AggregationRenderer): AggregationLod = {

    // get minimum bin size in pixels
    val minBinSizeInPixels = aggregationRenderer.minBinSizeInPixels.get
    // The offset is applied after the search, so the sum can leave the searched range; that is why
    // each branch normalizes the sum.
    val lodOffset = aggregationRenderer.lodOffset.get

    if (lodType == LodType.geohash) {
      // for geohash, calculate the best level of detail that satisfied the minimum bin size
      val bestAggLod = calcBestLodRec(lodType, request, mapPixelWidth, mapPixelHeight, extentWGS84, extentOut, outSR,
        minBinSizeInPixels, None)
      // Geohash lods are measured in the request's image SR rather than in one chosen from config.
      val lod = GeoHashUtils.normalizeLod(bestAggLod.lod + lodOffset)
      AggregationLod(lodType, request.imageSR, mapPixelWidth, mapPixelHeight, extentWGS84, extentOut, outSR, lod)
    }
    else {
      val geoHashStyle = aggregationRenderer.getGeoHashStyle
      // The lod SR the renderer's geohash style asks for. LodUtils maps it to the closest entry in
      // config.lodInfos.
      val requestedLodSR = geoHashStyle.calcRequestedLodSR(request.imageSR)

      // find best lodSR from config file based on requested lodSR
      val bestLodInfo = LodUtils.calcBestLodSR(request.imageSR, requestedLodSR, Option(lodType), config.lodInfos)
      val bestLodSR = bestLodInfo.lodSR

      // calc minBinSize in bestLodSR units
      val minBinSize = if (bestLodSR.getCoordinateSystemType == com.esri.arcgis.st.geometry.SpatialReference.Type.Geographic) {
        val extentWidthInMeters = GeometryUtils.calcExtentWidthInMeters(extentOut, outSR)
        minBinSizeInPixels * extentWidthInMeters / mapPixelWidth
      }
      else {
        // Projected lod SRs use the extent's height in that SR's own units per pixel row instead.
        val extentInBestSR = GeometryUtils.project(extentOut, bestLodSR, outSR)
        val extentHeightInSrUnits = extentInBestSR.getHeight
        minBinSizeInPixels * extentHeightInSrUnits / mapPixelHeight
      }

      // calc bestLod using minBinSize and bestLodSR units
      val bestLodSrId = GeometryUtils.getSrId(bestLodSR, makeGeographicEven = true)
      // The lod comes from the minimum bin size in lod SR units, and the SR id is taken with
      // geographic ids made even.
      val bestLod = LodUtils.calcBestLod(minBinSize, lodType, bestLodSrId)
      // Normalized by the chosen lod info's own rules rather than GeoHashUtils.
      val lod = bestLodInfo.normalizeLod(bestLod + lodOffset)
      // Unlike the geohash branch, the lod SR stored here is the best one from config, not the
      // image SR.
      AggregationLod(lodType, bestLodSR, mapPixelWidth, mapPixelHeight, extentWGS84, extentOut, outSR, lod)
    }
  }

  // recursive algorithm to go through each level to find the best match
  private def calcBestLodRec(lodType: LodType,
                             request: ExportMapRequest,
                             mapPixelWidth: Int,
                             mapPixelHeight: Int,
                             extentWGS84: Envelope,
                             extentOut: Envelope,
                             outSR: SpatialReference,
                             minBinSizeInPixels: Int,
                             currentAggLodOption: Option[AggregationLod] = None): AggregationLod = {
    // The search starts at lod 1. If lod 2 is already too small, the result is lod 1 whatever the
    // size of lod 1 cells.
    val currentAggLod = currentAggLodOption.getOrElse(AggregationLod(lodType, request.imageSR, mapPixelWidth, mapPixelHeight,
      extentWGS84, extentOut, outSR, 1))
    // return if we are at the max level
    if (currentAggLod.lod == GeoHashUtils.MAX_HASH_LENGTH) {
      // Stops at the longest geohash, so the recursion depth is bounded.
      return currentAggLod
    }
    // test if the next level does not satisfy the minimum bin size
    val nextAggLod = AggregationLod(lodType, request.imageSR, mapPixelWidth, mapPixelHeight,
      extentWGS84, extentOut, outSR, currentAggLod.lod + 1)
    // Keeps the current level as soon as either dimension of the next level's cell falls below the
    // minimum. For example, with a minimum of 20 px, a next-level cell 15 px wide ends the search.
    // The result is the deepest level whose cells are at least the minimum in both directions.
    if (nextAggLod.calcPixelHeight < minBinSizeInPixels || nextAggLod.calcPixelWidth < minBinSizeInPixels) {
      return currentAggLod
    }
    // else try the next level recursively
    calcBestLodRec(lodType, request, mapPixelWidth, mapPixelHeight, extentWGS84, extentOut, outSR,
      minBinSizeInPixels, Option(nextAggLod))
  }
}

/**
 * One chosen lod together with the map size, the extents in WGS84 and output SR, and the SR in
 * which the lod is defined. Its methods turn weighted bins into shapes on screen.
 */
case class AggregationLod(lodType: LodType,
                          lodSR: SpatialReference,
                          mapPixelWidth: Int,
                          mapPixelHeight: Int,
                          extentWGS84: Envelope,
                          extentOutSR: Envelope,
                          outSR: SpatialReference,
                          lod: Int) {

  /**
   * Maps WGS84 points and output-SR geometry to pixel coordinates for this map size and extent.
   */
  val projector = Projector(mapPixelWidth, mapPixelHeight, extentWGS84, extentOutSR, outSR)
  /**
   * Geohash cell size in degrees at this lod. The geohash drawing paths use it to build each bin's
   * rectangle around its center, and the recursive search uses it to estimate pixel sizes.
   */
  val degreesWidthPerCell: Double = GeoHashUtils.widthDegrees(lod)
  val degreesHeightPerCell: Double = GeoHashUtils.heightDegrees(lod)

  /**
   * Linear estimate from the degrees per pixel of the WGS84 extent, truncated and never below 1.
   * For example a 0.5° cell on a 10°-wide extent drawn 1000 px wide gives 50 px.
   */
  private def calcPixelWidth: Integer = {
    val mapDegreeWidth = extentWGS84.getWidth
    val pixelWidth = (degreesWidthPerCell * mapPixelWidth / mapDegreeWidth).toInt
    Math.max(pixelWidth, 1)
  }

  private def calcPixelHeight: Integer = {
    val mapDegreeHeight = extentWGS84.getHeight
    val pixelHeight = (degreesHeightPerCell * mapPixelHeight / mapDegreeHeight).toInt
    Math.max(pixelHeight, 1)
  }

  /**
   * Clamps the bin's normalized weight to minValue..maxValue, then maps it to a 0..1 ratio that
   * drives color, outline and size. For example min 0, max 100 and weight 150 clamp to 100, giving
   * ratio 1. When maxValue is not above minValue, every bin gets ratio 1.0 and so the max style.
   */
  def drawBin(graphics: Graphics,
              binFeature: BinFeature,
              minValue: Double, maxValue: Double,
              aggregationRenderer: AggregationRenderer): Unit = {

    val value = if (binFeature.normalizedWeight < minValue) {
      minValue
    } else if (binFeature.normalizedWeight > maxValue) {
      maxValue
    } else {
      binFeature.normalizedWeight
    }
    val ratio = if (maxValue > minValue) (value - minValue) / (maxValue - minValue) else 1.0
    val color = AggregationLod.interpolateColor(ratio, aggregationRenderer)
    val outlineColor = AggregationLod.interpolateOutlineColor(ratio, aggregationRenderer)
    val outlineWidth = AggregationLod.interpolateOutlineWidth(ratio, aggregationRenderer)

    // Style "grid" is matched case-insensitively; any other style draws ovals.
    aggregationRenderer.style.toLowerCase() match {
      case "grid" =>
        drawBinAsGrid(graphics, binFeature, ratio, color, outlineColor, outlineWidth, aggregationRenderer)
      case _ =>
        drawBinAsOval(graphics, binFeature, ratio, color, outlineColor, outlineWidth, aggregationRenderer)
    }
  }

  /**
   * Fills and outlines each bin as a polygon, then labels it if the renderer has labels.
   */
  def drawBinAsGrid(graphics: Graphics,
                    binFeature: BinFeature,
                    ratio: Double,
                    color: Color,
                    outlineColor: Color, outlineWidth: Double,
                    aggregationRenderer: AggregationRenderer): Unit = {

    try {

      // Geohash bins form a rectangle of one cell around the center, and its four corners are
      // projected separately.
      val polygons = if (lodType == LodType.geohash) {
        val centerPointWGS84 = binFeature.wgs84CenterPoint

        val pixelPointTL = projector.wgs84PointToScreen(centerPointWGS84.x - 0.5 * degreesWidthPerCell, centerPointWGS84.y + 0.5 * degreesHeightPerCell)
        val pixelPointTR = projector.wgs84PointToScreen(centerPointWGS84.x + 0.5 * degreesWidthPerCell, centerPointWGS84.y + 0.5 * degreesHeightPerCell)
        val pixelPointBR = projector.wgs84PointToScreen(centerPointWGS84.x + 0.5 * degreesWidthPerCell, centerPointWGS84.y - 0.5 * degreesHeightPerCell)
        val pixelPointBL = projector.wgs84PointToScreen(centerPointWGS84.x - 0.5 * degreesWidthPerCell, centerPointWGS84.y - 0.5 * degreesHeightPerCell)

        // A negative width means the right corner projected to the left of the left corner; such
        // bins yield no polygon.
        val widthT = pixelPointTR.x - pixelPointTL.x
        val widthB = pixelPointBR.x - pixelPointBL.x

        // only draw the bin when neither projected edge has a negative width
        if (widthT >= 0 && widthB >= 0) {
          val polygon = new Polygon
          polygon.addPoint(pixelPointTL.x, pixelPointTL.y)
          polygon.addPoint(pixelPointTR.x, pixelPointTR.y)
          polygon.addPoint(pixelPointBR.x, pixelPointBR.y)
          polygon.addPoint(pixelPointBL.x, pixelPointBL.y)
          Array(polygon)
        }
        else {
          Array.empty[Polygon]
        }

      } else {
        // Other lod types use the feature's own polygon, which may project to several screen
        // polygons. Missing or non-polygon geometry draws nothing.
        binFeature.feature.geometry match {
          case Some(polygon: com.esri.arcgis.st.geometry.Polygon) =>
            projector.polygonToScreenPolygons(polygon)
          case _ =>
            Array.empty[Polygon]
        }
      }

      // Assumes the Graphics is a Graphics2D so the stroke and antialiasing can be set.
      val graphics2d = graphics.asInstanceOf[Graphics2D]

      // draw each polygon
      polygons.foreach(polygon => {
        // outline
        if (outlineWidth > 0.0 && outlineColor.getAlpha > 0) {
          // The stroke and antialiasing hint stay set on the shared graphics for later draws. The
          // fill comes after the outline, so it covers the inner half of the stroke.
          graphics2d.setStroke(new BasicStroke(outlineWidth.toFloat))
          graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
          graphics.setColor(outlineColor)
          graphics.drawPolygon(polygon)
        }
        // fill
        if (color.getAlpha > 0) {
          graphics.setColor(color)
          graphics.fillPolygon(polygon)
        }
        // label
        if (aggregationRenderer.labels.isDefined) {
          val bounds = polygon.getBounds2D
          // Triangles are labeled at the mean of their vertices, other shapes at the center of
          // their bounding box.
          val pixelPointCenter = if (lodType == LodType.flatTriangle || lodType == LodType.pointyTriangle) {
            calculateCentroid(polygon)
          } else {
            new Point(bounds.getCenterX.toInt, bounds.getCenterY.toInt)
          }
          drawLabel(binFeature, bounds.getWidth.toFloat, bounds.getHeight.toFloat, graphics, pixelPointCenter, aggregationRenderer)
        }
      })
    }
    catch {
      // Any Throwable raised while projecting or drawing this bin is swallowed, so the remaining
      // bins still draw.
      case e: Throwable =>
      // drawing errors are ignored
    }
  }

  /**
   * Draws the bin as an oval centered on its cell, sized between the renderer's min and max size
   * ratios.
   */
  def drawBinAsOval(graphics: Graphics,
                    binFeature: BinFeature,
                    ratio: Double,
                    color: Color,
                    outlineColor: Color, outlineWidth: Double,
                    aggregationRenderer: AggregationRenderer): Unit = {

    try {
      var ovalPixelPointTL: Point = null
      var ovalPixelPointCenter: Point = null
      var ovalPixelWidth: Int = 0
      var ovalPixelHeight: Int = 0

      if (lodType == LodType.geohash) {
        val centerPointWGS84 = binFeature.wgs84CenterPoint

        ovalPixelPointCenter = projector.wgs84PointToScreen(centerPointWGS84.x, centerPointWGS84.y)
        val pixelPointTL = projector.wgs84PointToScreen(centerPointWGS84.x - 0.5 * degreesWidthPerCell, centerPointWGS84.y + 0.5 * degreesHeightPerCell)
        val pixelPointBR = projector.wgs84PointToScreen(centerPointWGS84.x + 0.5 * degreesWidthPerCell, centerPointWGS84.y - 0.5 * degreesHeightPerCell)

        // Pixel extent from the top-left corner to the bottom-right corner. Screen y grows
        // downward, so the height is normally positive.
        var binWidthPixels = pixelPointBR.x - pixelPointTL.x
        var binHeightPixels = pixelPointBR.y - pixelPointTL.y

        // A copy, so the adjustments below do not change the projected point.
        ovalPixelPointTL = new Point(pixelPointTL)

        // skip bins with a negative projected width
        if (binWidthPixels < 0) {
          // Bins whose projected width is negative are not drawn.
          return
        }
        if (binWidthPixels < 0) {
          binWidthPixels = -binWidthPixels
          ovalPixelPointTL.x = pixelPointBR.x
        }
        // A negative height is made positive, and the top edge moves to the bottom-right corner's
        // y.
        if (binHeightPixels < 0) {
          binHeightPixels = -binHeightPixels
          ovalPixelPointTL.y = pixelPointBR.y
        }

        // interpolate the oval size for this lod
        ovalPixelWidth = AggregationLod.interpolateSize(binWidthPixels, ratio, aggregationRenderer)
        // The oval scales from the bin size by ratio; for example a 40 px bin with size ratios
        // 0.5..1.0 at ratio 0 gives 20 px.
        ovalPixelHeight = AggregationLod.interpolateSize(binHeightPixels, ratio, aggregationRenderer)

        // if the ovalPixelPoint width is different than the binWidth, then we have to tweak the ovalPixelPoint TL to keep the oval centered on the bin
        if (ovalPixelWidth != binWidthPixels) {
          // Moves the top-left corner by half the size difference to keep the oval centered. A 40
          // px bin with a 20 px oval shifts x by round(-10), that is 10 px to the right.
          ovalPixelPointTL.x = ovalPixelPointTL.x - math.round(0.5f * (ovalPixelWidth - binWidthPixels))
        }
        if (ovalPixelHeight != binHeightPixels) {
          ovalPixelPointTL.y = ovalPixelPointTL.y - math.round(0.5f * (ovalPixelHeight - binHeightPixels))
        }

        drawOval(graphics, binFeature, color, outlineColor, outlineWidth, aggregationRenderer, ovalPixelPointCenter, ovalPixelPointTL, ovalPixelWidth, ovalPixelHeight)
      }
      else {
        // Each projected screen polygon gets its own oval, centered on the polygon's bounding box
        // and sized from that box.
        binFeature.feature.geometry match {
          case Some(modelPolygon: com.esri.arcgis.st.geometry.Polygon) =>
            val polygons = projector.polygonToScreenPolygons(modelPolygon)
            polygons.foreach(polygon => {
              val bounds = polygon.getBounds2D
              ovalPixelPointCenter = new Point(bounds.getCenterX.toInt, bounds.getCenterY.toInt)
              ovalPixelWidth = AggregationLod.interpolateSize(math.round(bounds.getWidth).toInt, ratio, aggregationRenderer)
              ovalPixelHeight = AggregationLod.interpolateSize(math.round(bounds.getHeight).toInt, ratio, aggregationRenderer)
              // The top-left corner is the center minus half the oval size, rounded.
              ovalPixelPointTL = new Point(math.round(ovalPixelPointCenter.getX - 0.5 * ovalPixelWidth).toInt,
                math.round(ovalPixelPointCenter.getY - 0.5 * ovalPixelHeight).toInt)
              drawOval(graphics, binFeature, color, outlineColor, outlineWidth, aggregationRenderer, ovalPixelPointCenter, ovalPixelPointTL, ovalPixelWidth, ovalPixelHeight)
            })
          case _ =>
          // ignore - unexpected geometry type
        }
      }
    }
    catch {
      // Only IllegalArgumentException is swallowed here; any other exception reaches the caller.
      case e: IllegalArgumentException =>
      // drawing errors are ignored
    }
  }

  /**
   * Draws the outline first, then the fill, then the label, all on the same top-left box.
   */
  private def drawOval(graphics: Graphics,
                       binFeature: BinFeature,
                       color: Color, outlineColor: Color,
                       outlineWidth: Double,
                       aggregationRenderer: AggregationRenderer,
                       ovalPixelPointCenter: Point,
                       ovalPixelPointTL: Point,
                       ovalPixelWidth: Int, ovalPixelHeight: Int): Unit = {

    if (outlineWidth > 0.0 && outlineColor.getAlpha > 0) {
      graphics.asInstanceOf[Graphics2D].setStroke(new BasicStroke(outlineWidth.toFloat))
      graphics.asInstanceOf[Graphics2D].setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      graphics.setColor(outlineColor)
      graphics.drawOval(ovalPixelPointTL.x, ovalPixelPointTL.y, ovalPixelWidth, ovalPixelHeight)
    }
    // In full lod grid mode only the outline is drawn, and the label shows the bin's encoding.
    if (!aggregationRenderer.getFullLodGrid) {
      graphics.setColor(color)
      graphics.fillOval(ovalPixelPointTL.x, ovalPixelPointTL.y, ovalPixelWidth, ovalPixelHeight)
    }
    if (aggregationRenderer.labels.isDefined) {
      drawLabel(binFeature, ovalPixelWidth.toFloat, ovalPixelHeight.toFloat, graphics, ovalPixelPointCenter, aggregationRenderer)
    }
  }

  private def drawLabel(binFeature: BinFeature,
                        binWidth: Double, binHeight: Double,
                        graphics: Graphics,
                        pixelPointCenter: Point,
                        aggregationRenderer: AggregationRenderer): Unit = {

    val labels: Labels = aggregationRenderer.labels.get
    // The label text is the bin encoding in full lod grid mode, and otherwise the weight in the
    // labels' format.
    val text = if (aggregationRenderer.getFullLodGrid) binFeature.encoding else BdsUtils.formatDouble(binFeature.weight, labels.getFormat)

    setFont(text, binWidth, binHeight, graphics, labels)
    val fontMetrics: FontMetrics = graphics.getFontMetrics
    val bounds: Rectangle2D = fontMetrics.getStringBounds(text, graphics)
    val ascent = fontMetrics.getAscent
    val dx = 0.5 * bounds.getWidth
    // dy places the baseline so that the text box is vertically centered. For example height 20
    // and ascent 15 give dy -5, so the baseline sits 5 px below center.
    val dy = 0.5 * bounds.getHeight - ascent

    graphics.setColor(labels.getColor)
    graphics.drawString(text, pixelPointCenter.x - dx.toInt, pixelPointCenter.y - dy.toInt)
  }

  /**
   * Sets the labels' font, then shrinks it if the text would fill more than 97% of the bin in
   * either direction. It never enlarges the font.
   */
  private def setFont(text: String, binWidth: Double, binHeight: Double, graphics: Graphics, labels: Labels): Unit = {

    val MAX_LABEL_TO_BIN_SIZE_RATIO = 0.97

    // Unrecognized style strings fall back to plain.
    val style = labels.getStyle.toUpperCase match {
      case "BOLD" => Font.BOLD
      case "ITALIC" => Font.ITALIC
      case "BOLD ITALIC" => Font.BOLD + Font.ITALIC
      case "ITALIC BOLD" => Font.BOLD + Font.ITALIC
      case _ => Font.PLAIN
    }
    val initialFontSize = labels.getSize
    val font = new Font(labels.font, style, initialFontSize)
    graphics.setFont(font)

    val textBounds: Rectangle2D = graphics.getFontMetrics(font).getStringBounds(text, graphics)
    val ratioX = textBounds.getWidth / binWidth
    val ratioY = textBounds.getHeight / binHeight

    if (ratioX > MAX_LABEL_TO_BIN_SIZE_RATIO || ratioY > MAX_LABEL_TO_BIN_SIZE_RATIO) {
      val scale = 1.0 / math.max(ratioX, ratioY)
      // Scales by the worse of the two ratios. For example text 60 px wide in a 40 px bin gives
      // ratioX 1.5 and scale 0.667, so a 12 pt font becomes 0.97 × 0.667 × 12 ≈ 7.76 pt.
      val fontSize = (MAX_LABEL_TO_BIN_SIZE_RATIO * scale * initialFontSize).toFloat
      graphics.setFont(graphics.getFont.deriveFont(fontSize))
    }
  }

  /**
   * Mean of the vertices, rounded to whole pixels; for a triangle this equals its geometric
   * centroid.
   */
  private def calculateCentroid(polygon: Polygon): Point = {
    var centroidX = 0.0
    var centroidY = 0.0
    for (i <- 0 until polygon.npoints) {
      centroidX += polygon.xpoints(i).toDouble
      centroidY += polygon.ypoints(i).toDouble
    }
    new Point(math.round(centroidX / polygon.npoints).toInt, math.round(centroidY / polygon.npoints).toInt)
  }

}
