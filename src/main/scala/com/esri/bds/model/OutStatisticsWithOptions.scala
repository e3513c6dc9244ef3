package com.esri.bds.model

/**
  * Specifies a statistic to calculate.
  *
  * @param statisticType the type of statistic to calculate
  * @param onStatisticField the field to perform the statistical operation on
  * @param outStatisticFieldName the name of the output statistic field
  */
case class OutStatisticsWithOptions(statisticType: StatisticType,
                                    onStatisticField: Option[String] = None,
                                    outStatisticFieldName: Option[String] = None) extends Json4sLike

/**
  * A statistic to calculate, with both field names settled.
  *
  * @param statisticType the type of statistic to calculate
  * @param onStatisticField the field to perform the statistical operation on
  * @param outStatisticFieldName the name of the output statistic field
  */
case class OutStatistics(statisticType: StatisticType,
                         onStatisticField: String,
                         outStatisticFieldName: String) extends Json4sLike

/**
  * Statistic type; name and toString give its name in request JSON.
  */
sealed trait StatisticType {
  def name: String

  override def toString: String = name
}

object StatisticType {
  case object Avg extends StatisticType { val name = "avg" }
  case object Var extends StatisticType { val name = "var" }
  case object Count extends StatisticType { val name = "count" }
  case object CountDistinct extends StatisticType { val name = "countDistinct" }
  case object Max extends StatisticType { val name = "max" }
  case object Min extends StatisticType { val name = "min" }
  case object Stddev extends StatisticType { val name = "stddev" }
  case object Sum extends StatisticType { val name = "sum" }
  case object CentroidAggregate extends StatisticType { val name = "CentroidAggregate" }
  case object EnvelopeAggregate extends StatisticType { val name = "EnvelopeAggregate" }
  case object ConvexHullAggregate extends StatisticType { val name = "ConvexHullAggregate" }
  case object Unknown extends StatisticType { val name = "unknown" }

  private val values = Seq(Avg, Var, Count, CountDistinct, Max, Min, Stddev, Sum,
    CentroidAggregate, EnvelopeAggregate, ConvexHullAggregate)

  /**
   * Matching ignores case, so "AVG" gives Avg. Null or any other text gives Unknown.
   */
  def fromString(str: String): StatisticType = values.find(_.name.equalsIgnoreCase(str)).getOrElse(Unknown)
}
