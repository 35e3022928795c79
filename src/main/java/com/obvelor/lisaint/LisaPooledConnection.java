/*
 * Wraps one already open JDBC Connection as a PooledConnection. getConnection hands out that same
 * object on every call, and close closes it. Listener registration is accepted and ignored, so no
 * connection or statement events are ever sent to a pool.
 */
package com.obvelor.lisaint;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class LisaPooledConnection implements PooledConnection
{
     private Connection conn;
      
     public LisaPooledConnection(Connection conn) 
     {
       this.conn = conn;
     }
      
     public Connection getConnection() throws SQLException 
     {
       // Returns the same wrapped instance on each call, so every caller shares one connection.
       return conn;
     }
      
     public void close() throws SQLException 
     {
         conn.close();
     }
     
    public void addConnectionEventListener(ConnectionEventListener connectionEventListener)
    {
        // DO NOTHING
    }
    
    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener)
    {
        // DO NOTHING
    }

    public void addStatementEventListener(StatementEventListener statementEventListener)
    {
        // DO NOTHING
    }

    public void removeStatementEventListener(StatementEventListener statementEventListener)
    {
        // DO NOTHING
    }
}
