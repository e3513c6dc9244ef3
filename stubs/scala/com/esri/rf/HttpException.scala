// Stand-in for the host server's HTTP error, which carries the status code the host answers with.
// The host server is not part of this build.
package com.esri.rf

/**
 * @param code the HTTP status code, 500 when not given
 * @param message the error message
 */
class HttpException(code: Int, message: String) extends RuntimeException(message) {
  def this(message: String) = this(500, message)

  def getCode: Int = code
}
