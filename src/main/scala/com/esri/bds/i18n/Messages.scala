package com.esri.bds.i18n

import java.text.MessageFormat
import java.util.{Locale, ResourceBundle}

import scala.util.Try
import scala.util.control.NonFatal

/**
  * Provides methods to access resource bundle messages.
  *
  * @param bundleName The resource bundle name
  * @param localeStr  The locale string
  */
class Messages(bundleName: String, localeStr: Option[String]) {

  /**
   * If the locale cannot be built from the string, it is None and the default bundle is used.
   */
  private lazy val locale = localeStr.flatMap(s => Try(new Locale(s)).toOption)

  private lazy val bundle = {
    try {
      locale map { loc =>
        ResourceBundle.getBundle(bundleName, loc)
      } getOrElse {
        ResourceBundle.getBundle(bundleName)
      }
    } catch {
      // If the locale-specific lookup throws, it retries without a locale. A failure here
      // propagates on first access.
      case NonFatal(_) => ResourceBundle.getBundle(bundleName)
    }
  }

  /**
    * Gets the message corresponding to the key.
    *
    * @param key The key
    * @return The message
    */
  def getString(key: String): String = {
    // A missing key or a bundle failure yields the key wrapped in "!", such as "!title!", instead
    // of throwing.
    try {
      bundle.getString(key)
    } catch {
      case _: Throwable => s"!$key!"
    }
  }

  /**
    * Gets the message corresponding to the key and substitutes optional arguments into placeholders in the message.
    *
    * @param key    The key
    * @param params The optional arguments
    * @return The formatted message
    */
  def getString(key: String, params: AnyRef*): String = {
    try {
      val message = bundle.getString(key)
      formatMessage(message, params: _*)
    } catch {
      case _: Throwable => s"!$key!"
    }
  }

  /**
   * If the pattern cannot be formatted, the raw message is returned.
   */
  private def formatMessage(message: String, params: AnyRef*): String = {
    try {
      MessageFormat.format(message, params: _*)
    } catch {
      case _: Throwable => message
    }
  }

}
