/*
 * Tag that fails the test through the enclosing transaction, with a message from the message
 * attribute or from a non-empty body, which overrides it.
 */
package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* This is a tag-only tag, in a XML fashion : <pre>
* &lt;failtest&gt;</pre>
* @see com.obvelor.lisaint.taglib.LisaTagSupport
*/
public class FailTestTag extends LisaBodyTagSupport
{
	private TransactionTag m_tt;
	private String m_message;

	public void
	setMessage(String message)
	{
		m_message = message;
	}

	public int
	doStartTag() throws JspException
	{
		try {
			// A null result, meaning no enclosing transaction, is not an error here; doEndTag then
			// skips the call.
			m_tt = (TransactionTag)findAncestorWithClass(this,
				Class.forName(TransactionTag.getClassName()));
		} catch (ClassNotFoundException cnfe) {
			throw new JspException("Integrator attribute not nested within FailTest tag");
		}
		return EVAL_BODY_TAG;
	}

	public int
	doAfterBody() throws JspException
	{
		// The body text is consumed as the message only; none of it reaches the page.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_message = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		if (m_tt != null)
			m_tt.failTest(m_message);
		return EVAL_PAGE;
	}

}
