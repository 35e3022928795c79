package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* This is a body tag, in a XML g fashion : <pre>
* &lt;transaction id="name of transaction"&gt;
*    &lt;buildstatus status="pass"&gt;message&lt;/buildstatus&gt;
* &lt;/transaction&gt;</pre>
* <p>If this tags occurs inside component(s), the build status will be
* applied no the most nested component tag.
* @see com.obvelor.lisaint.taglib.LisaBodyTagSupport
*/
public class BuildStatusTag extends LisaBodyTagSupport
{
	private TransactionTag m_tt;
	/**
	 * The nearest enclosing component, or null when the tag sits directly under the transaction.
	 */
	private ComponentTag m_ct;
	private String m_status;
	private String m_message;

	public static String getClassName()
	{
		return "com.obvelor.lisaint.taglib.BuildStatusTag";
	}
	
	public void
	setStatus(String status)
	{
		m_status = status;
	}
	
	public void
	setMessage(String message)
	{
		m_message = message;
	}

	public int
	doStartTag() throws JspException
	{
		try {
			m_ct = (ComponentTag)findAncestorWithClass(this,
				Class.forName(ComponentTag.getClassName()));
		} catch (ClassNotFoundException cnfe) {
			// ignore, we can be at the transaction level
		}
		// An enclosing transaction is required even when a component was found; without one the
		// tag fails.
		try {
			m_tt = (TransactionTag)findAncestorWithClass(this,
				Class.forName(TransactionTag.getClassName()));
			if (m_tt == null)
				throw new JspException("Could not find <transaction> tag!");
			return EVAL_BODY_TAG;
		} catch (ClassNotFoundException cnfe) {
			throw new JspException("Could not find <transaction> tag!");
		}
	}

	public int
	doAfterBody() throws JspException
	{
		// A non-empty body overrides the message attribute.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_message = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		// The innermost component gets the status. The transaction gets it only when no component
		// encloses this tag.
		if (m_ct != null)
			m_ct.setBuildStatus(m_status, m_message);
		else if (m_tt != null)
			m_tt.setBuildStatus(m_status, m_message);
		return EVAL_PAGE;
	}
}
