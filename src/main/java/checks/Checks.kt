/*
 * Makes the errors package's Failures available here under the same name.
 */
package checks

typealias Failures = errors.Failures
