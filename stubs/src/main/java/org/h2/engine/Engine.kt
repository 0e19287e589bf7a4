/*
 * Stand-in for the patched H2 1.4 the code was written for: stock H2 1.4.197's org.h2.engine.Engine, translated to
 * Kotlin unchanged but for createSession(ConnectionInfo), which hands the call to the factory named by the system
 * property h2.sessionFactory (a class with a static getInstance(), e.g. ai.torrovo.scent.ql.h2.H2SessionFactory).
 * Embedded connections (SessionRemote) and the TCP server (TcpServerThread) both create their sessions here.
 * Copyright 2004-2018 H2 Group, MPL 2.0 / EPL 1.0 (http://h2database.com/html/license.html).
 */
package org.h2.engine

import org.h2.api.ErrorCode
import org.h2.command.Parser
import org.h2.command.dml.SetTypes
import org.h2.message.DbException
import org.h2.message.Trace
import org.h2.store.FileLock
import org.h2.store.FileLockMethod
import org.h2.util.MathUtils
import org.h2.util.ThreadDeadlockDetector
import org.h2.util.Utils
import java.sql.SQLException

/**
 * The engine contains a map of all open databases. It is also responsible for opening and creating new databases.
 * This is a singleton class.
 */
class Engine private constructor() : SessionFactory {
    @Volatile
    private var wrongPasswordDelay = SysProperties.DELAY_WRONG_PASSWORD_MIN.toLong()
    private var jmx = false

    init {
        if (SysProperties.THREAD_DEADLOCK_DETECTOR) {
            ThreadDeadlockDetector.init()
        }
    }

    private fun openSession(ci: ConnectionInfo, ifExists: Boolean, cipher: String?): Session? {
        val name = ci.name
        var database: Database?
        ci.removeProperty("NO_UPGRADE", false)
        val openNew = ci.getProperty("OPEN_NEW", false)
        var opened = false
        var user: User? = null
        synchronized(DATABASES) {
            database = if (openNew || ci.isUnnamedInMemory) null else DATABASES[name]
            if (database == null) {
                if (ifExists && !Database.exists(name)) {
                    throw DbException.get(ErrorCode.DATABASE_NOT_FOUND_1, name)
                }
                val db = Database(ci, cipher)
                database = db
                opened = true
                if (db.allUsers.isEmpty()) {
                    // users is the last thing we add, so if no user is around,
                    // the database is new (or not initialized correctly)
                    user = User(db, db.allocateObjectId(), ci.userName, false).also {
                        it.isAdmin = true
                        it.setUserPasswordHash(ci.userPasswordHash)
                        db.setMasterUser(it)
                    }
                }
                if (!ci.isUnnamedInMemory) {
                    DATABASES[name] = db
                }
            }
        }
        val db = database!!
        if (opened) {
            // start the thread when already synchronizing on the database
            db.opened()
        }
        if (db.isClosing) {
            return null
        }
        if (user == null) {
            if (db.validateFilePasswordHash(cipher, ci.filePasswordHash)) {
                user = db.findUser(ci.userName)
                if (user != null && !user!!.validateUserPasswordHash(ci.userPasswordHash)) {
                    user = null
                }
            }
            if (opened && (user == null || !user!!.isAdmin)) {
                // reset - because the user is not an admin, and has no right to listen to exceptions
                db.setEventListener(null)
            }
        }
        if (user == null) {
            val er = DbException.get(ErrorCode.WRONG_USER_OR_PASSWORD)
            db.getTrace(Trace.DATABASE).error(er, "wrong user or password; user: \"" + ci.userName + "\"")
            db.removeSession(null)
            throw er
        }
        checkClustering(ci, db)
        val session = db.createSession(user) ?: return null // concurrently closing
        if (ci.getProperty("JMX", false)) {
            try {
                Utils.callStaticMethod("org.h2.jmx.DatabaseInfo.registerMBean", ci, db)
            } catch (e: Exception) {
                db.removeSession(session)
                throw DbException.get(ErrorCode.FEATURE_NOT_SUPPORTED_1, e, "JMX")
            }
            jmx = true
        }
        return session
    }

    /**
     * Open a database connection with the given connection information. When the system property
     * h2.sessionFactory names a factory, the session is created by that factory, which calls back here.
     */
    override fun createSession(ci: ConnectionInfo): Session {
        val factory = if (IN_FACTORY.get()) null else configuredFactory()
        if (factory == null) {
            return INSTANCE.createSessionAndValidate(ci)
        }
        IN_FACTORY.set(true)
        try {
            return factory.createSession(ci) as Session
        } catch (e: SQLException) {
            throw DbException.convert(e)
        } finally {
            IN_FACTORY.set(false)
        }
    }

    private fun createSessionAndValidate(ci: ConnectionInfo): Session {
        try {
            var backup: ConnectionInfo? = null
            val lockMethodName = ci.getProperty("FILE_LOCK", null)
            val fileLockMethod = FileLock.getFileLockMethod(lockMethodName)
            if (fileLockMethod == FileLockMethod.SERIALIZED) {
                // In serialized mode, database instance sharing is not possible
                ci.setProperty("OPEN_NEW", "TRUE")
                try {
                    backup = ci.clone()
                } catch (e: CloneNotSupportedException) {
                    throw DbException.convert(e)
                }
            }
            val session = openSession(ci)
            validateUserAndPassword(true)
            if (backup != null) {
                session.setConnectionInfo(backup)
            }
            return session
        } catch (e: DbException) {
            if (e.errorCode == ErrorCode.WRONG_USER_OR_PASSWORD) {
                validateUserAndPassword(false)
            }
            throw e
        }
    }

    @Synchronized
    private fun openSession(ci: ConnectionInfo): Session {
        val ifExists = ci.removeProperty("IFEXISTS", false)
        val ignoreUnknownSetting = ci.removeProperty("IGNORE_UNKNOWN_SETTINGS", false)
        val cipher = ci.removeProperty("CIPHER", null)
        val init = ci.removeProperty("INIT", null)
        var session: Session?
        var i = 0
        while (true) {
            session = openSession(ci, ifExists, cipher)
            if (session != null) {
                break
            }
            // we found a database that is currently closing
            // wait a bit to avoid a busy loop (the method is synchronized)
            if (i > 60 * 1000) {
                // retry at most 1 minute
                throw DbException.get(ErrorCode.DATABASE_ALREADY_OPEN_1, "Waited for database closing longer than 1 minute")
            }
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                // ignore
            }
            i++
        }
        synchronized(session!!) {
            session.setAllowLiterals(true)
            val defaultSettings = DbSettings.getDefaultSettings()
            for (setting in ci.keys) {
                if (defaultSettings.containsKey(setting)) {
                    // database setting are only used when opening the database
                    continue
                }
                val value = ci.getProperty(setting)
                try {
                    val command = session.prepareCommand("SET " + Parser.quoteIdentifier(setting) + " " + value, Int.MAX_VALUE)
                    command.executeUpdate(false)
                } catch (e: DbException) {
                    if (e.errorCode == ErrorCode.ADMIN_RIGHTS_REQUIRED) {
                        session.trace.error(e, "admin rights required; user: \"" + ci.userName + "\"")
                    } else {
                        session.trace.error(e, "")
                    }
                    if (!ignoreUnknownSetting) {
                        session.close()
                        throw e
                    }
                }
            }
            if (init != null) {
                try {
                    val command = session.prepareCommand(init, Int.MAX_VALUE)
                    command.executeUpdate(false)
                } catch (e: DbException) {
                    if (!ignoreUnknownSetting) {
                        session.close()
                        throw e
                    }
                }
            }
            session.setAllowLiterals(false)
            session.commit(true)
        }
        return session
    }

    /**
     * Called after a database has been closed, to remove the object from the list of open databases.
     */
    fun close(name: String) {
        if (jmx) {
            try {
                Utils.callStaticMethod("org.h2.jmx.DatabaseInfo.unregisterMBean", name)
            } catch (e: Exception) {
                throw DbException.get(ErrorCode.FEATURE_NOT_SUPPORTED_1, e, "JMX")
            }
        }
        synchronized(DATABASES) { DATABASES.remove(name) }
    }

    /**
     * Called after validating user name and password. If they were correct, the sleep time is reset, otherwise
     * this method waits some time (doubled after each failure) and then throws 'wrong user or password'.
     */
    private fun validateUserAndPassword(correct: Boolean) {
        val min = SysProperties.DELAY_WRONG_PASSWORD_MIN
        if (correct) {
            var delay = wrongPasswordDelay
            if (delay > min && delay > 0) {
                // the first correct password must be blocked, otherwise parallel attacks are possible
                synchronized(INSTANCE) {
                    // delay up to the last delay; an attacker can't know how long it will be
                    delay = MathUtils.secureRandomInt(delay.toInt()).toLong()
                    try {
                        Thread.sleep(delay)
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                    wrongPasswordDelay = min.toLong()
                }
            }
        } else {
            // this method is not synchronized on the Engine, so that regular successful attempts are not blocked
            synchronized(INSTANCE) {
                var delay = wrongPasswordDelay
                var max = SysProperties.DELAY_WRONG_PASSWORD_MAX
                if (max <= 0) {
                    max = Int.MAX_VALUE
                }
                wrongPasswordDelay += wrongPasswordDelay
                if (wrongPasswordDelay > max || wrongPasswordDelay < 0) {
                    wrongPasswordDelay = max.toLong()
                }
                if (min > 0) {
                    // a bit more to protect against timing attacks
                    delay += Math.abs(MathUtils.secureRandomLong() % 100)
                    try {
                        Thread.sleep(delay)
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                }
                throw DbException.get(ErrorCode.WRONG_USER_OR_PASSWORD)
            }
        }
    }

    companion object {
        private val INSTANCE = Engine()
        private val DATABASES = HashMap<String, Database>()

        /** Set while the configured factory runs, so its call back opens the H2 session itself. */
        private val IN_FACTORY = ThreadLocal.withInitial { false }
        private var factory: SessionFactory? = null

        @JvmStatic
        fun getInstance(): Engine = INSTANCE

        /**
         * The factory named by the system property h2.sessionFactory, or null if it is not set.
         */
        @Synchronized
        private fun configuredFactory(): SessionFactory? {
            val className = System.getProperty("h2.sessionFactory")?.takeIf { it.isNotBlank() } ?: return null
            if (factory?.javaClass?.name != className) {
                factory = try {
                    Class.forName(className).getMethod("getInstance").invoke(null) as SessionFactory
                } catch (e: Exception) {
                    throw DbException.convert(e)
                }
            }
            return factory
        }

        private fun checkClustering(ci: ConnectionInfo, database: Database) {
            val clusterSession = ci.getProperty(SetTypes.CLUSTER, null)
            if (Constants.CLUSTERING_DISABLED == clusterSession) {
                // in this case, no checking is made (so that a connection can be made to disable/change clustering)
                return
            }
            val clusterDb = database.cluster
            if (Constants.CLUSTERING_DISABLED != clusterDb) {
                if (Constants.CLUSTERING_ENABLED != clusterSession) {
                    if (clusterSession != clusterDb) {
                        if (clusterDb == Constants.CLUSTERING_DISABLED) {
                            throw DbException.get(ErrorCode.CLUSTER_ERROR_DATABASE_RUNS_ALONE)
                        }
                        throw DbException.get(ErrorCode.CLUSTER_ERROR_DATABASE_RUNS_CLUSTERED_1, clusterDb)
                    }
                }
            }
        }
    }
}
