/*
 * Base for simple tags with no body, forwarding the page context and parent unchanged to
 * TagSupport.
 */
package com.obvelor.lisaint.taglib;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class LisaTagSupport extends TagSupport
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
	
}
