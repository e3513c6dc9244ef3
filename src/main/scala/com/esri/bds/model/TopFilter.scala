package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// groupByFields – list of fields to group by
// topCount – number of top by count records to return
// orderByFields – ordering constraints for records having the same count
@JsonIgnoreProperties(ignoreUnknown = true)
case class TopFilter(
  groupByFields: String = "",
  topCount: Int = 0,
  orderByFields: String = ""
                    ) extends Json4sLike
