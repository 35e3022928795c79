/*
 * Stand-in for the registry's client library class com.obvelor.lisa.remote.capture.TicketNotifier:
 * where a ticket is shown on the registry's console. The console's base address is the system
 * property lisa.registry.console, by default this machine.
 */
package com.obvelor.lisa.remote.capture;

public class TicketNotifier
{
    public static String getUrlForTicket(String ticketId)
    {
        return System.getProperty("lisa.registry.console", "http://localhost:1505/console") + "/tickets/" + ticketId;
    }
}
