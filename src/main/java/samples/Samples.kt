/*
 * Declares SampleQueue as an implementation of TrackOutput.
 */
package samples

import extractor.TrackOutput

class SampleQueue : TrackOutput
