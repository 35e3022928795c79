package com.obvelor.lisaint;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/** Contract for a class which can marshal itself to xml. */
public interface IReport {

    public void writeXML(PrintWriter pw);

    public void readXML(Element element);

}// :~
