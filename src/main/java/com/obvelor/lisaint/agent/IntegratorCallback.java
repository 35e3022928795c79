/*
 * Receives each Integrator that getMatchingIntegrators builds, once per transaction, in fetched
 * order.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisaint.Integrator;

public interface IntegratorCallback{
	public void process(Integrator integrator);
}
