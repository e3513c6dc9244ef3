/*
 * Creates objects by class name, with failures wrapped in Try, and calls methods, private ones
 * included, chosen by name and by the runtime classes of their arguments.
 */
package com.esri.bds.util

import scala.util.Try

object ReflectUtils {

  def instantiate[T](className: String,
                     classLoader: ClassLoader = Thread.currentThread().getContextClassLoader): Try[T] = {
    // Loading or construction errors land in the Try, but the erased cast never fails here.
    Try(classLoader.loadClass(className).newInstance.asInstanceOf[T])
  }

  def reflectMethod[R](instance: AnyRef, name: String, args: AnyRef*): R = {
    // Lookup uses the arguments' exact runtime classes and only this class's own methods, so
    // inherited methods and parameters declared as supertypes or primitives aren't found.
    val method = instance.getClass.getDeclaredMethod(name, args.map(_.getClass): _*)
    method.setAccessible(true)
    method.invoke(instance, args: _*).asInstanceOf[R]
  }

}
