/*
 * Stand-in for the patched H2 1.4 the code was written for: stock H2 1.4.197's org.h2.engine.SessionFactory
 * (package-private there), made public and given closeSession(int), so that ai.torrovo.scent.ql.h2.H2SessionFactory
 * can implement it. Copyright 2004-2018 H2 Group, MPL 2.0 / EPL 1.0 (http://h2database.com/html/license.html).
 */
package org.h2.engine

import java.sql.SQLException

/**
 * A class that implements this interface can create new database sessions.
 */
interface SessionFactory {
    @Throws(SQLException::class)
    fun createSession(ci: ConnectionInfo): SessionInterface

    /**
     * Close what the factory keeps for the session with the given serial id; nothing by default.
     */
    fun closeSession(serialId: Int) {
    }
}
