/*
 * Keeps a name-keyed registry of pluggable backend implementations ("dialects") in four kinds
 * (map, query, editor, admin) and routes each operation to the right one. The four concurrent maps
 * are filled once, by loadDialects, when the Dialect object is first initialized, from whatever
 * DialectDiscovery finds for each kind. Each companion object takes config.dialect, resolves it
 * through the matching Dialect.get*Dialect lookup (after upgradeDialect renames legacy names), and
 * delegates the call unchanged. A few QueryDialect operations fan out across every loaded query
 * dialect and merge the results instead of picking one. An unknown or blank name ends in a logged
 * HttpException, never a null.
 */
package com.esri.bds.dialect

import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.bds.{ServiceDefinition, ServiceType}
import com.esri.bds.Config
import com.esri.bds.model._
import com.esri.rf.HttpException
import org.apache.commons.lang3.StringUtils
import org.apache.commons.logging.LogFactory

import scala.collection.JavaConversions._

/**
 * dialectName is the registry key, so two implementations of the same kind with equal names
 * collide and only the first one discovered is registered.
 */
trait Dialect {
  def dialectName: String
}

object Dialect {

  /**
   * Logger for failed lookups and for duplicate names skipped during loading.
   */
  private val log = LogFactory.getLog(Dialect.getClass)

  val DEFAULT_RETURN_M: Boolean = false
  val DEFAULT_RETURN_Z: Boolean = false
  val DEFAULT_RETURN_DELETE_RESULTS: Boolean = true
  val DEFAULT_RETURN_EDIT_RESULTS: Boolean = true

  // map from supported map dialect names to instances of those map dialects
  private val mapDialects = new ConcurrentHashMap[String, MapDialect]

  // map from supported query dialect names to instances of those query dialects
  private val queryDialects = new ConcurrentHashMap[String, QueryDialect]

  // map from supported editor dialect names to instances of those editor dialects
  private val editorDialects = new ConcurrentHashMap[String, EditorDialect]

  // map from supported admin dialect names to instances of those admin dialects
  private val adminDialects = new ConcurrentHashMap[String, AdminDialect]

  /**
   * Maps a requested name to the name it is registered under. The match is case-insensitive only
   * for the legacy name: "elasticsearch" or "ELASTICSEARCH" both become "OpenSearch". Any other
   * name passes through with its case kept, so the later map lookup is case-sensitive.
   */
  def upgradeDialect(dialect: String): String = {
    // the Elasticsearch dialect name is upgraded to the OpenSearch dialect
    if (StringUtils.isBlank(dialect))
      // Null or whitespace-only input is returned as is, so each getter can reject it through its
      // own blank check and error message.
      dialect
    else if (dialect.equalsIgnoreCase("Elasticsearch"))
      "OpenSearch"
    else
      dialect
  }

  /**
   * Gets the map dialect with the specified name.
   *
   * @param dialect the map dialect name
   * @return the matching map dialect
   */
  def getMapDialect(dialect: String): MapDialect = {
    // The upgraded name is used both for the lookup and in the error text, so a failed request for
    // "Elasticsearch" reports 'OpenSearch'.
    val upgradedDialect = upgradeDialect(dialect)
    // The blank check must come first: ConcurrentHashMap.containsKey(null) throws
    // NullPointerException, and the guard sends a null name to the HttpException path instead.
    if (StringUtils.isNotBlank(upgradedDialect) && mapDialects.containsKey(upgradedDialect))
      mapDialects.get(upgradedDialect)
    else {
      val message = s"Failed to fetch the map dialect for dialect '$upgradedDialect'. The dialect was not found"
      log.error(message)
      // Failure is signalled only by this exception, after logging, so callers never have to check
      // for null.
      throw new HttpException(message)
    }
  }

  /**
   * Gets all loaded query dialects.
   *
   * @return the query dialects
   */
  def getAllQueryDialects: Seq[QueryDialect] = {
    // Takes a snapshot of the registered query dialects when called. The order follows the hash
    // map's iteration, not registration or name, and the result is empty if discovery found none.
    queryDialects.values.toSeq
  }

  /**
   * Gets the query dialect with the specified name.
   *
   * @param dialect the query dialect name
   * @return the matching query dialect
   */
  def getQueryDialect(dialect: String): QueryDialect = {
    // Same rules as getMapDialect: the name is upgraded, blank or unregistered names are logged
    // and raise HttpException, and registered ones are returned directly.
    val upgradedDialect = upgradeDialect(dialect)
    if (StringUtils.isNotBlank(upgradedDialect) && queryDialects.containsKey(upgradedDialect))
      queryDialects.get(upgradedDialect)
    else {
      val message = s"Failed to fetch the query dialect for dialect '$upgradedDialect'. The dialect was not found"
      log.error(message)
      throw new HttpException(message)
    }
  }

  /**
   * Gets the edit dialect with the specified name.
   *
   * @param dialect the edit dialect name
   * @return the matching edit dialect
   */
  def getEditorDialect(dialect: String): EditorDialect = {
    // Same resolution and failure rules as the other getters, applied to the editor registry.
    val upgradedDialect = upgradeDialect(dialect)
    if (StringUtils.isNotBlank(upgradedDialect) && editorDialects.containsKey(upgradedDialect))
      editorDialects.get(upgradedDialect)
    else {
      val message = s"Failed to fetch the editor dialect for dialect '$upgradedDialect'. The dialect was not found"
      log.error(message)
      throw new HttpException(message)
    }
  }

  /**
   * Gets the admin dialect with the specified name.
   *
   * @param dialect the admin dialect name
   * @return the matching admin dialect
   */
  def getAdminDialect(dialect: String): AdminDialect = {
    // Same resolution and failure rules as the other getters, applied to the admin registry.
    val upgradedDialect = upgradeDialect(dialect)
    if (StringUtils.isNotBlank(upgradedDialect) && adminDialects.containsKey(upgradedDialect))
      adminDialects.get(upgradedDialect)
    else {
      val message = s"Failed to fetch the admin dialect for dialect '$upgradedDialect'. The dialect was not found"
      log.error(message)
      throw new HttpException(message)
    }
  }

  /**
   * Runs once, from the call at the end of the object body. That call must stay after the four map
   * fields are initialized; placed above them, it would run while the maps are still null. Within
   * each kind, the first dialect discovered for a name wins, and later ones with the same name are
   * logged and dropped rather than replacing it.
   */
  private def loadDialects(): Unit = {

    // load map dialects
    DialectDiscovery.discover[MapDialect] foreach { dialect =>
      // The check-then-put is not atomic, but it only runs during object initialization, before
      // any lookup can read the maps.
      if(mapDialects.containsKey(dialect.dialectName)) {
        log.error(s"Failed to load map dialect: '${dialect.dialectName}', it already exists! Details: ${dialect.toString}")
      } else {
        mapDialects.put(dialect.dialectName, dialect)
      }
    }

    // load query dialects
    DialectDiscovery.discover[QueryDialect] foreach { dialect =>
      if(queryDialects.containsKey(dialect.dialectName)) {
        log.error(s"Failed to load query dialect: '${dialect.dialectName}', it already exists! Details: ${dialect.toString}")
      } else {
        queryDialects.put(dialect.dialectName, dialect)
      }
    }

    // load edit dialects
    DialectDiscovery.discover[EditorDialect] foreach { dialect =>
      if(editorDialects.containsKey(dialect.dialectName)) {
        log.error(s"Failed to load editor dialect: '${dialect.dialectName}', it already exists! Details: ${dialect.toString}")
      } else {
        editorDialects.put(dialect.dialectName, dialect)
      }
    }

    // load admin dialects
    DialectDiscovery.discover[AdminDialect] foreach { dialect =>
      if(adminDialects.containsKey(dialect.dialectName)) {
        log.error(s"Failed to load admin dialect: '${dialect.dialectName}', it already exists! Details: ${dialect.toString}")
      } else {
        adminDialects.put(dialect.dialectName, dialect)
      }
    }
  }

  // load dialects upon loading the Dialect object
  loadDialects()
}

/**
 * Administrative operations on a service or layer, each returning its result as a String.
 */
trait AdminDialect extends Dialect {

  def describeService(config: Config): String
  def describeLayer(config: Config, layerId: Int): String
  def updateLayerDefinition(config: Config, layerId: Int, definition: String, jobIdOpt: Option[String] = None): String
}

/**
 * Each call resolves the dialect again from config.dialect, so an unknown name surfaces as the
 * HttpException from Dialect.getAdminDialect.
 */
object AdminDialect {

  private def adminDialect(dialect: String): AdminDialect = Dialect.getAdminDialect(dialect)

  def describeService(config: Config): String =
    adminDialect(config.dialect).describeService(config)

  def describeLayer(config: Config, layerId: Int): String =
    adminDialect(config.dialect).describeLayer(config, layerId)

  /**
   * The default of None is declared here as well as on the trait, so callers of this facade can
   * omit the job id too; the value is passed through unchanged.
   */
  def updateLayerDefinition(config: Config, layerId: Int, definition: String, jobIdOpt: Option[String] = None): String =
    adminDialect(config.dialect).updateLayerDefinition(config, layerId, definition, jobIdOpt)
}

/**
 * Edit operations. Results are Options, and the optional flags are passed through unresolved, so
 * each implementation decides what None means.
 */
trait EditorDialect extends Dialect {

  def addFeatures(
    config: Config,
    addFeaturesRequest: AddFeaturesRequest,
    gdbVersion: Option[String],
    rollbackOnFailure: Option[Boolean]): Option[AddResults]

  def updateFeatures(
    config: Config,
    updateFeaturesRequest: UpdateFeaturesRequest,
    gdbVersion: Option[String],
    rollbackOnFailure: Option[Boolean]): Option[UpdateResults]

  def deleteFeatures(
    config: Config,
    queryRequest: QueryRequest,
    gdbVersion: Option[String],
    returnDeleteResults: Option[Boolean],
    rollbackOnFailure: Option[Boolean]): Option[DeleteResults]

  def applyEdits(
      config: Config,
      applyEditsRequest: ApplyEditsRequest,
      gdbVersion: Option[String],
      rollbackOnFailure: Option[Boolean],
      jobIdOpt: Option[String] = None): Option[ApplyEditResults]

  def calculateUpdates(
    config: Config,
    request: CalculateRequest): CalculateResponse
}

/**
 * Thin routing layer: every method resolves the editor dialect named by config.dialect, then
 * forwards all arguments in the same order.
 */
object EditorDialect {

  private def editorDialect(dialect: String): EditorDialect = Dialect.getEditorDialect(dialect)

  def addFeatures(
    config: Config,
    addFeaturesRequest: AddFeaturesRequest,
    gdbVersion: Option[String],
    rollbackOnFailure: Option[Boolean]): Option[AddResults] =
    editorDialect(config.dialect).addFeatures(config, addFeaturesRequest, gdbVersion, rollbackOnFailure)

  def updateFeatures(
    config: Config,
    updateFeaturesRequest: UpdateFeaturesRequest,
    gdbVersion: Option[String],
    rollbackOnFailure: Option[Boolean]): Option[UpdateResults] =
    editorDialect(config.dialect).updateFeatures(config, updateFeaturesRequest, gdbVersion, rollbackOnFailure)

  def deleteFeatures(
    config: Config,
    queryRequest: QueryRequest,
    gdbVersion: Option[String],
    returnDeleteResults: Option[Boolean],
    rollbackOnFailure: Option[Boolean]): Option[DeleteResults] =
    editorDialect(config.dialect).deleteFeatures(config, queryRequest, gdbVersion, returnDeleteResults, rollbackOnFailure)

  def applyEdits(
      config: Config,
      applyEditsRequest: ApplyEditsRequest,
      gdbVersion: Option[String],
      rollbackOnFailure: Option[Boolean],
      jobIdOpt: Option[String] = None): Option[ApplyEditResults] =
    editorDialect(config.dialect).applyEdits(config, applyEditsRequest, gdbVersion, rollbackOnFailure, jobIdOpt)

  def calculateUpdates(
    config: Config,
    request: CalculateRequest): CalculateResponse =
    editorDialect(config.dialect).calculateUpdates(config, request)
}

/**
 * Map-rendering operations; identify and find may return None instead of a feature set.
 */
trait MapDialect extends Dialect {
  def exportMap(config: Config, request: ExportMapRequest): ExportMapResponse
  def legend(config: Config, request: LegendRequest): Legend
  def identify(config: Config, request: IdentifyRequest): Option[MapFeatureSet]
  def find(config: Config, request: FindRequest): Option[MapFindFeatureSet]
}

object MapDialect {

  /**
   * Default output size of 1024 by 768, exposed for callers building export requests.
   */
  val DEFAULT_MAP_WIDTH: Int = 1024
  val DEFAULT_MAP_HEIGHT: Int = 768

  val SNAP_POINTS_TO_HORIZON = true

  /**
   * Resolved on every call, so nothing is cached here beyond the registry itself.
   */
  private def mapDialect(dialect: String): MapDialect = Dialect.getMapDialect(dialect)

  def exportMap(config: Config, request: ExportMapRequest): ExportMapResponse =
    mapDialect(config.dialect).exportMap(config, request)

  def legend(config: Config, request: LegendRequest): Legend =
    mapDialect(config.dialect).legend(config, request)

  def identify(config: Config, request: IdentifyRequest): Option[MapFeatureSet] =
    mapDialect(config.dialect).identify(config, request)

  def find(config: Config, request: FindRequest): Option[MapFindFeatureSet] =
    mapDialect(config.dialect).find(config, request)

}

/**
 * Query operations. The first six take only a data store path and are used by the fan-out methods
 * in the companion; the rest are routed by config.dialect.
 */
trait QueryDialect extends Dialect {

  def isConnected(dataStorePath: String): Boolean
  def isHealthy(dataStorePath: String): Boolean
  def getServiceDefinition(dataStorePath: String, portalItemId: String): Option[ServiceDefinition]
  def getServiceDefinition(dataStorePath: String, serviceName: String, serviceType: ServiceType): Option[ServiceDefinition]
  def getServiceDefinitions(dataStorePath: String, dataSourceName: Option[String] = None): Array[ServiceDefinition]
  def getServices(dataStorePath: String, dataSourceName: Option[String] = None): Array[Service]
  def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo]
  def getLayerName(config: Config, dataSourceName: String, layerId: Int): String
  def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata
  def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int, returnUpdates: Boolean): LayerDynamicMetadata
  def query(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def queryTopFeatures(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def queryDateBins(config: Config, queryRequest: QueryRequest): Option[ResultSet]
  def getFields(config: Config, dataSourceName: String): Fields
  def validateSQL(config: Config, request: ValidateSQLRequest): ValidateSQLResponse
  def generateRenderer(config: Config, request: GenerateRendererRequest): Option[String]
}

object QueryDialect {

  val COUNT_FIELD_NAME = "Count"
  val GEOHASH_FIELD_NAME = "Geohash"
  val WEIGHT_FIELD_NAME = "w"

  val DEFAULT_ID_FIELD_NAME        = "trackId"
  val DEFAULT_GEOMETRY_FIELD_NAME  = "location"
  val DEFAULT_TIME_FIELD_NAME      = "timestamp"

  val GEOHASH_AGGREGATION_NAME  = "geohash"
  val TIME_AGGREGATION_NAME     = "time"
  val FILTER_AGGREGATION_NAME   = "filter"

  val DISTINCT_VALUES_AGGREGATION_NAME  = "distinctValues"

  val DEFAULT_SEARCH_SIZE = 1000

  /**
   * Visible only inside the dialect package, so outside callers go through the routing methods
   * below.
   */
  protected[dialect] def queryDialect(dialect: String): QueryDialect = Dialect.getQueryDialect(dialect)

  /**
   * Healthy only if every loaded query dialect reports healthy for the path. forall returns true
   * when no query dialect is loaded.
   */
  def isHealthy(dataStorePath: String): Boolean = Dialect.getAllQueryDialects.forall(_.isHealthy(dataStorePath))

  /**
   * Asks every query dialect and keeps the first definition found in the registry's iteration
   * order, so if several dialects match, which one wins depends on that order.
   */
  def getServiceDefinition(dataStorePath: String, serviceName: String, serviceType: ServiceType): Option[ServiceDefinition] =
    Dialect.getAllQueryDialects.flatMap(_.getServiceDefinition(dataStorePath, serviceName, serviceType)).headOption

  def getServiceDefinitions(dataStorePath: String, dataSourceName: Option[String] = None): Array[ServiceDefinition] =
    // Merges definitions from all dialects and sorts by serviceName, making the output order
    // independent of map iteration. Entries with the same name from different dialects are all
    // kept.
    Dialect.getAllQueryDialects.flatMap(_.getServiceDefinitions(dataStorePath, dataSourceName)).toArray.sortBy(_.serviceName)

  def getServices(dataStorePath: String, dataSourceName: Option[String] = None): Array[Service] =
    // Same merge as getServiceDefinitions, sorted by Service.name; for example, services "b" and
    // "a" from two dialects come back as "a", "b".
    Dialect.getAllQueryDialects.flatMap(_.getServices(dataStorePath, dataSourceName)).toArray.sortBy(_.name)

  /**
   * From here on, each method goes to the single dialect named by config.dialect rather than
   * fanning out.
   */
  def getLayerInfos(config: Config, dataSourceName: String): Array[FeatureLayerInfo] =
    queryDialect(config.dialect).getLayerInfos(config, dataSourceName)

  def getLayerName(config: Config, dataSourceName: String, layerId: Int): String =
    queryDialect(config.dialect).getLayerName(config, dataSourceName, layerId)

  def getLayerMetadata(config: Config, dataSourceName: String, layerId: Int): LayerMetadata =
    queryDialect(config.dialect).getLayerMetadata(config, dataSourceName, layerId)

  def getLayerDynamicMetadata(config: Config, dataSourceName: String, layerId: Int, returnUpdates: Boolean): LayerDynamicMetadata =
    queryDialect(config.dialect).getLayerDynamicMetadata(config, dataSourceName, layerId, returnUpdates)

  /**
   * Routes to the configured dialect; None versus an empty ResultSet is left to that
   * implementation.
   */
  def query(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    queryDialect(config.dialect).query(config, queryRequest)

  def queryTopFeatures(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    queryDialect(config.dialect).queryTopFeatures(config, queryRequest)

  def queryDateBins(config: Config, queryRequest: QueryRequest): Option[ResultSet] =
    queryDialect(config.dialect).queryDateBins(config, queryRequest)

  def getFields(config: Config, dataSourceName: String): Fields =
    queryDialect(config.dialect).getFields(config, dataSourceName)

  def validateSQL(config: Config, request: ValidateSQLRequest): ValidateSQLResponse =
    queryDialect(config.dialect).validateSQL(config, request)

  def generateRenderer(config: Config, request: GenerateRendererRequest): Option[String] =
    queryDialect(config.dialect).generateRenderer(config, request)
}
