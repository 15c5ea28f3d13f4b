/*
 * Declares CompletedRequest, a request result that carries only an opaque tag.
 */
package requests

class CompletedRequest(@JvmField val tag: Any?)
