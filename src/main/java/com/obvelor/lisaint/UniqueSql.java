/*
 * Holds running statistics for one distinct SQL text: a numeric id, the statement text, how many
 * times it ran, and the total and average execution time in milliseconds. Callers build it from a
 * statement and an id, then pass each execution time to updateStats. It is saved as one UniqueSql
 * XML element by writeXML, and readXML or the Element constructor reads that element back.
 * Equality, hashing and ordering depend only on the id.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * UniqueSql is a registry class for each unique SqlInfo which may be created.
 */
public class UniqueSql implements Comparable, IReport, Serializable
{
    public static final String UNIQUE_SQL = "UniqueSql";
    Integer id;
    String stringId;
    int numInvocations;
    int batchCount;
    long totalExecMillis;
    long averageExecMillis;
    String sql;
    boolean isPreparedStatement;
    private static final String ID = "id";
    private static final String SQL = "sql";
    private static final String NUM_INVOCATIONS = "numInvocations";
    private static final String AVERAGE_EXEC_TIME_MILLS = "averageExecTimeMills";
    private static final String TOTAL_EXEC_TIME_MILLS = "totalExecTimeMills";
    private static final String BATCH_COUNT = "batchCount";
    private static final String IS_PREPARED = "isPrepared";
    private static final long serialVersionUID = -4341661526646232583L;

    /**
     * Leaves every field at its default, so id stays null until readXML sets it, and compareTo on
     * such an instance throws NullPointerException.
     */
    public UniqueSql()
    {
    }

    public UniqueSql(Element e)
    {
        readXML(e);
    }

    /**
     * A non-blank prepared text wins over the plain sql; prepared "  " trims to length 0, so
     * isPreparedStatement is false and sql is stored instead. For id 7 the label is "[sql id 7]".
     */
    public UniqueSql(String prepared, String sql, int id)
    {
        this.id = new Integer(id);
        stringId = "[sql id " + id + "]";
        isPreparedStatement = prepared != null && prepared.trim().length() > 0;
        this.sql = isPreparedStatement ? prepared : sql;
    }

    /**
     * The count is bumped before the division, so it is never zero there. The average uses integer
     * division from the running total, e.g. 10 ms over 3 calls gives 3.
     */
    void updateStats(long execTimeMillis)
    {
        numInvocations++;
        totalExecMillis += execTimeMillis;
        averageExecMillis = totalExecMillis / numInvocations;
    }

    /**
     * The attribute names are the same constants readXML reads, and the LinkedHashMap keeps them
     * in insertion order; stringId is not written because readXML rebuilds it from id.
     */
    public void writeXML(PrintWriter pw)
    {
        LinkedHashMap attrs = new LinkedHashMap();
        attrs.put(ID, id);
        attrs.put(SQL, sql);
        attrs.put(NUM_INVOCATIONS, new Integer(numInvocations));
        attrs.put(AVERAGE_EXEC_TIME_MILLS, new Long(averageExecMillis));
        attrs.put(TOTAL_EXEC_TIME_MILLS, new Long(totalExecMillis));
        attrs.put(BATCH_COUNT, new Integer(batchCount));
        attrs.put(IS_PREPARED, isPreparedStatement);
        DoNotUseThisXMLUtils.streamOpenAndCloseTag(pw, UNIQUE_SQL, attrs);
    }

    /**
     * Numeric attributes are parsed strictly, so a non-numeric value throws NumberFormatException
     * after earlier fields were already overwritten. isPrepared is true only for the text "true",
     * in any case.
     */
    public void readXML(Element e)
    {
        id = new Integer(e.getAttribute(ID));
        stringId = "[sql id " + id + "]";
        sql = e.getAttribute(SQL);
        numInvocations = Integer.parseInt(e.getAttribute(NUM_INVOCATIONS));
        averageExecMillis = Long.parseLong(e.getAttribute(AVERAGE_EXEC_TIME_MILLS));
        totalExecMillis = Long.parseLong(e.getAttribute(TOTAL_EXEC_TIME_MILLS));
        batchCount = Integer.parseInt(e.getAttribute(BATCH_COUNT));
        isPreparedStatement = Boolean.valueOf(e.getAttribute(IS_PREPARED)).booleanValue();
    }

    public String getId()
    {
        return stringId;
    }

    public int getNumInvocations()
    {
        return numInvocations;
    }

    public int getBatchCount()
    {
        return batchCount;
    }

    public long getTotalExecMillis()
    {
        return totalExecMillis;
    }

    public long getAverageExecMillis()
    {
        return averageExecMillis;
    }

    public String getSql()
    {
        return sql;
    }

    public boolean isPreparedStatement()
    {
        return isPreparedStatement;
    }

    public String toString()
    {
        return "UniqueSqlInfo{" +
                "id=" + id +
                ", stringId='" + stringId + '\'' +
                ", numInvocations=" + numInvocations +
                ", batchCount=" + batchCount +
                ", totalExecMillis=" + totalExecMillis +
                ", averageExecMillis=" + averageExecMillis +
                ", sql='" + sql + '\'' +
                ", isPreparedStatement=" + isPreparedStatement +
                '}';
    }

    /**
     * Only id is compared, so entries with the same id but different sql or stats are equal, which
     * matches hashCode.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UniqueSql uniqueSql = (UniqueSql) o;

        if (id != null ? !id.equals(uniqueSql.id) : uniqueSql.id != null) return false;

        return true;
    }

    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Orders by id ascending; any other type throws ClassCastException, and a null id on either
     * side throws NullPointerException.
     */
    public int compareTo(Object o)
    {
        if (o instanceof UniqueSql)
        {
            UniqueSql us = (UniqueSql) o;
            return id.compareTo(us.id);
        }
        else
        {
            throw new ClassCastException();
        }
    }
}
