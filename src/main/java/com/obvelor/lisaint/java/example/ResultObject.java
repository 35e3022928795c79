package com.obvelor.lisaint.java.example;

import com.obvelor.lisaint.java.HasLisaIntegrator;

import java.io.Serializable;

/**
 * Sample value object for the examples; it carries the integration back to the client.
 *
 */
public class ResultObject implements HasLisaIntegrator, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String password;
	private String lisaIntegrator = "";

	public ResultObject(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getLisaIntegrator() {
		return lisaIntegrator;
	}

	public void setLisaIntegrator(String x) {
		lisaIntegrator = x;
	}
}
