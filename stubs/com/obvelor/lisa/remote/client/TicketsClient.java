/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.client.TicketsClient: the
 * tickets in the sink's TICKETS table (filled from outside, by SQL), and the statistics of the frames
 * of a ticket's transaction. 0, null or "" in a filter matches all.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.persist.PersistManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TicketsClient
{
    /** The ticket, null when unknown. */
    public Ticket findTicketById(String ticketId) throws SQLException
    {
        List<Ticket> tickets = tickets("TICKET_ID = ?", ticketId);
        return tickets.isEmpty() ? null : tickets.get(0);
    }

    /** Writes the ticket's fields that a console sets. */
    public void updateTicket(Ticket t) throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection();
             PreparedStatement ps = PersistManager.prepare(conn, "UPDATE TICKETS SET COMPONENT = ?, DEFECT_ID = ?,"
                 + " DESCRIPTION = ?, REPORTER_EMAIL = ?, SEVERITY = ?, STATUS = ?, TITLE = ? WHERE TICKET_ID = ?",
                 t.getComponent(), t.getDefectId(), t.getDescription(), t.getReporterEmail(), t.getSeverity(),
                 t.getStatus(), t.getTitle(), t.getId()))
        {
            ps.executeUpdate();
        }
    }

    /**
     * Every matching ticket, created from fromDate to toDate, by creation time; the caller pages them,
     * so start and entryCount are not used.
     */
    public List getTickets(int start, int entryCount, Date fromDate, Date toDate, int status, String ticketId,
                           String defectId, String component, String title, String customer, String reporter)
        throws SQLException
    {
        StringBuilder where = new StringBuilder("1 = 1");
        List<Object> values = new ArrayList<Object>();
        PersistManager.filter(where, values, "CREATED >= ?", fromDate == null ? null : new Timestamp(fromDate.getTime()));
        PersistManager.filter(where, values, "CREATED <= ?", toDate == null ? null : new Timestamp(toDate.getTime()));
        PersistManager.filter(where, values, "STATUS = ?", status);
        PersistManager.filter(where, values, "TICKET_ID = ?", ticketId);
        PersistManager.filter(where, values, "DEFECT_ID = ?", defectId);
        PersistManager.filter(where, values, "COMPONENT = ?", component);
        PersistManager.filter(where, values, "TITLE = ?", title);
        PersistManager.filter(where, values, "CUSTOMER = ?", customer);
        PersistManager.filter(where, values, "REPORTER_EMAIL = ?", reporter);
        return tickets(where + " ORDER BY CREATED", values.toArray());
    }

    private static List<Ticket> tickets(String where, Object... values) throws SQLException
    {
        List<Ticket> list = new ArrayList<Ticket>();
        try (Connection conn = PersistManager.getSafeConnection();
             PreparedStatement ps = PersistManager.prepare(conn, "SELECT TICKET_ID, COMPONENT, DEFECT_ID, DESCRIPTION,"
                 + " REPORTER_EMAIL, SEVERITY, STATUS, TITLE FROM TICKETS WHERE " + where, values))
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                list.add(new Ticket(rs));
            }
        }
        return list;
    }

    public List<String> getAllReporters() throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.strings(conn, "SELECT DISTINCT REPORTER_EMAIL FROM TICKETS"
                + " WHERE REPORTER_EMAIL IS NOT NULL ORDER BY REPORTER_EMAIL", 0);
        }
    }

    /** As DiscoveryClient.getStatistics, over the frames of the ticket's transaction. */
    public List getStatistics(String ticketId) throws SQLException
    {
        try (Connection conn = PersistManager.getSafeConnection())
        {
            return PersistManager.statistics(conn,
                "TRANSACTION_ID = (SELECT TRANSACTION_ID FROM TICKETS WHERE TICKET_ID = ?)", ticketId);
        }
    }

    /** The ticket's screenshot, null for no ticket or no screenshot. */
    public byte[] extractScreenshot(Ticket ticket) throws SQLException, IOException
    {
        if (ticket == null)
        {
            return null;
        }
        try (Connection conn = PersistManager.getSafeConnection();
             PreparedStatement ps = PersistManager.prepare(conn, "SELECT SCREENSHOT FROM TICKETS WHERE TICKET_ID = ?",
                 ticket.getId()))
        {
            ResultSet rs = ps.executeQuery();
            InputStream in = rs.next() ? rs.getBinaryStream(1) : null;
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
