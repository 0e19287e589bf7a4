package ai.torrovo.scent.feature.words.blackwhite

import ai.torrovo.pulsar.common.config.ImmutableConfig

/** Validates the names of extracted attributes, word lists `feature/words/attr-name.*.txt` */
class AttrNameFeature(conf: ImmutableConfig, vararg phases: Phase) : BlackWhiteWordFeature(conf, "attr-name", *phases)
