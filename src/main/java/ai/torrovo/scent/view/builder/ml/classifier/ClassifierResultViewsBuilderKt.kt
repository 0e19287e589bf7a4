/*
 * Polls the latest classifier project every second without end, building its views when needed;
 * any exception ends the loop.
 */
@file:JvmName("ClassifierResultViewsBuilderKt")

package ai.torrovo.scent.view.builder.ml.classifier

import ai.torrovo.pulsar.common.sleepSeconds
import ai.torrovo.scent.ml.classifier.ClassifierProject

fun main() {
    while (true) {
        ClassifierProject.lastProject().tryBuildViews()
        sleepSeconds(1)
    }
}
