/*
 * Tag that ends the enclosing transaction's test with a message, taken from the message attribute
 * or, when non-empty, from the tag body.
 */
package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* This is a tag-only tag, in a XML fashion : <pre>
* &lt;end&gt;&lt;endmessage=&quot;message&quot;&gt;</pre>
* @see com.obvelor.lisaint.taglib.LisaTagSupport
*/
public class EndTag extends LisaBodyTagSupport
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
			// With no transaction ancestor m_tt stays null and the end tag does nothing; only a
			// missing TransactionTag class throws.
			m_tt = (TransactionTag)findAncestorWithClass(this,
				Class.forName(TransactionTag.getClassName()));
		} catch (ClassNotFoundException cnfe) {
			throw new JspException("Integrator attribute not nested within end tag");
		}
		return EVAL_BODY_TAG;
	}

	public int
	doAfterBody() throws JspException
	{
		// The body is read as the message and is never written to the page.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_message = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		if (m_tt != null)
			m_tt.end(m_message);
		return EVAL_PAGE;
	}

}
