/*
 * Carries a user-facing message plus the HTTP status that caused it.
 */
package ir.galvinia.app

class ApiFailure(message: String, val status: Int) : Exception(message)
