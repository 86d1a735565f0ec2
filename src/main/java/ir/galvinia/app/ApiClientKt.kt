/*
 * Holds the base address that ApiClient prefixes to each request path; the system property
 * galvinia.api.base, read on each use, points it elsewhere.
 */
package ir.galvinia.app

internal val API_BASE get() = System.getProperty("galvinia.api.base", "https://api.service.example/api/v1/")
