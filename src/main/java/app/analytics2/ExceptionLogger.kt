/*
 * Defines reporting of a caught exception to a logging backend.
 */
package app.analytics2

interface ExceptionLogger {
  fun logException(exception: Exception)
}
