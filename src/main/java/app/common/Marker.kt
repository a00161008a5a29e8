package app.common

/**
 * Marker interface.
 */
interface Marker
