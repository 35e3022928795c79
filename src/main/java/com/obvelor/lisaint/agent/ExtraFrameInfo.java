/*
 * The three lists are created with each instance and returned live, not copied, so callers fill
 * them by adding to the returned lists directly.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisaint.ExceptionInfo;
import com.obvelor.lisaint.LoggedMessage;
import com.obvelor.lisaint.LoggedSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds extra logged messages, exceptions and SQL statements for a frame.
 */
class ExtraFrameInfo
{
	private List<LoggedMessage> logs = new ArrayList<LoggedMessage>();
	private List<ExceptionInfo> exceptions = new ArrayList<ExceptionInfo>();
	private List<LoggedSql> sqls = new ArrayList<LoggedSql>();

	public List<LoggedMessage> getLogs()
	{
		return logs;
	}
	
	public List<ExceptionInfo> getExceptions()
	{
		return exceptions;
	}
	
	public List<LoggedSql> getSqls()
	{
		return sqls;
	}
	
}
