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
		XAConnection xac = ((XADataSource) rds).getXAConnection();
		P6XAConnection p6xac = new P6XAConnection(xac);
		return p6xac;
	}

	public XAConnection getXAConnection(final String s, final String s1) throws SQLException {
		if (rds == null) {
			bindDataSource();
		}
		XAConnection xac = ((XADataSource) rds).getXAConnection(s, s1);
		P6XAConnection p6xac = new P6XAConnection(xac);
		return p6xac;
	}

}
