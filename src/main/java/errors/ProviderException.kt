/*
 * Failure raised by queryProvider; the default message covers a query that returned no cursor.
 */
package errors

class ProviderException(message: String = "content provider returned no cursor; is the target app installed?") : Exception(message)
