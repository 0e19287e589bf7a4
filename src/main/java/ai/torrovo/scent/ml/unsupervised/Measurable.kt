package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.ml.HasDistance

/**
 * Something that measures the distance of two points, see [HasDistance].
 * */
interface Measurable : HasDistance
