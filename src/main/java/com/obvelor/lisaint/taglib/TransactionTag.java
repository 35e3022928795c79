package com.obvelor.lisaint.taglib;

import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.TransInfo;

import javax.servlet.jsp.JspException;

/**
* This is a body tag, in a XML g fashion : <pre>
* &lt;transaction id="name of transaction"&gt;
* 	<i>stuff in here may be components or subcomponents + directives for assertions</i>
*    &lt;buildstatus.../&gt;
* &lt;/transaction&gt;</pre>
* <p>If this tags occurs inside component(s), the build status will be
* applied no the current and full extent of the component tags(s).
*
* <p> This tag also supports the lisa lingo directly. It effectivly calls
* the transinfo methods (with the same argument sets). See various
* other support tags and tag support for details
*
* @see com.obvelor.lisaint.taglib.IntegratorTag
* @see com.obvelor.lisaint.taglib.ComponentTag
* @see com.obvelor.lisaint.taglib.LisaBodyTagSupport
* @see com.obvelor.lisaint.taglib.FailTransactionTag
* @see com.obvelor.lisaint.taglib.NextNodeTag
* @see com.obvelor.lisaint.taglib.ForceNodeTag
* @see com.obvelor.lisaint.taglib.EndTag
* @see com.obvelor.lisaint.taglib.FailTestTag
* @see com.obvelor.lisaint.taglib.LogTag
* @see com.obvelor.lisaint.taglib.PropertyTag
*/
public class TransactionTag extends LisaBodyTagSupport
{
	/**
	 * Status and message are held here and only pushed to TransInfo in doEndTag, so the last call
	 * before the end tag wins.
	 */
	private String m_status;
	private String m_message;
	/**
	 * Null when the integrator had no ServletIntegrator for this request. Every lingo method below
	 * then returns without effect.
	 */
	private TransInfo m_ti;

	public static String getClassName()
	{
		return "com.obvelor.lisaint.taglib.TransactionTag";
	}

	// "lingo" API
	public void
	setBuildStatus(String status, String message)
	{
		m_status = status;
		m_message = message;
	}

	public void
	setBuildStatus(String status)
	{
		m_status = status;
	}

	public void
	setBuildMessage(String message)
	{
		m_message = message;
	}

	public void
	setLisaProp(String key, String val)
	{
		if (m_ti == null)
			return;
		m_ti.setLISAProp(key, val);
	}

	public void
	failTrans(String message)
	{
		if (m_ti == null)
			return;
		m_ti.assertFailTest(false, message);
	}

	public void
	nextNode(String nodeName)
	{
		if (m_ti == null)
			return;
		m_ti.assertGotoNode(false, nodeName);
	}

	public void
	end(String message)
	{
		if (m_ti == null)
			return;
		m_ti.assertEndTest(false, message);
	}

	public void
	log(String message)
	{
		if (m_ti == null)
			return;
		m_ti.assertLog(false, message);
	}

	/**
	 * Unlike nextNode, this sets the node directly instead of going through an assertion.
	 */
	public void
	forcedNode(String node)
	{
		if (m_ti == null)
			return;
		m_ti.setNextNode(node);
	}

	public void
	failTest(String message)
	{
		if (m_ti == null)
			return;
		m_ti.failTest(message);
	}

	/**
	 * A null return makes ComponentTag leave its CompInfo unset.
	 */
	public CompInfo
	addNewChildComponent(String name)
	{
		if (m_ti == null)
			return null;
		return m_ti.newChildComp(name);
	}

	public int
	doStartTag() throws JspException
	{
		// A reused handler keeps its last status, message and body until new ones are set.
		m_status = null;
		m_message = null;
		setBodyContent(null);
		try {
			// An enclosing integrator tag is required. Without one, findAncestorWithClass returns
			// null and the call on it throws.
			IntegratorTag it = (IntegratorTag)findAncestorWithClass(this,
				Class.forName(IntegratorTag.getClassName()));
			// The id attribute becomes the transaction name.
			m_ti = it.startTransaction(getId());
		} catch (ClassNotFoundException cnfe) {
			throw new JspException("Could not find integrator tag!");
		}
		return EVAL_BODY_TAG;
	}

	public int
	doEndTag() throws JspException
	{
		// Status is applied before finished() so that it is part of the finished record.
		if (m_ti != null) {
			m_ti.setBuildStatus(m_status, m_message);
			m_ti.finished();
		}
		// The body, when there is one, is written out whether or not a transaction was started.
		dumpBodyContent();
		return EVAL_PAGE;
	}

}
