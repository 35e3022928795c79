package com.obvelor.lisaint.taglib;

import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.servlet.ServletIntegrator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
* This is a body tag, in a XML g fashion : <pre>
* &lt;lisaint:integrator&gt;
	&lt;transaction id="name of transaction"&gt;
	*    &lt;component id="name of grouping"&gt;
		       <i>HTML/jsp lines :(</i>
	*    &lt;/component&gt;
	* &lt;/transaction&gt;
* &lt;lisaint:integrator/&gt;
* </pre>
* <i>Since all tags are only processed when a trigger URL is set, its safe
* to add the tags, which only will execute when LISA is active....</i>
* @see com.obvelor.lisaint.taglib.ComponentTag
* @see com.obvelor.lisaint.taglib.TransactionTag
*/
public class IntegratorTag extends LisaBodyTagSupport
{
	/**
	 * May be null for a request without an integrator. startTransaction then returns null, and
	 * nested transaction directives do nothing.
	 */
	private ServletIntegrator m_si;
	HttpServletRequest m_request;
	
	public static String getClassName()
	{
		return "com.obvelor.lisaint.taglib.IntegratorTag";
	}

	public int
	doStartTag() throws JspException
	{
		m_request = (HttpServletRequest)pageContext.getRequest();
		m_si = ServletIntegrator.getServletIntegrator(m_request);
		return EVAL_BODY_TAG;
	}

	public int
	doEndTag() throws JspException
	{
		// The body is written out before the report, so the report follows the page content.
		dumpBodyContent();
		// report it
		if (ServletIntegrator.isLisaOn(m_request) && (m_si != null))
			m_si.report(bodyContent.getEnclosingWriter());
		return EVAL_PAGE;
	}
	
	public TransInfo
	startTransaction(String transID)
	{
		// A null return leaves the enclosing TransactionTag without TransInfo.
		if (m_si == null)
			return null;
		return m_si.startTransaction(transID);
	}
	
}
