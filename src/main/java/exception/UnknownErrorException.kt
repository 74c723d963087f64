/*
 * An exception with no message or cause, for errors that fit no other type.
 */
package exception

class UnknownErrorException : Exception()
