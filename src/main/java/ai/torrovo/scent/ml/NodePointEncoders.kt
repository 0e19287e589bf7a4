package ai.torrovo.scent.ml
