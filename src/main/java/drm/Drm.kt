/*
 * Three empty marker types for crypto settings, session errors and session events.
 */
package drm

class CryptoSettings

class SessionError

class SessionEvents
