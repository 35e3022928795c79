/*
 * XA variant of LisaDataSource. Each XA connection comes from the underlying data source held in
 * rds and is wrapped in p6spy's P6XAConnection so its JDBC calls pass through p6spy. rds is bound
 * lazily on first use.
 */
package com.obvelor.lisaint;

import com.p6spy.engine.spy.P6XAConnection;

import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class LisaXADataSource extends LisaDataSource implements XADataSource {

	public LisaXADataSource() {
	}

	public LisaXADataSource(final DataSource ds) {
		super(ds);
	}

	public XAConnection getXAConnection() throws SQLException {
		if (rds == null) {
			bindDataSource();
		}
		// The cast requires the bound data source to be an XADataSource; any other type gives a
		// ClassCastException.
		XAConnection xac = ((XADataSource) rds).getXAConnection();
		return new P6XAConnection(xac);
	}

	public XAConnection getXAConnection(final String user, final String password) throws SQLException {
		if (rds == null) {
			bindDataSource();
		}
		XAConnection xac = ((XADataSource) rds).getXAConnection(user, password);
		return new P6XAConnection(xac);
	}

}
