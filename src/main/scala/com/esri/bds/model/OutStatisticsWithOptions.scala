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
