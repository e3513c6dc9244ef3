// Stand-in for the "OpenSearch" data-store dialect plug-in, which can't be had: one dialect that keeps the layers'
// features and the service definitions in this process's memory and serves the query, map, editor and admin
// dialect traits from them. What it can't do it refuses with UnsupportedOperationException.
package com.esri.bds.dialect.inmemory

import com.esri.arcgis.bds.{EditOptions, ServiceDefinition, ServiceType, UserInfo}
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.Config
import com.esri.bds.applyEdits.AsyncJobStatus
import com.esri.bds.dialect.{AdminDialect, EditorDialect, MapDialectBase, QueryDialect}
import com.esri.bds.model._
import com.esri.bds.util.{AccessControlHelper, BdsUtils, GeometryUtils}
import com.esri.core.geometry.{Envelope, Geometry, MapGeometry}
import com.esri.rf.HttpException
import org.json.{JSONArray, JSONObject}

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

/**
  * The in-memory dialect "OpenSearch". ServiceLoader makes an instance per dialect trait; all share the state held
  * by the companion object. Layer definitions are the "jsonProperties.layers" of the service definition named as
  * the data source (else of the config's service definition); each layer's features are held per data source and
  * layer id, in WGS84.
  */
class InMemoryDialect extends MapDialectBase with QueryDialect with EditorDialect with AdminDialect {

  import InMemoryDialect._

  override def dialectName: String = NAME

  // the store is this process's memory, so it is reachable under any data store path
  override def isConnected(dataStorePath: String): Boolean = true

  override def isHealthy(dataStorePath: String): Boolean = true

  override def getServiceDefinition(dataStorePath: String, portalItemId: String): Option[ServiceDefinition] =
    services.values.find(d => d.portalItemId != null && d.portalItemId == portalItemId)

  override def getServiceDefinition(dataStorePath: String, serviceName: String, serviceType: ServiceType): Option[ServiceDefinition] =
    services.get(serviceName).filter(_.serviceType == serviceType)

  override def getServiceDefinitions(dataStorePath: String, dataSourceName: Option[String]): Array[ServiceDefinition] =
    services.values.filter(d => dataSourceName.forall(_ == d.serviceName)).toArray

  override def getServices(dataStorePath: String, dataSourceName: Option[String]): Array[Service] =
    getServiceDefinitions(dataStorePath, dataSourceName).map(d => Service(d.serviceName, d.serviceType.toString))

  override def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo] =
    layerDefs(config, dataSourceName).map(l => FeatureLayerInfo(l.id, l.name, Some(l.geometryType))).toArray

  override def getLayerName(config: Config, dataSourceName: String, layerId: Int): String =
    layerDef(config, dataSourceName, layerId).name

  override def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata =
    LayerMetadata(layerDef(config, dataSourceName, layerId).name)

  /**
    * The last edit date; with returnUpdates also the extent and the time extent of the features.
    */
  override def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int,
                                       returnUpdates: Boolean): LayerDynamicMetadata = {
    val layer = layerDef(config, dataSourceName, layerId)
    val store = stores.getOrElse((dataSourceName, layerId), Store())
    val editingInfo = Some(EditingInfo(store.lastEditDate))
    if (!returnUpdates) LayerDynamicMetadata(editingInfo = editingInfo)
    else {
      val envelopes = store.features.flatMap(_.geometry).filterNot(_.isEmpty).map(InMemoryQuery.envelopeOf)
      val times = layer.startTimeField.toSeq.flatMap { start =>
        store.features.flatMap(f => Seq(start, layer.endTimeField.getOrElse(start)).flatMap(f.attributes.get))
          .flatMap(BdsUtils.toDoubleOption).map(_.toLong)
      }
      LayerDynamicMetadata(
        if (envelopes.isEmpty) None else Some(new MapGeometry(new Envelope(envelopes.map(_.xmin).min, envelopes.map(_.ymin).min,
          envelopes.map(_.xmax).max, envelopes.map(_.ymax).max), GeometryUtils.SR_WGS84)),
        if (times.isEmpty) None else Some(Array(times.min, times.max)), editingInfo)
    }
  }

  override def query(config: Config, queryRequest: QueryRequest): Option[ResultSet] = {
    val layerId = queryRequest.layerId.getOrElse(0)
    val layer = layerDef(config, queryRequest.dataSourceName, layerId)
    Some(InMemoryQuery.query(config, layer, features(queryRequest.dataSourceName, layerId), queryRequest))
  }

  override def queryTopFeatures(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    throw new UnsupportedOperationException(s"The in-memory $NAME dialect does not query top features")

  override def queryDateBins(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    throw new UnsupportedOperationException(s"The in-memory $NAME dialect does not query date bins")

  override def getFields(config: Config, dataSourceName: String): Fields = {
    val layer = layerDef(config, dataSourceName, 0)
    Fields(layer.fields, layer.displayField, layer.geometryType)
  }

  /**
    * Checks a where clause (sqlType "where" or none) by parsing it as queries do.
    */
  override def validateSQL(config: Config, request: ValidateSQLRequest): ValidateSQLResponse = {
    if (!request.sqlType.forall(_.equalsIgnoreCase("where")))
      throw new UnsupportedOperationException(s"The in-memory $NAME dialect validates where clauses only")
    val layer = layerDef(config, request.serviceName, request.layerId)
    Try(InMemoryQuery.parseWhere(request.sql.getOrElse(""), layer.fieldNames)) match {
      case Success(_) => ValidateSQLResponse()
      case Failure(e) => ValidateSQLResponse(isValidSQL = false, Some(Array(ValidateSQLError(400, e.getMessage))))
    }
  }

  override def generateRenderer(config: Config, request: GenerateRendererRequest): Option[String] =
    throw new UnsupportedOperationException(s"The in-memory $NAME dialect does not generate renderers")

  override def addFeatures(config: Config, addFeaturesRequest: AddFeaturesRequest, gdbVersion: Option[String],
                           rollbackOnFailure: Option[Boolean]): Option[AddResults] = {
    val request = addFeaturesRequest
    val layer = editLayer(config, request.dataSourceName, request.id, gdbVersion)
    Some(AddResults(transaction[Seq[EditResult]](rollbackOnFailure, identity, _.map(rolledBack)) {
      add(config, layer, request.dataSourceName, request.features.map(_.toSeq).getOrElse(Nil), request.userInfo)
    }.toArray))
  }

  override def updateFeatures(config: Config, updateFeaturesRequest: UpdateFeaturesRequest, gdbVersion: Option[String],
                              rollbackOnFailure: Option[Boolean]): Option[UpdateResults] = {
    val request = updateFeaturesRequest
    val layer = editLayer(config, request.dataSourceName, request.id, gdbVersion)
    Some(UpdateResults(transaction[Seq[EditResult]](rollbackOnFailure, identity, _.map(rolledBack)) {
      update(config, layer, request.dataSourceName, request.features.map(_.toSeq).getOrElse(Nil), request.userInfo)
    }.toArray))
  }

  /**
    * Deletes the features the query selects (restricted further when the user may only delete their own).
    */
  override def deleteFeatures(config: Config, queryRequest: QueryRequest, gdbVersion: Option[String],
                              returnDeleteResults: Option[Boolean], rollbackOnFailure: Option[Boolean]): Option[DeleteResults] = {
    val layerId = queryRequest.layerId.getOrElse(0)
    val layer = editLayer(config, queryRequest.dataSourceName, layerId, gdbVersion)
    val results = transaction[Seq[EditResult]](rollbackOnFailure, identity, _.map(rolledBack)) {
      if (!AccessControlHelper.allowToDelete(config, queryRequest.userInfo)) throw new HttpException(403, "Deleting features is not allowed")
      val ownWhere = AccessControlHelper.userInfoToWhereClauseForDelete(config, queryRequest.userInfo.orNull)
      val where = (queryRequest.where.toSeq ++ ownWhere).filter(_.trim.nonEmpty).map(w => s"($w)").mkString(" AND ")
      if (where.isEmpty && queryRequest.geometryEncoded.isEmpty) throw new HttpException(400, "Deleting needs a where clause or a geometry")
      val selected = InMemoryQuery.select(config, layer, features(queryRequest.dataSourceName, layerId),
        queryRequest.copy(where = Some(where)))
      delete(config, layer, queryRequest.dataSourceName, selected.map(objectId(layer, _)), queryRequest.userInfo)
    }
    Some(DeleteResults(if (returnDeleteResults.getOrElse(true)) results.toArray else Array.empty))
  }

  /**
    * Per layer: the adds, then the updates, then the deletes, with one result each. With rollbackOnFailure (the
    * default) one failure undoes every edit of the request.
    */
  override def applyEdits(config: Config, applyEditsRequest: ApplyEditsRequest, gdbVersion: Option[String],
                          rollbackOnFailure: Option[Boolean], jobIdOpt: Option[String]): Option[ApplyEditResults] = job(jobIdOpt) {
    val request = applyEditsRequest
    val edits = request.edits.getOrElse(Array.empty).map(edit => (edit, editLayer(config, request.dataSourceName, edit.id, gdbVersion)))
    val results = transaction[Array[ApplyEditResult]](rollbackOnFailure, _.flatMap(editResults), _.map { r =>
      r.copy(addResults = r.addResults.map(_.map(rolledBack)), updateResults = r.updateResults.map(_.map(rolledBack)),
        deleteResults = r.deleteResults.map(_.map(rolledBack)))
    }) {
      edits.map { case (edit, layer) =>
        ApplyEditResult(edit.id,
          edit.adds.map(add(config, layer, request.dataSourceName, _, request.userInfo).toArray),
          edit.updates.map(update(config, layer, request.dataSourceName, _, request.userInfo).toArray),
          edit.deletes.map(ids => delete(config, layer, request.dataSourceName, ids, request.userInfo).toArray))
      }
    }
    Some(ApplyEditResults(Some(results), results.flatMap(editResults).forall(_.success)))
  }

  /**
    * Sets fields to constants, calcExpression being [{"field": name, "value": constant}, ...], on the features
    * the where clause selects.
    */
  override def calculateUpdates(config: Config, request: CalculateRequest): CalculateResponse = InMemoryDialect.synchronized {
    val layer = editLayer(config, request.serviceName, request.layerId, None)
    val expressions = new JSONArray(request.calcExpression.getOrElse("[]"))
    val assignments = (0 until expressions.length).map(expressions.getJSONObject).map { e =>
      if (!e.has("value")) throw new UnsupportedOperationException(s"The in-memory $NAME dialect calculates constant values only")
      layer.fieldName(e.getString("field")) -> fromJson(e.get("value"))
    }.toMap
    val test = request.where.filter(_.trim.nonEmpty).map(InMemoryQuery.parseWhere(_, layer.fieldNames))
    val key = (request.serviceName, request.layerId)
    val store = stores.getOrElse(key, Store())
    val selected = store.features.map(f => test.forall(_(f.attributes)))
    stores.put(key, store.copy(features = store.features.zip(selected).map {
      case (f, true) => f.copy(attributes = f.attributes ++ assignments)
      case (f, false) => f
    }, lastEditDate = System.currentTimeMillis))
    CalculateResponse(success = true, selected.count(identity).toLong)
  }

  override def describeService(config: Config): String = serviceOf(config).definitionJson

  override def describeLayer(config: Config, layerId: Int): String =
    layerJson(serviceOf(config), layerId).toString

  /**
    * Merges definition (JSON) into the layer's definition, objects member by member and other values replaced,
    * holds the service definition so changed, and returns the merged layer definition.
    */
  override def updateLayerDefinition(config: Config, layerId: Int, definition: String, jobIdOpt: Option[String]): String =
    job(jobIdOpt) {
      InMemoryDialect.synchronized {
        val service = serviceOf(config)
        val json = new JSONObject(service.definitionJson)
        val layer = merge(layerJson(service, layerId, json), new JSONObject(definition))
        services.put(service.serviceName, service.copy(definitionJson = json.toString))
        layer.toString
      }
    }

  private def merge(target: JSONObject, delta: JSONObject): JSONObject = {
    delta.keySet.asScala.foreach { key =>
      (target.opt(key), delta.get(key)) match {
        case (t: JSONObject, d: JSONObject) => merge(t, d)
        case (_, d) => target.put(key, d)
      }
    }
    target
  }

  /**
    * Runs body for an asynchronous job, when there is one: executing, then completed with the result, or failed.
    */
  private def job[T](jobIdOpt: Option[String])(body: => T): T = {
    jobIdOpt.foreach(AsyncJobStatus.updateJobStatus(_, AsyncJobStatus.Executing))
    val result = Try(body)
    jobIdOpt.foreach { id =>
      result.foreach(r => AsyncJobStatus.setJobResult(id, r match {
        case Some(results: ApplyEditResults) => results.toJson(true)
        case other => other
      }))
      AsyncJobStatus.updateJobStatus(id, if (result.isSuccess) AsyncJobStatus.Completed else AsyncJobStatus.Failed)
      AsyncJobStatus.updateJobLastUpdatedTime(id, System.currentTimeMillis)
    }
    result.get
  }
}

object InMemoryDialect {

  val NAME = "OpenSearch"

  /**
    * What is held of one layer of a data source: its features in WGS84, the next object id, the last edit time.
    */
  private case class Store(features: Vector[Feature] = Vector.empty, nextObjectId: Long = 1L, lastEditDate: Long = 0L)

  private val services = TrieMap[String, ServiceDefinition]()

  private val stores = TrieMap[(String, Int), Store]()

  /**
    * Holds a service definition, replacing one of the same name. Its "jsonProperties": {"layers": [...]} defines
    * the layers of the data source named as the service.
    */
  def registerService(definition: ServiceDefinition): Unit = services.put(definition.serviceName, definition)

  /**
    * A layer definition with what the queries read from it; fields and geometry type default to the config's.
    */
  private[inmemory] case class LayerDef(json: JSONObject, config: Config) {
    val id: Int = json.optInt("id", 0)
    val name: String = json.optString("name", "")
    val fields: Array[Field] = Option(json.optJSONArray("fields")).map { array =>
      (0 until array.length).map(array.getJSONObject).map { f =>
        Field(f.getString("name"), f.optString("type", FieldType.EsriString.name), f.optString("alias", f.getString("name")))
      }.toArray
    }.getOrElse(config.fields)
    val fieldNames: Seq[String] = fields.map(_.name)
    val objectIdField: String = Option(json.optString("objectIdField", null))
      .orElse(fields.find(_.`type` == FieldType.EsriOID.name).map(_.name)).getOrElse("OBJECTID")
    val displayField: Option[Field] = fields.find(_.name.equalsIgnoreCase(json.optString("displayField", "")))
    val geometryType: String = json.optString("geometryType", GeometryType.name(config.geometryType))
    val startTimeField: Option[String] = Option(json.optJSONObject("timeInfo")).flatMap(t => Option(t.optString("startTimeField", null)))
    val endTimeField: Option[String] = Option(json.optJSONObject("timeInfo")).flatMap(t => Option(t.optString("endTimeField", null)))

    /** The field's name as the layer spells it; an unknown name is an IllegalArgumentException. */
    def fieldName(name: String): String =
      fieldNames.find(_.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException(s"Unknown field '$name'"))
  }

  /**
    * The held service definition named dataSourceName, else the held or given one of the config.
    */
  private def serviceOf(config: Config, dataSourceName: String = null): ServiceDefinition =
    Option(dataSourceName).flatMap(services.get)
      .orElse(config.serviceDefinition.map(d => services.getOrElse(d.serviceName, d)))
      .getOrElse(throw new HttpException(404, s"No service definition for '${Option(dataSourceName).getOrElse("the layer")}'"))

  private def layersOf(json: JSONObject): Seq[JSONObject] =
    Option(json.optJSONObject("jsonProperties")).flatMap(p => Option(p.optJSONArray("layers")))
      .map(array => (0 until array.length).map(array.getJSONObject)).getOrElse(Nil)

  private def layerJson(service: ServiceDefinition, layerId: Int, json: JSONObject = null): JSONObject =
    layersOf(Option(json).getOrElse(new JSONObject(service.definitionJson))).zipWithIndex
      .collectFirst { case (layer, index) if layer.optInt("id", index) == layerId => layer }
      .getOrElse(throw new HttpException(404, s"Service '${service.serviceName}' has no layer $layerId"))

  private def layerDefs(config: Config, dataSourceName: String): Seq[LayerDef] =
    layersOf(new JSONObject(serviceOf(config, dataSourceName).definitionJson)).zipWithIndex.map { case (json, index) =>
      if (!json.has("id")) json.put("id", index)
      LayerDef(json, config)
    }

  private def layerDef(config: Config, dataSourceName: String, layerId: Int): LayerDef =
    LayerDef(layerJson(serviceOf(config, dataSourceName), layerId), config)

  private def editLayer(config: Config, dataSourceName: String, layerId: Int, gdbVersion: Option[String]): LayerDef = {
    if (gdbVersion.exists(_.trim.nonEmpty)) throw new UnsupportedOperationException(s"The in-memory $NAME dialect has no versions")
    layerDef(config, dataSourceName, layerId)
  }

  private def features(dataSourceName: String, layerId: Int): Seq[Feature] =
    stores.get((dataSourceName, layerId)).map(_.features).getOrElse(Vector.empty)

  private def objectId(layer: LayerDef, feature: Feature): Long =
    BdsUtils.toDouble(feature.attributes.getOrElse(layer.objectIdField, null)).toLong

  /**
    * Runs edits under the lock. When they don't all succeed and rollbackOnFailure is not false, or when they throw,
    * the held features are restored, and the edits that had succeeded report that they were rolled back.
    */
  private def transaction[T](rollbackOnFailure: Option[Boolean], results: T => Seq[EditResult], undo: T => T)
                            (body: => T): T = synchronized {
    val snapshot = stores.readOnlySnapshot()
    def restore(): Unit = {
      stores.clear()
      stores ++= snapshot
    }
    val result = try body catch {
      case e: Throwable =>
        restore()
        throw e
    }
    if (results(result).forall(_.success) || rollbackOnFailure.contains(false)) result
    else {
      restore()
      undo(result)
    }
  }

  private def rolledBack(result: EditResult): EditResult =
    if (result.success) result.copy(success = false, error = Some(ROLLED_BACK)) else result

  private def editResults(result: ApplyEditResult): Seq[EditResult] =
    Seq(result.addResults, result.updateResults, result.deleteResults).flatten.flatten

  private val ROLLED_BACK = EditError(409, "Rolled back: another edit of the request failed")

  private def failure(objectId: Long, code: Int, description: String) =
    EditResult(objectId, success = false, error = Some(EditError(code, description)))

  /**
    * Each feature gets the next object id, the service definition's default values for fields it lacks (when
    * there is a user) and the editor tracking fields. Unknown fields are an error.
    */
  private def add(config: Config, layer: LayerDef, dataSourceName: String, adds: Seq[FeatureWithMapGeometry],
                  userInfo: Option[UserInfo]): Seq[EditResult] = {
    if (!AccessControlHelper.allowToCreate(config, userInfo)) return adds.map(_ => failure(-1, 403, "Adding features is not allowed"))
    val options = AccessControlHelper.buildEditOptions(config, userInfo, null)
    val defaults = Option(options.defaultValues).map(_.asScala.toMap.mapValues(fromJson)).getOrElse(Map.empty)
    val key = (dataSourceName, layer.id)
    adds.map { add =>
      val store = stores.getOrElse(key, Store())
      Try((attributes(layer, add), geometry(layer, add))) match {
        case Success((attributes, geometry)) =>
          val id = store.nextObjectId
          val feature = Feature(defaults ++ attributes ++ tracking(config, userInfo, created = true) + (layer.objectIdField -> id), geometry)
          stores.put(key, store.copy(features = store.features :+ feature, nextObjectId = id + 1, lastEditDate = System.currentTimeMillis))
          EditResult(id, success = true)
        case Failure(e) => failure(-1, 400, e.getMessage)
      }
    }
  }

  /**
    * The features named by their object ids get the given attributes and geometry.
    */
  private def update(config: Config, layer: LayerDef, dataSourceName: String, updates: Seq[FeatureWithMapGeometry],
                     userInfo: Option[UserInfo]): Seq[EditResult] = {
    val key = (dataSourceName, layer.id)
    updates.map { update =>
      val store = stores.getOrElse(key, Store())
      val id = update.attributes.collectFirst { case (k, v) if k.equalsIgnoreCase(layer.objectIdField) => BdsUtils.toDouble(v).toLong }.getOrElse(-1L)
      val index = store.features.indexWhere(objectId(layer, _) == id)
      if (index < 0) failure(id, 404, s"No feature with ${layer.objectIdField} $id")
      else if (!AccessControlHelper.allowToUpdate(config, userInfo) ||
        (!AccessControlHelper.allowOthersToUpdate(config, userInfo) && !ownedBy(config, store.features(index), userInfo)))
        failure(id, 403, s"Updating feature $id is not allowed")
      else Try((attributes(layer, update), geometry(layer, update))) match {
        case Success((attributes, geometry)) =>
          val old = store.features(index)
          val feature = Feature(old.attributes ++ attributes ++ tracking(config, userInfo, created = false) + (layer.objectIdField -> id),
            geometry.orElse(old.geometry))
          stores.put(key, store.copy(features = store.features.updated(index, feature), lastEditDate = System.currentTimeMillis))
          EditResult(id, success = true)
        case Failure(e) => failure(id, 400, e.getMessage)
      }
    }
  }

  private def delete(config: Config, layer: LayerDef, dataSourceName: String, ids: Seq[Long], userInfo: Option[UserInfo]): Seq[EditResult] = {
    val key = (dataSourceName, layer.id)
    ids.map { id =>
      val store = stores.getOrElse(key, Store())
      store.features.find(objectId(layer, _) == id) match {
        case None => failure(id, 404, s"No feature with ${layer.objectIdField} $id")
        case Some(feature) if !AccessControlHelper.allowToDelete(config, userInfo) ||
          (!AccessControlHelper.allowOthersToDelete(config, userInfo) && !ownedBy(config, feature, userInfo)) =>
          failure(id, 403, s"Deleting feature $id is not allowed")
        case Some(feature) =>
          stores.put(key, store.copy(features = store.features.filterNot(_ eq feature), lastEditDate = System.currentTimeMillis))
          EditResult(id, success = true)
      }
    }
  }

  private def ownedBy(config: Config, feature: Feature, userInfo: Option[UserInfo]): Boolean =
    config.editFieldsInfo.flatMap(_.creatorField).forall { creator =>
      feature.attributes.get(creator).exists(Seq(userInfo.map(_.username).orNull, EditOptions.ESRI_ANONYMOUS).contains)
    }

  /**
    * The feature's attributes named as the layer's fields, without its object id.
    */
  private def attributes(layer: LayerDef, feature: FeatureWithMapGeometry): Map[String, Any] =
    feature.attributes.map { case (name, value) => layer.fieldName(name) -> value } - layer.objectIdField

  /**
    * The feature's geometry in WGS84; it must be of the layer's geometry type.
    */
  private def geometry(layer: LayerDef, feature: FeatureWithMapGeometry): Option[Geometry] =
    Option(feature.geometry).flatten.filter(_.getGeometry != null).map { mapGeometry =>
      val geometryType = GeometryType.name(mapGeometry.getGeometry.getType)
      if (geometryType != layer.geometryType)
        throw new IllegalArgumentException(s"A $geometryType does not fit a layer of ${layer.geometryType}")
      GeometryUtils.project(mapGeometry.getGeometry, GeometryUtils.SR_WGS84, mapGeometry.getSpatialReference)
    }

  /**
    * The editor tracking fields of an edit, when the layer tracks editors.
    */
  private def tracking(config: Config, userInfo: Option[UserInfo], created: Boolean): Map[String, Any] =
    if (!Option(config.getEditorTrackingInfo).flatMap(_.enableEditorTracking).contains(true)) Map.empty
    else {
      val user = userInfo.flatMap(u => Option(u.username)).getOrElse(EditOptions.ESRI_ANONYMOUS)
      val now = System.currentTimeMillis
      val info = config.editFieldsInfo.getOrElse(EditFieldsInfo())
      (Seq(info.editorField -> user, info.editDateField -> now) ++
        (if (created) Seq(info.creatorField -> user, info.creationDateField -> now) else Nil))
        .collect { case (Some(field), value) => field -> value }.toMap
    }

  private def fromJson(value: Any): Any = value match {
    case JSONObject.NULL => null
    case n: java.math.BigDecimal => n.doubleValue
    case n: java.math.BigInteger => n.longValue
    case other => other
  }
}
