package com.obvelor.lisaint.taglib;

import com.obvelor.lisaint.CompInfo;

import javax.servlet.jsp.JspException;

/**
* This is a body tag, in a XML g fashion : <pre>
* &lt;transaction id="name of transaction"&gt;
*    &lt;component id="name of grouping"&gt;
	       <i>HTML/jsp lines :(</i>
*    &lt;/component&gt;
* &lt;/transaction&gt;</pre>
* <i>You can nest component tags in component tags: <pre>
* &lt;transaction id="name of transaction"&gt;
*    &lt;component id="name of OUTER grouping"&gt;
*       Text which might be common :)
*       &lt;component id="name of INNER grouping (first)"&gt;
*          HTML/jsp lines :(
*       &lt;/component&gt;
*       &lt;component id="name of INNER grouping (second)"&gt;
*          HTML/jsp lines :(
*       &lt;/component&gt;
*    &lt;/component&gt;
* &lt;/transaction&gt;</pre>
*  * such an example will track the time it takes to generate the content as a
* full set, and each individual subcomponent times.
*
* @see com.obvelor.lisaint.taglib.BuildStatusTag
*/
public class ComponentTag extends LisaBodyTagSupport
{
	private TransactionTag m_tt;
	private ComponentTag m_ct;
	private String m_id;
	private CompInfo m_ci;

	public static String getClassName()
	{
		return "com.obvelor.lisaint.taglib.ComponentTag";
	}
	
	public void
	setId(String id)
	{
		m_id = id;
	}
	
	/**
	 * Called by nested component tags. It relies on m_ci having been set by this tag's own
	 * doStartTag.
	 */
	public CompInfo
	addNewChildComponent(String name)
	{
		if (m_ci == null)
			return null;
		return m_ci.newChildComp(name);
	}
	
	public void
	setBuildStatus(String status, String message)
	{
		if (m_ci == null)
			return;
		m_ci.setBuildStatus(status, message);
	}

	public int
	doStartTag() throws JspException
	{
		// A reused handler keeps its last component and body until the container sets new ones.
		m_ci = null;
		setBodyContent(null);
		// The enclosing component is tried first, so nested components become its children. The
		// transaction is consulted only when there is no parent component.
		try {
			m_ct = (ComponentTag)findAncestorWithClass(this,
				Class.forName(getClassName()));
			if (m_ct != null)
				m_ci = m_ct.addNewChildComponent(m_id);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		}
		// Also reached when the parent component returned null; this component then attaches
		// directly to the transaction.
		if (m_ci == null) {
			try {
				m_tt = (TransactionTag)findAncestorWithClass(this,
					Class.forName(TransactionTag.getClassName()));
				if (m_tt == null)
					throw new JspException("Could not find <transaction> tag!");
				// May be null when the transaction has no TransInfo, in which case doEndTag skips
				// finished().
				m_ci = m_tt.addNewChildComponent(m_id);
			} catch (ClassNotFoundException cnfe) {
				throw new JspException("Could not find <transaction> tag!");
			}
		}
		return EVAL_BODY_TAG;
	}

	public int
	doAfterBody() throws JspException
	{
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		// Closes this component's record; skipped when no CompInfo was obtained.
		if (m_ci != null)
			m_ci.finished();
		// The body, when there is one, is written out whether or not a component was started.
		dumpBodyContent();
		return EVAL_PAGE;
	}

}
