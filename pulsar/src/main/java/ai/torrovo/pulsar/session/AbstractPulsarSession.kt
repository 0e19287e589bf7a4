package ai.torrovo.pulsar.session

/** The session base under its other package name */
typealias AbstractPulsarSession = ai.torrovo.pulsar.skeleton.session.AbstractPulsarSession
