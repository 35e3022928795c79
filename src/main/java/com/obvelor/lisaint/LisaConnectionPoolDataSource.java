package com.obvelor.lisaint;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;

/**
 * Based on DataSource.
 * Wraps connections obtained from the underlying DataSource in LisaPooledConnection's.
 */
public class LisaConnectionPoolDataSource extends LisaDataSource implements ConnectionPoolDataSource {
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LisaConnectionPoolDataSource");

    /**
     * Ctor.
     *
     * @param source DataSource to wrap.
     */
    public LisaConnectionPoolDataSource(DataSource source) {
        super(source);
    }

    /** Ctor */
    public LisaConnectionPoolDataSource() {
    }

    /**
     * {@inheritDoc }
     *
     * @return results
     * @throws SQLException on db failure
     */
    public PooledConnection getPooledConnection() throws SQLException {
        Connection conn = getConnection();
        return new LisaPooledConnection(conn);
    }

    /**
     * {@inheritDoc }
     *
     * @param user connect user
     * @param password connect password
     * @return results
     * @throws SQLException on db failure
     */
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Connection conn = getConnection(user, password);
        return new LisaPooledConnection(conn);
    }
} // :~
