package ai.torrovo.scent.feature

import ai.torrovo.pulsar.common.config.ImmutableConfig

/**
 * A feature of page blocks, used in some phases of the block pipeline.
 * */
abstract class BlockFeature(val conf: ImmutableConfig, vararg phases: Phase) {
    enum class Phase { ALL, SEGMENT, CLASSIFY, EXTRACT }

    val phases: Set<Phase> = phases.toSet()
}
