package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* Forces the next node of the enclosing transaction; the node name comes
* from the attribute or from the tag body.
* @see com.obvelor.lisaint.taglib.TransactionTag
*/
public class ForceNodeTag extends LisaBodyTagSupport
{
	/**
	 * Null when no transaction tag encloses this one; the tag then does nothing.
	 */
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
			// A missing ancestor leaves m_tt null; only a missing class throws.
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
		// A non-empty body takes precedence over the nodeName attribute.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_nodename = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		// Sets the next node directly, unlike NextNodeTag, which goes through assertGotoNode.
		if (m_tt != null)
			m_tt.forcedNode(m_nodename);
		return EVAL_PAGE;
	}

}
