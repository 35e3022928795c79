package com.obvelor.lisaint.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Common base for the LISA body tags.
 */
public class LisaBodyTagSupport extends BodyTagSupport
{

	public void
	setPageContext(PageContext pc)
	{
		super.setPageContext(pc);
	}
	
	public void
	setParent(Tag parent)
	{
		super.setParent(parent);
	}
	
	protected void
	dumpBodyContent() throws JspTagException
	{
		// Copies the buffered body, when there is one, to the enclosing writer. An IOException is
		// rethrown carrying only its toString text.
		if (getBodyContent() == null)
			return;
		try {
			getBodyContent().writeOut(getPreviousOut());
		} catch (IOException ioe) {
			throw new JspTagException(ioe.toString());
		}
	}
	
}
