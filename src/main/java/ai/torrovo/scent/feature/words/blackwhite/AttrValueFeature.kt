package ai.torrovo.scent.feature.words.blackwhite

import ai.torrovo.pulsar.common.config.ImmutableConfig

/** Validates the values of extracted attributes, word lists `feature/words/attr-value.*.txt` */
class AttrValueFeature(conf: ImmutableConfig, vararg phases: Phase) : BlackWhiteWordFeature(conf, "attr-value", *phases)
