package com.obvelor.lisaint.java;

/**
 * Interface that, when implemented on a value object, is used to send integration information back to the client. If you implement this interface, your object will have a property "lisaIntegrator" which,
 * if non-empty, contains a String representation (an XML string) of what happened on the server side of the transaction.
 * <P>
 * Should you want to implement this interface, simply put the following code in your value object, or value objects if they are hierarchical:
 * <pre>
 *   private String lisaIntegrator = "";
 *
 *  public String getLisaIntegrator() {
 *      return lisaIntegrator;
 *  }
 *
 *  public void setLisaIntegrator(String x) {
 *      lisaIntegrator = x;
 *  }
 * </pre>
 *
 */
public interface HasLisaIntegrator {

	String getLisaIntegrator();
}
