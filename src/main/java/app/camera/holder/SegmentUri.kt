package app.camera.holder

/** The one segment of a single-segment stream. */
class SegmentUri
