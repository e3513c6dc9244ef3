/*
 * Models date binning settings read from JSON: fixed bins of a unit and count, or calendar bins
 * with an optional timezone, each with an optional offset, wrapped under DateBin.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson ignores unknown JSON properties instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class BinOffset(unit:String = "",
                     number:Int = 0) extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true)
case class FixedBin(unit:String = "",
                    number:Int = 0,
                    offset:Option[BinOffset] = None) extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true)
case class CalendarBin(unit:String = "",
                       timezone:Option[String] = None,
                       offset:Option[BinOffset] = None) extends Json4sLike

/**
 * Marker trait with no members, so one value can hold either wrapper.
 */
trait DateBin

/**
 * The wrapped bin defaults to null rather than an Option, so callers must check it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class DateFixedBin(fixedBin:FixedBin = null) extends Json4sLike with DateBin

@JsonIgnoreProperties(ignoreUnknown = true)
case class DateCalendarBin(calendarBin:CalendarBin = null) extends Json4sLike with DateBin
