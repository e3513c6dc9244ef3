/*
 * Finds implementations of a requested type through the Java ServiceLoader mechanism, keeping one
 * loader per runtime class in a shared map. Each discovery reloads that loader so providers are
 * looked up and instantiated afresh, then collects every provider that loads, skipping and
 * debug-logging any that fail non-fatally.
 */
package com.esri.bds.dialect

import java.util.ServiceLoader

import org.apache.commons.logging.LogFactory

import scala.collection.mutable.{ListBuffer, HashMap}
import scala.reflect.ClassTag
import scala.util.control.NonFatal

object DialectDiscovery {
  private val log = LogFactory.getLog(DialectDiscovery.getClass)

  private val serviceLoaderMap = HashMap[Class[_], ServiceLoader[_]]()

  private def getOrCreateServiceLoader[T](runtimeClass: Class[T]): ServiceLoader[T] = {
    val serviceLoader = serviceLoaderMap.getOrElseUpdate(runtimeClass, ServiceLoader.load(runtimeClass)).asInstanceOf[ServiceLoader[T]]
    // Reload clears the loader's provider cache, so this call's iteration re-reads configuration
    // instead of returning instances from earlier calls.
    serviceLoader.reload()
    serviceLoader
  }

  private def getOrCreateServiceLoader[T]()(implicit tag: ClassTag[T]): ServiceLoader[T] = {
    val runtimeClass = tag.runtimeClass.asInstanceOf[Class[T]]
    getOrCreateServiceLoader(runtimeClass)
  }

  // One caller at a time: the loaders and their map are shared, and a reload breaks another caller's iteration.
  def discover[T : ClassTag]: Seq[T] = synchronized {
    val serviceLoader = getOrCreateServiceLoader[T]()
    val list: ListBuffer[T] = new ListBuffer[T]
    val iterator = serviceLoader.iterator()
    while (iterator.hasNext) {
      try {
        list += iterator.next()
      } catch {
        // One failing provider is skipped rather than aborting the loop, so the remaining
        // providers are still returned.
        case NonFatal(error) =>
          log.debug(s"Failed to load dialect: ${error.getMessage}", error)
      }
    }
    list
  }
}
