/*
 * Holds the base address that ApiClient prefixes to each request path.
 */
package ir.galvinia.app

internal const val API_BASE = "https://api.service.example/api/v1/"
