/*
 * Orders Integrator objects for a transaction listing by comparing one field of each one's current
 * TransInfo. The field name and direction are fixed at construction. compare dispatches on
 * sortField to one private helper per field. Each helper swaps its operands when sorting
 * descending instead of negating the result. It implements the raw Comparator, so callers pass
 * Object values.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.util.StrUtil;

import java.util.Comparator;

/** 
 * Compares Integrators by a field of their current transaction,
 * to allow sorting for the listing of Transactions
 * 
 */
public class IntegratorComparator implements Comparator {

	/**
	 * Only the six names tested in compare have an effect; any other value makes every pair
	 * compare equal.
	 */
	private String sortField;
	private boolean sortAscending;

	public IntegratorComparator(String sortField, boolean sortAscending) {
		this.sortField = sortField;
		this.sortAscending = sortAscending;
	}

	/**
	 * Returns 0 unless both arguments are exactly of class Integrator (a subclass fails the
	 * getClass test) and sortField matches a known name, so under a stable sort such elements keep
	 * their relative order.
	 */
	public int compare(Object o1, Object o2) {
		int result = 0;
		if (o1.getClass().equals(Integrator.class)
				&& o2.getClass().equals(Integrator.class)) {
			Integrator firstIntegrator = (Integrator) o1;
			Integrator secondIntegrator = (Integrator) o2;

			if (sortField.equals("name")) {
				result = compareName(firstIntegrator.getCurTrans(),
						secondIntegrator.getCurTrans());
			} else if (sortField.equals("startTime")) {
				result = compareStartTime(firstIntegrator.getCurTrans(),
						secondIntegrator.getCurTrans());

			} else if (sortField.equals("type")) {
				result = compareType(firstIntegrator.getCurTrans(),
						secondIntegrator.getCurTrans());

			} else if (sortField.equals("outboundAddress")) {
				result = compareOutboundAddress(firstIntegrator.getCurTrans(),
						secondIntegrator.getCurTrans());

			} else if (sortField.equals("receivingAddress")) {
				result = compareReceivingAdress(firstIntegrator.getCurTrans(),
						secondIntegrator.getCurTrans());

			} else if (sortField.equals("totalExecutionTime")) {
				result = compareTotalExecutionTime(firstIntegrator
						.getCurTrans(), secondIntegrator.getCurTrans());

			}
		}
		return result;
	}

	private int compareTotalExecutionTime(TransInfo first, TransInfo second) {
		Long firstTotalExecutionTime = first.getTotalExecutionTime();
		Long secondTotalExecutionTime = second.getTotalExecutionTime();

		// Swapping receiver and argument reverses the order: times 5 and 9 give a negative result
		// ascending and a positive one descending.
		return sortAscending ? firstTotalExecutionTime
				.compareTo(secondTotalExecutionTime)
				: secondTotalExecutionTime.compareTo(firstTotalExecutionTime);
	}

	private int compareReceivingAdress(TransInfo first, TransInfo second) {
		// Each address goes through StrUtil.safeString with an empty default before the
		// comparison, which uses natural String order and is therefore case sensitive.
		String firstReceivingAddress = StrUtil.safeString(first
				.getReceivingAddress(), "");
		String secondReceivingAddress = StrUtil.safeString(second
				.getReceivingAddress(), "");

		return sortAscending ? firstReceivingAddress
				.compareTo(secondReceivingAddress) : secondReceivingAddress
				.compareTo(firstReceivingAddress);
	}

	private int compareOutboundAddress(TransInfo first, TransInfo second) {
		String firstOutboundAddress = StrUtil.safeString(first
				.getOutboundAddress(), "");
		String secondOutboundAddress = StrUtil.safeString(second
				.getOutboundAddress(), "");

		return sortAscending ? firstOutboundAddress
				.compareTo(secondOutboundAddress) : secondOutboundAddress
				.compareTo(firstOutboundAddress);
	}

	private int compareType(TransInfo first, TransInfo second) {
		return sortAscending ? first.getType().compareTo(second.getType())
				: second.getType().compareTo(first.getType());
	}

	private int compareStartTime(TransInfo first, TransInfo second) {
		Long firstStartTime = first.getStartTime();
		Long secondStartTime = second.getStartTime();
		return sortAscending ? firstStartTime.compareTo(secondStartTime)
				: secondStartTime.compareTo(firstStartTime);
	}

	private int compareName(TransInfo first, TransInfo second) {

		return sortAscending ? first.getName().compareTo(second.getName())
				: second.getName().compareTo(first.getName());
	}
}
