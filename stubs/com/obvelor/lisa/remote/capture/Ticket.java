/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.capture.Ticket: a ticket
 * a browser reported to the registry, read from a row of the sink's TICKETS table.
 */
package com.obvelor.lisa.remote.capture;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Ticket
{
    private String id;
    private String component;
    private String defectId;
    private String description;
    private String reporterEmail;
    private int severity;
    private int status;
    private String title;

    /** Reads the current row of TICKETS. */
    public Ticket(ResultSet rs) throws SQLException
    {
        id = rs.getString("TICKET_ID");
        component = rs.getString("COMPONENT");
        defectId = rs.getString("DEFECT_ID");
        description = rs.getString("DESCRIPTION");
        reporterEmail = rs.getString("REPORTER_EMAIL");
        severity = rs.getInt("SEVERITY");
        status = rs.getInt("STATUS");
        title = rs.getString("TITLE");
    }

    public String getId() { return id; }

    public String getComponent() { return component; }
    public void setComponent(String component) { this.component = component; }

    public String getDefectId() { return defectId; }
    public void setDefectId(String defectId) { this.defectId = defectId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getReporterEmail() { return reporterEmail; }
    public void setReporterEmail(String reporterEmail) { this.reporterEmail = reporterEmail; }

    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
