/*
 * Collects one component's monitoring data and round-trips it through XML: name, one-letter build
 * status, timings, JVM info, log messages, SQL runs, EJB events, test events, properties, content
 * keys and child CompInfo collectors. While the component runs, callers add data through the add,
 * notify and set methods; several of these are synchronized and create their lists lazily.
 * finished() closes the JVM info, finishes the children first, stamps the end time and derives the
 * status from a given value or from the children. writeXML streams each non-empty section and
 * recurses into the children; readXML marks the object finished, rebuilds its fields from an
 * element and points each child back at this parent. SQL is kept twice: every LoggedSql in call
 * order, plus UniqueSql aggregates keyed by prepared text or SQL text.
 */
package com.obvelor.lisaint;

import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.lisaint.utils.DoNotUseThisXMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Superclass for integration hooks
 */

@SuppressWarnings("rawtypes")
public abstract class LisaCollector implements IReport {

  // Events
  public static final int LISA_NODEMSG_TESTEVENT = 21;

  // Build status values
  public static final String STATUS_SUCCESS       = "S";
  /**
   * Each status is a single character because the status groups below are plain concatenated
   * strings, and membership is tested with String.indexOf; a longer code could match across the
   * boundary of two neighbouring codes.
   */
  public static final String STATUS_UNKNOWN       = "U";
  public static final String STATUS_INPUTERROR    = "I";
  public static final String STATUS_EXTERNALERROR = "E";
  public static final String STATUS_FAILED        = "F";

  // Build status groups -- if we add a new status, must add to appropriate grouping
  public static final String STATUS_ALL = STATUS_SUCCESS + STATUS_UNKNOWN + STATUS_INPUTERROR
          + STATUS_EXTERNALERROR + STATUS_FAILED + "JR";

  // a current status outside of these is kept when finishing
  public static final String STATUS_OK_CODES = STATUS_SUCCESS + STATUS_UNKNOWN;

  // if child has one of these, parent will become failed
  public static final String STATUS_FAIL_CODES = "J" + STATUS_FAILED + STATUS_EXTERNALERROR;

  // if a child has one of these codes, then the parent becomes unknown
  public static final String STATUS_NONFAIL_CODES = STATUS_INPUTERROR + STATUS_EXTERNALERROR + "J";

  /**
   * Type tags accepted by setType; every TYPE_ constant in this block also appears in
   * validTypesArray, so a new constant must be added there as well or setType will reject it.
   */
  public static final String TYPE_WS_INBOUND        = "ws-in";
  public static final String TYPE_WS_OUTBOUND       = "ws-out";
  public static final String TYPE_WS                = "ws";
  public static final String TYPE_EJB_INBOUND       = "ejb-in";
  public static final String TYPE_EJB_OUTBOUND      = "ejb-out";
  public static final String TYPE_EJB               = "ejb";
  public static final String TYPE_JMS_INBOUND       = "jms-in";
  public static final String TYPE_JMS_OUTBOUND      = "jms-out";
  public static final String TYPE_JMS               = "jms";
  public static final String TYPE_HTTP_INBOUND      = "http-in";
  public static final String TYPE_HTTP_OUTBOUND     = "http-out";
  public static final String TYPE_HTTP              = "http";
  public static final String TYPE_HTTPS             = "https";
  public static final String TYPE_REST_HTTP         = "rest";
  public static final String TYPE_FRAMEWORK         = "framework";
  public static final String TYPE_WMIS_INBOUND      = "wmis-in";
  public static final String TYPE_WMIS_OUTBOUND     = "wmis-out";
  public static final String TYPE_WMIS              = "wmis";
  public static final String TYPE_BW_INBOUND        = "bw-in";
  public static final String TYPE_BW_OUTBOUND       = "bw-out";
  public static final String TYPE_BW                = "bw";
  public static final String TYPE_BW_WS             = "bw ws";
  public static final String TYPE_WMBROKER_INBOUND  = "wmbrkr-in";
  public static final String TYPE_WMBROKER_OUTBOUND = "wmbrkr-out";
  public static final String TYPE_WMBROKER          = "wmbrkr";
  public static final String TYPE_IBM_MQ            = "ibmmq";
  public static final String TYPE_IBM_WPS           = "ibmwps";
  public static final String TYPE_JDBC              = "jdbc";
  public static final String TYPE_RMI               = "rmi";
  public static final String TYPE_AGENT_CLIENT      = "LISA";
  public static final String TYPE_UNKNOWN           = "unknown";
  /**
   * Instance field, so each collector builds its own copy of the array; it only backs validTypes.
   */
  private String[]           validTypesArray        = { 
                                                        TYPE_WS_INBOUND, TYPE_WS_OUTBOUND, TYPE_WS, 
                                                        TYPE_EJB_INBOUND, TYPE_EJB_OUTBOUND, TYPE_EJB, 
                                                        TYPE_JMS_INBOUND, TYPE_JMS_OUTBOUND, TYPE_JMS,
                                                        TYPE_HTTP_INBOUND, TYPE_HTTP_OUTBOUND, TYPE_HTTP, TYPE_HTTPS,
                                                        TYPE_WMIS_INBOUND, TYPE_WMIS_OUTBOUND, TYPE_WMIS,
                                                        TYPE_BW_INBOUND, TYPE_BW_OUTBOUND, TYPE_BW, TYPE_BW_WS,
                                                        TYPE_IBM_MQ, TYPE_IBM_WPS,
                                                        TYPE_WMBROKER_INBOUND, TYPE_WMBROKER_OUTBOUND,  TYPE_WMBROKER,
                                                        TYPE_JDBC, TYPE_RMI, TYPE_AGENT_CLIENT, TYPE_REST_HTTP, TYPE_FRAMEWORK,
                                                        TYPE_UNKNOWN
                                                       };

  /**
   * Fixed-size list view over the array, used only for the indexOf lookup in setType.
   */
  private List<String> validTypes = Arrays.asList(validTypesArray);

  /**
   * Toggle debugging output
   */
  public static final boolean debug = false;

  // Instance vars...

  private String name;
  /**
   * One of the STATUS_ codes; init sets it to unknown and getBuildStatus turns a null back into
   * unknown, so readers never see null through the getter.
   */
  private String status;
  private String statusMsg;
  private ExceptionInfo exInfo;
  /**
   * Created empty here and only handed out by getExceptionList; no method shown adds to it, and
   * setException writes exInfo instead.
   */
  private List<ExceptionInfo> exceptionList = new ArrayList<ExceptionInfo>();

  /**
   * Both times are epoch milliseconds; -1 in endTime means not yet finished, which finished() and
   * getBuildTime test for.
   */
  private long startTime;
  private long endTime;

  /**
   * Most of these lists stay null until their first add or notify call, so a collector with no SQL
   * or events carries no empty containers; writeXML skips null and empty lists alike.
   */
  private List<LisaEventInfo> events;
  private String content;
  private List<String> contMissing;
  private List<String> contents;
  private List<LisaProp> propSets;
  private List<LisaProp> propsUsed;
  private List<String> propMissing;
  private List<CompInfo> children;
  private JvmInfo jvmInfo;
  private List<LoggedMessage> loggedMessages;
  private List<String> ejbEvents;
  private List<LoggedSql> sqls;

  // unique SQL statements keyed by their SQL text
  private Map<String, UniqueSql> uniqueSqls;
  /**
   * Free-form message text; request and response are written to and read from XML through
   * safeString.
   */
  private String request;
  private String response;
  private String type;

  /**
   * Identity fields written at the end of writeXML and read back by readXML; unqiueId is spelled
   * the same way in its XML tag, so renaming the field alone keeps old XML readable but renaming
   * the tag does not.
   */
  private long agentId;
  private String unqiueId;
  private String transactionId;
  public String method;
  private String agentName;
  private String className;
  private String receivingAddress;
  private String outboundAddress;
  private String state;

  /**
   * These three totals are only summed while readXML walks a SqlSummary section; _addSql updates
   * the per-statement UniqueSql entries but not these fields.
   */
  private int totalSqlExecCount;
  private int totalSqlBatchCount;
  private int totalSqlExecTimeMs;
  private long totalExecutionTime;

  // counter for the ids of unique sql statements
  private int sqlId = 1;

  /**
   * Transaction taken from the Integrator; when this collector finishes, the transaction's current
   * component moves back to this collector's parent.
   */
  private TransInfo page;
  private CompInfo parent;

  /**
   * Guards finished() so children, end time and status are resolved at most once per object.
   */
  private boolean finished = false;

  // how main values appear in XML
  private static final String NAME             = "name";
  private static final String STATUS           = "status";
  private static final String STATUSMSG        = "statusMsg";
  private static final String STARTTIME        = "startTime";
  private static final String ENDTIME          = "endTime";
  private static final String TOTALEXECUTIONTIME = "totalExecutionTime";
  private static final String EXINFO           = "exInfo";
  private static final String EVENTS           = "Events";
  private static final String LOGGED_MESSAGES  = "LoggedMessages";
  private static final String SQL_SUMMARY      = "SqlSummary";
  private static final String EJB_EVENTS       = "EjbEvents";
  private static final String LOGGED_SQLS      = "Sql";
  private static final String CONTENT          = "content";
  private static final String PROPSETS         = "LisaProps";
  private static final String PROPSUSED        = "PropsUsed";
  private static final String PROPSMISSING     = "PropsMissing";
  private static final String PROPMISSING      = "PropMissing";
  private static final String CHILDREN         = "Children";
  private static final String REQUEST          = "Request";
  private static final String RESPONSE         = "Response";
  private static final String TYPE             = "Type";

  /**
   * Shared by every collector, including the static readIntoList.
   */
  private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.LisaCollector");

  private static final String EJB_EVENT = "EjbEvent";

  // ----------------------------------------------------------
  // Read the collected state back from XML
  // ----------------------------------------------------------
  public void readXML(Element e) {
    // Finishing first sets the finished flag, so a later finished() call returns at once and
    // cannot recompute the status read below from the children; any end time or status it sets
    // here is overwritten by the XML values that follow.
    finished();

    // Each text field goes through safeString, so an absent tag does not leave the field as
    // whatever findChildGetItsText returned for it.
    name = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, NAME));
    status = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, STATUS));
    statusMsg = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, STATUSMSG));
    request = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, REQUEST));
    response = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, RESPONSE));
    type = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, TYPE));

    // Numeric fields keep their current value when the tag is missing; text that is present but
    // not a number makes Long.parseLong throw NumberFormatException out of readXML.
    String s = DoNotUseThisXMLUtils.findChildGetItsText(e, "agentId");
    if (s != null) agentId = Long.parseLong(s);
    unqiueId = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "unqiueId"));
    transactionId = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "transactionId"));

    method = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "method"));
    agentName = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "agentName"));
    className = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "className"));

    receivingAddress = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "receivingAddress"));
    outboundAddress = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "outboundAddress"));

    state = DoNotUseThisStrUtil.safeString(DoNotUseThisXMLUtils.findChildGetItsText(e, "state"));

    // read the exception
    Element x = DoNotUseThisXMLUtils.findChildElement(e, EXINFO);
    // A new ExceptionInfo is built only if the element has an exInfo child; otherwise whatever
    // exInfo already held stays.
    if (x != null) {
      exInfo = new ExceptionInfo();
      exInfo.readXML(x);
    }

    // Start and end times follow the same keep-if-absent rule as agentId, replacing the clock
    // values set by init and by the finished() call above.
    s = DoNotUseThisXMLUtils.findChildGetItsText(e, STARTTIME);
    if (s != null) startTime = Long.parseLong(s);

    s = DoNotUseThisXMLUtils.findChildGetItsText(e, ENDTIME);
    if (s != null) endTime = Long.parseLong(s);

    s = DoNotUseThisXMLUtils.findChildGetItsText(e, TOTALEXECUTIONTIME);
    if (s != null) totalExecutionTime = Long.parseLong(s);

    // readIntoList returns an empty list rather than null when the tag is missing, so after
    // readXML these lists are never null.
    loggedMessages = readIntoList(e, LOGGED_MESSAGES, LoggedMessage.class);

    sqls = readIntoList(e, LOGGED_SQLS, LoggedSql.class);

    // read the jvmInfo
    Element j = DoNotUseThisXMLUtils.findChildElement(e, "jvmInfo");
    // Reads into the JvmInfo created by init instead of replacing it, so the object must still
    // have one; setJvmInfo(null) before readXML would break this line.
    if (j != null) jvmInfo.readXML(j);

    x = DoNotUseThisXMLUtils.findChildElement(e, SQL_SUMMARY);
    if (x != null) {
      // A fresh map replaces any earlier entries; LinkedHashMap keeps the XML order, which
      // writeXML later repeats.
      uniqueSqls = new LinkedHashMap<String, UniqueSql>();
      List uniqueSqlsList = DoNotUseThisXMLUtils.getChildNodeList(x, "UniqueSql");
      for (Object uniqueSqlNode : uniqueSqlsList) {
        Element usElement = (Element) uniqueSqlNode;
        UniqueSql usql = new UniqueSql(usElement);
        // Entries read back are keyed by their SQL text, while _addSql keys new entries by
        // prepared text when it has one, so a later matching add may not find an entry read here.
        uniqueSqls.put(usql.getSql(), usql);

        // update the stats.
        totalSqlExecTimeMs += usql.getTotalExecMillis();
        // Example: two UniqueSql children with 3 and 4 invocations add 7 to totalSqlExecCount; a
        // readXML call on an object that already has totals adds to them rather than resetting
        // them.
        totalSqlExecCount += usql.getNumInvocations();
        totalSqlBatchCount += usql.getBatchCount();
      }
    }

    x = DoNotUseThisXMLUtils.findChildElement(e, EJB_EVENTS);
    // ejbEvents is replaced only when the EjbEvents section exists; otherwise the current list,
    // possibly null, stays.
    if (x != null) ejbEvents = DoNotUseThisXMLUtils.readChildStrings(x, EJB_EVENT);

    // Properties and events come back as LisaProp and LisaEventInfo objects built by reflection in
    // readIntoList.
    propSets = readIntoList(e, PROPSETS, LisaProp.class);
    events = readIntoList(e, EVENTS, LisaEventInfo.class);

    // Content is stored without safeString, so it holds exactly what findChildGetItsText returns
    // for the tag.
    content = DoNotUseThisXMLUtils.findChildGetItsText(e, CONTENT);
    propsUsed = readIntoList(e, PROPSUSED, LisaProp.class);

    // Read the props missing
    x = DoNotUseThisXMLUtils.findChildElement(e, PROPSMISSING);
    if (x != null) {
      propMissing = DoNotUseThisXMLUtils.readChildStrings(x, PROPMISSING);
    }

    // Each child CompInfo reads itself recursively, which rebuilds the whole subtree from nested
    // Children sections.
    children = readIntoList(e, CHILDREN, CompInfo.class);

    // set the parents of all the children
    if (children != null && (this instanceof CompInfo)) {
      // Children are re-linked only when this object is itself a CompInfo; the parent references
      // are never written to XML, so this is the only place they get restored.
      for (Iterator iterator = children.iterator(); iterator.hasNext();) {
        Object nextChild = iterator.next();
        CompInfo child = (CompInfo) nextChild;
        child.setParent((CompInfo) this);
      }
    }
  }

  /**
   * Builds one object of the given class for each child element under the tag; clz needs a public
   * no-argument constructor and must implement IReport.
   */
  protected static List readIntoList(Element parent, String tag, Class clz) {
    List<IReport> all = new ArrayList<IReport>();

    Element x = DoNotUseThisXMLUtils.findChildElement(parent, tag);
    // A missing section gives an empty, modifiable list, never null.
    if (x == null) return all;

    // The true flag is passed straight to the XML helper; each node is cast to Element, so the
    // list must hold only elements.
    List childNodes = DoNotUseThisXMLUtils.getChildNodeList(x, true);

    for (Object node : childNodes) {
      Element childElement = (Element) node;
      try {
        // Any failure to create or read one item is logged and that item skipped, so one bad entry
        // does not abort the rest of the list; the returned list may therefore be shorter than the
        // XML section.
        IReport ir = (IReport) clz.newInstance();
        ir.readXML(childElement);
        all.add(ir);
      } catch (Exception e) {
        LOGGER.warn("Failed to add element: " + childElement + " using class " + clz.getName(), e);
      }
    }
    return all;
  }

  // ----------------------------------------------------------
  // Write the collected state out as XML
  // ----------------------------------------------------------

  public void writeXML(PrintWriter pw) {
    // The six leading text fields are always written, with safeString standing in for nulls, so
    // readXML always finds these tags in this writer's output.
    DoNotUseThisXMLUtils.streamTagAndChild(pw, NAME, DoNotUseThisStrUtil.safeString(name));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, STATUS, DoNotUseThisStrUtil.safeString(status));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, STATUSMSG, DoNotUseThisStrUtil.safeString(statusMsg));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, REQUEST, DoNotUseThisStrUtil.safeString(request));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, RESPONSE, DoNotUseThisStrUtil.safeString(response));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, TYPE, DoNotUseThisStrUtil.safeString(type));

    // Exception info
    if (exInfo != null) {
      // The exception is wrapped in its own exInfo element only when one was recorded; readXML
      // looks for exactly that wrapper.
      DoNotUseThisXMLUtils.streamOpenTag(pw, EXINFO);
      exInfo.writeXML(pw);
      DoNotUseThisXMLUtils.streamCloseTag(pw, EXINFO);
    }

    // Times are always written, including the -1 sentinel for a collector that never finished.
    DoNotUseThisXMLUtils.streamTagAndChild(pw, STARTTIME, String.valueOf(startTime));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, ENDTIME, String.valueOf(endTime));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, TOTALEXECUTIONTIME, String.valueOf(totalExecutionTime));

    // JvmInfo writes its own markup; readXML expects to find it as a jvmInfo child element.
    if (jvmInfo != null) jvmInfo.writeXML(pw);

    // Each collection section below is written only when non-empty, so an empty list and a null
    // list produce the same XML.
    if (loggedMessages != null && loggedMessages.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, LOGGED_MESSAGES);
      for (LoggedMessage loggedMessage : loggedMessages) {
        loggedMessage.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, LOGGED_MESSAGES);
    }

    if (sqls != null && sqls.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, LOGGED_SQLS);
      for (LoggedSql sql : sqls) {
        sql.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, LOGGED_SQLS);
    }

    if (uniqueSqls != null && uniqueSqls.size() > 0) {
      // Totals are recomputed from the UniqueSql entries on every write rather than taken from the
      // totalSql fields, so output reflects SQL added with addSql as well as SQL read in.
      int totalExecCount = 0;
      int totalBatchCount = 0;
      int totalWaitTimeMillis = 0;
      DoNotUseThisXMLUtils.streamOpenTag(pw, SQL_SUMMARY);
      // Entries come out in map insertion order, that is, the order statements were first seen or
      // first read.
      for (UniqueSql usql : uniqueSqls
              .values()) {
        usql.writeXML(pw);

        // update the stats.
        totalExecCount += usql.numInvocations;
        totalBatchCount += usql.batchCount;
        totalWaitTimeMillis += usql.totalExecMillis;
      }

      DoNotUseThisXMLUtils.streamTagAndChild(pw, "totalExecCount", String.valueOf(totalExecCount));
      DoNotUseThisXMLUtils.streamTagAndChild(pw, "totalBatchCount", String.valueOf(totalBatchCount));
      DoNotUseThisXMLUtils.streamTagAndChild(pw, "totalWaitTimeMillis", String.valueOf(totalWaitTimeMillis));
      DoNotUseThisXMLUtils.streamCloseTag(pw, SQL_SUMMARY);
    }

    if (ejbEvents != null && ejbEvents.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, EJB_EVENTS);
      for (String ejbEvent : ejbEvents) {
        DoNotUseThisXMLUtils.streamTagAndChild(pw, EJB_EVENT, ejbEvent);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, EJB_EVENTS);
    }

    if (events != null && events.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, EVENTS);
      for (LisaEventInfo le : events) {
        le.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, EVENTS);
    }

    // Content is always written, empty when null.
    DoNotUseThisXMLUtils.streamTagAndChild(pw, CONTENT, DoNotUseThisStrUtil.safeString(content));

    if (propSets != null && propSets.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, PROPSETS);
      for (LisaProp lp : propSets) {
        lp.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, PROPSETS);
    }

    if (propsUsed != null && propsUsed.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, PROPSUSED);
      for (LisaProp lp : propsUsed) {
        lp.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, PROPSUSED);
    }

    if (propMissing != null && propMissing.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, PROPSMISSING);
      for (String aPropMissing : propMissing) {
        DoNotUseThisXMLUtils.streamTagAndChild(pw, PROPMISSING, aPropMissing);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, PROPSMISSING);
    }

    if (children != null && children.size() > 0) {
      DoNotUseThisXMLUtils.streamOpenTag(pw, CHILDREN);
      // Each child writes its full subtree, so output depth follows the child tree.
      for (CompInfo collector : children) {
        collector.writeXML(pw);
      }
      DoNotUseThisXMLUtils.streamCloseTag(pw, CHILDREN);
    }

    // These identity tags are written without safeString, unlike the leading fields; what a null
    // value produces is up to streamTagAndChild.
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "agentId", String.valueOf(agentId));
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "unqiueId", unqiueId);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "transactionId", transactionId);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "method", method);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "agentName", agentName);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "className", className);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "receivingAddress", receivingAddress);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "outboundAddress", outboundAddress);
    DoNotUseThisXMLUtils.streamTagAndChild(pw, "state", state);

  }

  // ----------------------------------------------------------

  public LisaCollector() {
    // Fields are reset before init, which then replaces startTime with the current clock; the
    // other values stay as set here.
    startTime = -1;
    endTime = -1;
    totalExecutionTime = 0;

    events = null;
    content = null;
    contMissing = null;
    contents = null;
    propsUsed = null;
    propMissing = null;
    children = null;

    // The no-argument form gives the name "unknown" and no parent; readIntoList relies on this
    // constructor existing for CompInfo.
    init("unknown");
  }

  public LisaCollector(CompInfo parent, String name, Integrator ig) {
    startTime = -1;
    endTime = -1;
    totalExecutionTime = 0;

    events = null;
    content = null;
    contMissing = null;
    contents = null;
    propsUsed = null;
    propMissing = null;
    children = null;

    // init runs before the parent is set; initFromIntegrator runs last and only with a non-null
    // Integrator.
    init(name);
    this.parent = parent;
    if (ig != null) initFromIntegrator(ig);
  }

  public LisaCollector(CompInfo parent, String name) {
    startTime = -1;
    endTime = -1;
    totalExecutionTime = 0;

    events = null;
    content = null;
    contMissing = null;
    contents = null;
    propsUsed = null;
    propMissing = null;
    children = null;

    // Same as the three-argument form but without an Integrator, so page stays null and finishing
    // does not move any transaction's current component.
    init(name);
    this.parent = parent;
  }

  /**
   * A null name becomes empty. Status starts as unknown so finished() will resolve it, and the
   * JvmInfo is started here so it measures from construction.
   */
  private void init(String name) {
    this.name = name;
    if (this.name == null) {
      this.name = "";
    }
    status = LisaCollector.STATUS_UNKNOWN;
    startTime = System.currentTimeMillis();
    jvmInfo = new JvmInfo();
    jvmInfo.start();
  }

  /**
   * Remembers the Integrator's current transaction at construction time, not at finish time.
   */
  private void initFromIntegrator(Integrator ig) {
    page = ig.getCurTrans();
  }

  /**
   * Failing the assertion sets a failed status with a fixed message; passing it changes nothing.
   */
  public void assertFailTrans(boolean b) {
    assertFailTrans(b, "Assert failed");
  }

  public void assertFailTrans(boolean b, String msg) {
    // A null message is stored as empty. Because the status is now F, a later finished() keeps it
    // instead of deriving it from children.
    if (!b) setBuildStatus(STATUS_FAILED, msg != null ? msg : "");
  }

  /**
   * Synchronized with the SQL and EJB adders so that concurrent callers do not lose entries while
   * the list is lazily created.
   */
  public synchronized void addLogMessage(String loggerName, String level, String message) {
    final LoggedMessage lm = new LoggedMessage(loggerName, level, message);
    if (loggedMessages == null) loggedMessages = new ArrayList<LoggedMessage>();
    loggedMessages.add(lm);
  }

  /**
   * Entries added this way are never counted as batched.
   */
  public String addLoggedSql(LoggedSql loggedSql) {
    return _addSql(loggedSql, false);
  }

  private String _addSql(String connectionInfo, Statement statement, String prepared, String sql, long elapsed, boolean isBatched) {
    final LoggedSql loggedSql = new LoggedSql(connectionInfo, statement, prepared, sql, elapsed);
    return _addSql(loggedSql, isBatched);
  }

  /**
   * Returns the UniqueSql id for the statement, or null with nothing recorded when the LoggedSql
   * or its SQL text is null or blank.
   */
  private synchronized String _addSql(LoggedSql loggedSql, boolean isBatched) {
    if (loggedSql == null) {
      return null;
    }
    final String querySql = loggedSql.getSQL();
    if (querySql == null || querySql.trim().length() == 0) {
      return null;
    }

    // Reopen the jvm info if it was already finished
    if (jvmInfo.isFinished()) {
      jvmInfo.recalc();
      endTime = System.currentTimeMillis();
    }

    // If first LoggedSql create the sqls and uniqueSqls storage. We do this
    // here
    // so that the uniqueSqls storage doesn't get created if there are no
    // LoggedSql entries.
    if (sqls == null) {
      sqls = new ArrayList<LoggedSql>();
    }
    if (uniqueSqls == null) {
      uniqueSqls = new LinkedHashMap<String, UniqueSql>();
    }

    // Keep a track of the LoggedSql objects
    sqls.add(loggedSql);

    // Now also store the string in uniqueSqls. If there is a prepared
    // statement string it is the key, otherwise the SQL itself.
    final String uniqueKey;
    // Example: two calls with the same prepared text but different bound SQL share one key, so the
    // second call updates the first entry's stats and returns its id instead of creating a new
    // one.
    if ((loggedSql.getPrepared() != null) && (loggedSql.getPrepared().length() != 0)) {
      uniqueKey = loggedSql.getPrepared();
    } else {
      uniqueKey = loggedSql.getSQL();
    }

    // An existing key is updated in place: batched calls only bump batchCount, while other calls
    // add their elapsed time through updateStats.
    if (uniqueSqls.containsKey(uniqueKey)) {
      final UniqueSql us = uniqueSqls.get(uniqueKey);

      // update the stats.
      // ignore batch.
      if (isBatched) {
        us.batchCount++;

      } else {
        us.updateStats(loggedSql.getElapsedMs());
      }

      return us.getId();
    }

    // Ids start at 1 and increase only when a new key is first seen, so the first three distinct
    // statements get 1, 2 and 3.
    final UniqueSql us = new UniqueSql(loggedSql.getPrepared(), loggedSql.getSQL(), sqlId++);
    // update the stats.
    // ignore batch.
    if (isBatched) {
      us.batchCount++;
    } else {
      us.updateStats(loggedSql.getElapsedMs());
    }
    uniqueSqls.put(uniqueKey, us);
    return us.getId();
  }

  /**
   * Without connection details the statement is logged under a fixed placeholder connection
   * string.
   */
  public String addSql(Statement statement, String prepared, String sql, long elapsed) {
    return _addSql("<unknown connection>", statement, prepared, sql, elapsed, false);
  }

  public String addSql(String connectionInfo, Statement statement, String prepared, String sql, long elapsed) {
    return _addSql(connectionInfo, statement, prepared, sql, elapsed, false);
  }

  /**
   * Batched additions are still stored in sqls, but on the UniqueSql they count only toward
   * batchCount, not timing.
   */
  public String addBatch(Statement statement, String prepared, String sql, long execTimeMillis) {
    return _addSql("<unknown connection>", statement, prepared, sql, execTimeMillis, true);
  }

  public String addBatch(String connectionInfo, Statement statement, String prepared, String sql, long execTimeMillis) {
    return _addSql(connectionInfo, statement, prepared, sql, execTimeMillis, true);
  }

  /**
   * Attaches a fetched row to the most recent logged SQL whose Statement is the same object.
   */
  public synchronized void resultSetNext(Statement statement, ResultSet resultSet, String rowAsString) {

    // First locate the statement in our sqls via reference comparison and add the
    // row to the end. We always
    // search backwards since the statement in question will be towards the end.
    boolean found = false;
    LoggedSql sql = null;
    // Starts at -1 when no SQL has been logged, so the loop is skipped and the warning below
    // fires.
    for (int i = sqls == null ? -1 : sqls.size() - 1; i >= 0; i--) {
      sql = sqls.get(i);
      // Identity comparison, not equals, so only the exact Statement instance given to addSql or
      // addBatch matches.
      if (sql.getStatement() == statement) {
        found = true;
        break;
      }
    }

    if (!found) {
      LOGGER.warn("Internal error - ResultSetNext with no matching statement??");
    } else {
      sql.addResultSetRow(resultSet, rowAsString);
    }
  }

  /**
   * Synchronized like the other adders; the list is created on first use.
   */
  public synchronized void addEjbEvent(String event) {
    if (ejbEvents == null) ejbEvents = new ArrayList<String>();
    ejbEvents.add(event);
  }

  public void assertLog(boolean b, String msg) {
    // A false condition is recorded as a test event with the node-message id; a true one records
    // nothing.
    if (!b) sendLISATestEvent(LISA_NODEMSG_TESTEVENT, "LISAIntMSG", msg);
  }

  public void finished() {
    finished(null, null, null, null);
  }

  /**
   * Finish the collection: finishes the children, sets the end time and resolves build status, exception and content.
   */
  public void finished(String buildStatus, String buildMsg, Throwable finishTw, String content) {
    // Later calls, with or without arguments, return here and change nothing.
    if (finished) {
      // only finish once
      return;
    }

    // JVM figures are closed before the children so this collector's snapshot is taken first.
    jvmInfo.finished();

    // finish all children
    if (this.children != null) {
      // Children finish before the status is resolved, because calcChildStatus reads their settled
      // statuses.
      for (CompInfo child : this.children) {
        child.finished();
      }
    }

    // A time already set, for example by setBuildTime or setEndTime, is kept.
    if (endTime < 0) endTime = System.currentTimeMillis();

    // Resolve build status
    // -- if not already set and previously based on child results
    if (buildStatus != null || status == null || status.equals(LisaCollector.STATUS_UNKNOWN)) {
      setBuildStatus(figureBuildStatus(buildStatus), buildMsg);
    }

    // Resolve exception
    if (finishTw != null && getException() == null) {
      setException(finishTw);
    }

    // change comp to parent
    if (page != null) {
      // Hands the transaction's current component back to the parent, which is null for a
      // top-level collector.
      page.setCurrentComp(getParent());
    }

    // Resolve contents
    if (content != null) this.content = content;

    finished = true;
    if (LOGGER.isDebugEnabled()) LOGGER.debug("LISA integration object closed: " + toShortString());
  }

  /**
   * Example: current S, given null, and one child F gives F; current U with given S gives S;
   * current E keeps E whatever is given.
   */
  private String figureBuildStatus(String givenBS) {
    String currentBS = getBuildStatus();
    // a status that is not success or unknown is kept
    if (STATUS_OK_CODES.indexOf(currentBS) == -1) {
      // set to whatever it currently is
      return currentBS;
    }
    // a given status other than unknown wins over the children's
    if (givenBS != null && !givenBS.equals(STATUS_UNKNOWN)) {
      return givenBS;
    }

    // With no usable given status, the result comes from the children only.
    return calcChildStatus();
  }

  // ----------------------------------------------------------
  // Instance methods
  // ----------------------------------------------------------

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<CompInfo> getChildren() {
    if (children == null) children = new ArrayList<CompInfo>(); // this is where compinfo children get stored
    return children;
  }

  public void setBuildStatus(String status, String statusMsg) {
    this.status = status;
    this.statusMsg = statusMsg;
  }

  public String getRequest() {
    return request;
  }

  public void setRequest(String inboundMsg) {
    this.request = inboundMsg;
  }

  public String getResponse() {
    return response;
  }

  public void setResponse(String outboundMsg) {
    this.response = outboundMsg;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    // A type not in the list, null included, throws IllegalStateException and leaves the current
    // type unchanged.
    if (validTypes.indexOf(type) == -1) {
      throw new IllegalStateException("Invalid type: " + type + ". Valid types: " + validTypes);
    }
    this.type = type;
  }

  /**
   * Return String, one of the STATUS_ values
   */
  public String getBuildStatus() {
    if (status == null) status = STATUS_UNKNOWN;
    return status;
  }

  /**
   * Return String describing build status
   */
  public String getBuildStatusMsg() {
    return statusMsg;
  }

  public boolean isTransFailed() {
    return STATUS_FAIL_CODES.indexOf(getBuildStatus()) > -1;
  }

  public long getBuildTime() {
    // -1 until an end time is set; after setBuildTime(500) this returns 500 because the start time
    // is set to 0.
    if (endTime == -1) return -1;
    return endTime - startTime;
  }

  public void setBuildTime(long millis) {
    // Stores a duration rather than real timestamps, so getStartTime then returns 0.
    startTime = 0;
    endTime = millis;
  }

  public void setCompContent(String content) {
    this.content = content;
  }

  public String getCompContent() {
    return content;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void log(String msg) {
    // A null message is ignored; otherwise it becomes a test event just as a failed assertLog
    // does.
    if (msg != null) sendLISATestEvent(LISA_NODEMSG_TESTEVENT, "LISAIntMSG", msg);
  }

  public void sendLISATestEvent(int evID, String shortDesc, String longDesc) {
    // Events keep insertion order and are written in that order.
    if (events == null) events = new ArrayList<LisaEventInfo>();
    events.add(new LisaEventInfo(evID, shortDesc, longDesc));
  }

  public List getLISATestEvents() {
    return events;
  }

  public void setException(Throwable tw) {
    // Replaces any earlier exception outright; finished() checks for one before adding its own.
    exInfo = new ExceptionInfo(tw);
  }

  public ExceptionInfo getException() {
    return exInfo;
  }

  public List<ExceptionInfo> getExceptionList() {
    return exceptionList;
  }

  public void setLISAProp(String key, Serializable val) {
    // The cast selects the Object overload; without it this call would pick this same method again
    // and recurse without end.
    setLISAProp(key, (Object) val);
  }

  public void setLISAProp(String key, Object val) {
    if (propSets == null) propSets = new ArrayList<LisaProp>();
    // Duplicate keys are allowed; each call appends a new LisaProp.
    propSets.add(new LisaProp(key, val));
  }

  public List getLISAProps() {
    return propSets;
  }

  public void notifyContentMissing(String contKey) {
    if (contMissing == null) contMissing = new ArrayList<String>();
    contMissing.add(contKey);
  }

  public List getMissingContent() {
    // The getters in this group create their list on first call, so they never return null and
    // callers may add to the returned list directly.
    if (contMissing == null) contMissing = new ArrayList<String>();
    return contMissing;
  }

  public void notifyContentUsed(String contKey) {
    if (contents == null) contents = new ArrayList<String>();
    contents.add(contKey);
  }

  public List getContentUsed() {
    if (contents == null) contents = new ArrayList<String>();
    return contents;
  }

  public void notifyPropUsed(String propKey, Object propValue) {
    // Pairs with a null key or value are logged at info level and dropped.
    if (propKey == null || propValue == null) {
      LOGGER.info("We got a null in notifyPropUsed()");
      return;
    }

    LisaProp pu = new LisaProp(propKey, propValue);
    if (propsUsed == null) propsUsed = new ArrayList<LisaProp>();
    propsUsed.add(pu);
  }

  public List getPropsUsed() {
    if (propsUsed == null) propsUsed = new ArrayList<LisaProp>();
    return propsUsed;
  }

  public void notifyPropMissing(Object propKey) {
    if (propMissing == null) propMissing = new ArrayList<String>();
    // The key is stored by its toString, so it must not be null.
    propMissing.add(propKey.toString());
  }

  public List getPropsMissing() {
    if (propMissing == null) propMissing = new ArrayList<String>();
    return propMissing;
  }

  private String calcChildStatus() {
    // No children counts as success.
    if (children == null || children.size() == 0) {
      return STATUS_SUCCESS;
    }

    String ourStatus = STATUS_SUCCESS;
    for (CompInfo ci : getChildren()) {
      String build = ci.getBuildStatus();
      // if child status is in the fail code array then our result is fail
      if (STATUS_FAIL_CODES.indexOf(build) != -1) return STATUS_FAILED;
      // if child status is in the non-fail code array then our result is unknown
      if (STATUS_NONFAIL_CODES.indexOf(build) != -1) ourStatus = STATUS_UNKNOWN;
    }
    return ourStatus;
  }

  public CompInfo getParent() {
    return parent;
  }

  public void setParent(CompInfo parent) {
    this.parent = parent;
  }

  public JvmInfo getJvmInfo() {
    return jvmInfo;
  }

  public void setJvmInfo(JvmInfo jvmInfo) {
    this.jvmInfo = jvmInfo;
  }

  public List getLoggedMessages() {
    // Returns the shared immutable empty list when nothing was logged, so callers must not add to
    // it; getLoggedSqls below returns the raw field instead.
    return loggedMessages == null ? Collections.EMPTY_LIST : loggedMessages;
  }

  public List getEjbEvents() {
    return ejbEvents == null ? Collections.EMPTY_LIST : ejbEvents;
  }

  public List getSqls() {
    return sqls == null ? Collections.EMPTY_LIST : sqls;
  }

  // raw list, may be null
  public List getLoggedSqls() {
    return sqls;
  }

  /**
   * May be null until the first SQL is added or read.
   */
  public Map getUniqueSqls() {
    return uniqueSqls;
  }

  /** @return total number sql invocations */
  public int getTotalSqlExecCount() {
    return getTotalSqlExecCount(false);
  }

  /**
   * @param includeChildren
   *          if true, also count the kids.
   * @return total number sql invocations
   */
  public int getTotalSqlExecCount(boolean includeChildren) {
    // Only this collector's total, which is filled in solely by readXML.
    if (!includeChildren) return totalSqlExecCount;

    int countAll = totalSqlExecCount;
    // getChildren creates an empty children list as a side effect, so this recursive call never
    // hits null; the sum covers the whole subtree.
    for (int i = 0; i < getChildren().size(); i++) {
      final LisaCollector kid = getChildren().get(i);
      countAll += kid.getTotalSqlExecCount(true);// add the kids
    }

    return countAll;
  }

  public int getTotalSqlBatchCount() {
    return totalSqlBatchCount;
  }

  public int getTotalSqlExecTimeMs() {
    return totalSqlExecTimeMs;
  }

  @Override
  public String toString() {
    return toShortString();
  }

  public synchronized String toLongString() {
    // Prints the children and parent in full, so on a linked tree this can recurse through their
    // string forms and become very long.
    return "LisaCollector " + System.identityHashCode(this) + " {" + "name='" + name + '\'' + ", status='" + status + '\'' + ", statusMsg='"
            + statusMsg + '\'' + ", exInfo=" + exInfo + ", startTime=" + startTime + ", endTime=" + endTime + ", events=" + events
            + ", content='" + content + '\'' + ", contMissing=" + contMissing + ", contents=" + contents
            + ", propSets=" + propSets + ", propsUsed=" + propsUsed + ", propMissing=" + propMissing + ", children=" + children
            + ", jvmInfo=" + jvmInfo + ", loggedMessages=" + loggedMessages + ", ejbEvents=" + ejbEvents + ", sqls=" + sqls
            + ", uniqueSqls=" + uniqueSqls + ", sqlId=" + sqlId + ", page=" + page
            + ", parent=" + parent + ", finished=" + finished + '}';
  }

  // only sizes of the collections, so that parent and children are not printed recursively
  public String toShortString() {
    return "LisaCollector " + System.identityHashCode(this) + " {"
            + "name='" + name + '\''
            + ", jvmInfo=" + jvmInfo
            + ", status='" + status + '\''
            + ", events=" + (events != null ? events.size() : 0)
            + ", propSets=" + (propSets != null ? propSets.size() : 0)
            + ", children=" + (children != null ? children.size() : 0)
            + ", loggedMessages=" + (loggedMessages != null ? loggedMessages.size() : 0)
            + ", ejbEvents=" + (ejbEvents != null ? ejbEvents.size() : 0)
            + ", sqls=" + (sqls != null ? sqls.size() : 0)
            + ", uniqueSqls=" + (uniqueSqls != null ? uniqueSqls.size() : 0)
            + '}';
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void addChild(CompInfo child) {
    // Only appends; it does not set the child's parent, which callers must do themselves.
    if (children == null) {
      children = new ArrayList<CompInfo>();
    }

    children.add(child);
  }

  public String getUnqiueId() {
    return unqiueId;
  }

  public void setUnqiueId(String unqiueId) {
    this.unqiueId = unqiueId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  /**
   * Lower-case "id" in the setter name; the getter is getTransactionId.
   */
  public void setTransactionid(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Protected, unlike the other accessors, so only subclasses and this package can read or change
   * the agent name.
   */
  protected String getAgentName() {
    return agentName;
  }

  protected void setAgentName(String agentName) {
    this.agentName = agentName;
  }

  public String getReceivingAddress() {
    return receivingAddress;
  }

  public void setReceivingAddress(String receivingAddress) {
    this.receivingAddress = receivingAddress;
  }

  public String getOutboundAddress() {
    return outboundAddress;
  }

  public void setOutboundAddress(String outboundAddress) {
    this.outboundAddress = outboundAddress;
  }

  public long getAgentId() {
    return agentId;
  }

  public void setAgentId(long agentId) {
    this.agentId = agentId;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public long getTotalExecutionTime() {
    return totalExecutionTime;
  }

  /**
   * Only stored and carried through XML; finished() does not compute it.
   */
  public void setTotalExecutionTime(final long totalExecutionTime) {
    this.totalExecutionTime = totalExecutionTime;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }
}
