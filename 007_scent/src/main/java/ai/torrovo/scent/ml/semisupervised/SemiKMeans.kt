package ai.torrovo.scent.ml.semisupervised
