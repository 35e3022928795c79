/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.persist.Sink: the database
 * the registry stores into, named as "driver::url::user::password".
 */
package com.obvelor.lisa.remote.persist;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Sink
{
    private final String definition;

    public Sink(String definition)
    {
        this.definition = definition;
    }

    Connection connect() throws SQLException
    {
        String[] parts = definition.split("::", -1);
        try
        {
            Class.forName(parts[0]);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("No JDBC driver " + parts[0], e);
        }
        return DriverManager.getConnection(parts[1], parts[2], parts[3]);
    }

    /** The definition, as setRuntimeDefinedSink takes it. */
    public String toString()
    {
        return definition;
    }
}
