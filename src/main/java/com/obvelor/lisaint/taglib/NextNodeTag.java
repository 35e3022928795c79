/*
 * Tag that asks the enclosing transaction to go to a named next node via TransactionTag.nextNode;
 * the name comes from the nodeName attribute or from a non-empty body.
 */
package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* This is a tag-only tag, in a XML fashion : <pre>
* &lt;nextnode nodename=&quot;nodename&quot;&gt;</pre>
* @see com.obvelor.lisaint.taglib.LisaTagSupport
*/
public class NextNodeTag extends LisaBodyTagSupport
{
	private TransactionTag m_tt;
	private String m_nodename;

	public void
	setNodeName(String nodename)
	{
		m_nodename = nodename;
	}

	public int
	doStartTag() throws JspException
	{
		try {
			// Without an enclosing transaction this is null, and nothing is sent at the end tag.
			m_tt = (TransactionTag)findAncestorWithClass(this,
				Class.forName(TransactionTag.getClassName()));
		} catch (ClassNotFoundException cnfe) {
			throw new JspException("Could not find <transaction> tag!");
		}
		return EVAL_BODY_TAG;
	}

	public int
	doAfterBody() throws JspException
	{
		// Body text wins over the attribute and is not written to the page.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_nodename = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		if (m_tt != null)
			m_tt.nextNode(m_nodename);
		return EVAL_PAGE;
	}

}
