/*
 * Empty subclass of JavaIntegrator that inherits all its behaviour unchanged.
 */
package com.obvelor.lisaint.ejb;

import com.obvelor.lisaint.java.JavaIntegrator;

public class EJBIntegrator extends JavaIntegrator {
}
