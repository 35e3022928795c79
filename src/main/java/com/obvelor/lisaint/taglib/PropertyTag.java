/*
 * Tag that sets a named property on the enclosing transaction via TransactionTag.setLisaProp; the
 * value comes from the value attribute, or from the body when that is non-empty.
 */
package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.JspException;

/**
* This is a tag-only tag, in a XML fashion : <pre>
* &lt;property name=&quot;name&quot; value=&quot;value&quot;&gt;</pre>
* @see com.obvelor.lisaint.taglib.LisaTagSupport
*/
public class PropertyTag extends LisaBodyTagSupport
{
	private TransactionTag m_tt;
	private String m_name;
	private String m_value;

	public void
	setName(String name)
	{
		m_name = name;
	}

	public void
	setValue(String value)
	{
		m_value = value;
	}

	public int
	doStartTag() throws JspException
	{
		try {
			// No enclosing transaction gives null, and the property is then dropped without error.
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
		// Only the value can come from the body; the name must be set as an attribute.
		String tmp = getBodyContent().getString();
		if (tmp != null && ! tmp.equals(""))
			m_value = tmp;
		return SKIP_BODY;
	}
	
	public int
	doEndTag() throws JspException
	{
		if (m_tt != null)
			m_tt.setLisaProp(m_name, m_value);
		return EVAL_PAGE;
	}

}
