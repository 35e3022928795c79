package com.obvelor.lisaint.javaee;

import com.obvelor.lisaint.TestHarness;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

import org.apache.log4j.Logger;

/**
 * 
 * For JPA/Hibernate. Put it on an entity with
 *   @EntityListeners({EntityListener.class})
 *   
 * The EntityListener does not implement any of the
 * various integration interfaces.
 *
 */
public class EntityListener {

	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.javaee.EntityListener");

	@PrePersist
	void prePersist(Object o) {
		sendLisaEvent("PrePersist", o);
	}

	@PostPersist
	void postPersist(Object o) {
		sendLisaEvent("PostPersist", o);
	}

	@PostLoad
	void postLoad(Object o) {
		sendLisaEvent("PostLoad", o);
	}

	@PreUpdate
	void preUpdate(Object o) {
		sendLisaEvent("PreUpdate", o);
	}

	@PostUpdate
	void postUpdate(Object o) {
		sendLisaEvent("PostUpdate", o);
	}

	@PreRemove
	void preRemove(Object o) {
		sendLisaEvent("PreRemove", o);
	}

	@PostRemove
	void postRemove(Object o) {
		sendLisaEvent("PostRemove", o);
	}

	/**
	 * Adds an EJB event describing the given lifecycle operation on an entity
	 */
	private void sendLisaEvent(String operation, Object o) {
		if (TestHarness.isEnabled() && TestHarness.isActive()) {
			if (o == null) {
				throw new NullPointerException("Object cannot be null!");
			}
			String objClassName = o.getClass().getName();
			String objectString;
			
			// adding data to the integration log can cause bad side effects, like a
			// LazyInitializationException on some hibernate objects while calling toString()
			// on them to put in the log. So to prevent that, we force errors caused by adding
			// data to the integration log to be warnings, rather than exceptions that cause
			// test failure. 
			boolean saveExceptionFlag = TestHarness.getFailOnLoggedException();
			try {
				TestHarness.setFailOnLoggedException(false);
				
				objectString = o.toString();
				
			} catch (Exception ex) {
				String exClassName = ex.getClass().getName();
				objectString = "<toString() failed>";
				TestHarness.log("While doing a toString() on an entity of class "+objClassName+" the LISA EJB3 EntityListener received an exception of class '"+exClassName+"' and message '"+ex.getMessage()+"'");
				if (exClassName.equals("org.hibernate.LazyInitializationException")) {
					TestHarness.log("This exception is almost certainly becuase the toString() method of the entity class is referring to contained collections that have not been initialized. Consider rewriting the toString() method of the entity such that it does not indirectly call toString() on contained collections.");
				}
			} finally {
				// set it back...
				TestHarness.setFailOnLoggedException(saveExceptionFlag);
			}
			
			StringBuilder sb = new StringBuilder("Invoke "); sb.append(operation).append(" ").append(objClassName);
			sb.append(" [").append(objectString).append("]");
			TestHarness.getCompInfoForCurrentThread().addEjbEvent(sb.toString());
		}
	}

}
