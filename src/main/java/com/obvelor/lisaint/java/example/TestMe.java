/*
 * Sample methods that return ResultObject values, either alone or in arrays, with some built using
 * a null constructor argument.
 */
package com.obvelor.lisaint.java.example;

/**
 * Sample class for the examples
 *
 */
public class TestMe {

	public ResultObject goodWork() {
		return new ResultObject("Johnny B. Good", "secret");
	}

	/**
	 * Unlike goodWork, this passes null as the second constructor argument.
	 */
	public ResultObject failThisTrans() {
		return new ResultObject("lisa", null);
	}

	public ResultObject[] goodWorks() {
		ResultObject[] roSet = new ResultObject[2];
		roSet[0] = new ResultObject("Johnny B. Good", "secret");
		roSet[1] = new ResultObject("Julie B. Good", "secret");
		return roSet;
	}

	/**
	 * The middle element of three gets null as its first argument; the outer two are built like
	 * those in goodWorks.
	 */
	public ResultObject[] oneWentBad() {
		ResultObject[] roSet = new ResultObject[3];
		roSet[0] = new ResultObject("Johnny B. Good", "secret");
		roSet[1] = new ResultObject(null, "secret");
		roSet[2] = new ResultObject("Julie B. Good", "secret");
		return roSet;
	}
}
