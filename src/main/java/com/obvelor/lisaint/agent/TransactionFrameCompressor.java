package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisaint.ExceptionInfo;
import com.obvelor.lisaint.LoggedMessage;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;
import com.obvelor.util.text.RegexUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

public class TransactionFrameCompressor
{

    private Map<String, ExtraFrameInfo> extraInfo = new HashMap<String, ExtraFrameInfo>();

    /**
     * Words that represent EJB calls on entity and session beans we're just going to ignore to reduce noise.
     */
    private static String[] ignoreTheseEjbs =
    {
        "ejbCreate",
        "setSessionContext",
        "ejbRemove",
        "ejbActivate",
        "ejbPassivate",
        "getEJBLocalObject",
        "getEJBObject",
        "unsetEntityContext",
        "ejbLoad",
        "ejbStore",
        "setMessageDrivenContext"
    };

    void compressTransactionFrame(TransactionFrame root)
    {
        // A root with category 0 borrows its first child's category. The root itself is never
        // passed to subCompressTransactionFrame, so it is never removed.
        if (root.getCategory() == 0
                && root.getChildren().size() > 0)
        {
            root.setCategory(root.getChildren().get(0).getCategory());
        }

        // Values are pushed down before any collapsing. Adopted grandchildren then already carry
        // the addresses and thread name they inherited through the frames that get removed.
        pushDownValues(root);
        compressMyChildren(root);
    }

    private void compressMyChildren(TransactionFrame root)
    {
        // do not call iterator() here. subCompress() modifies children
        int i = 0;
        while (i < root.getChildren().size())
        {
            TransactionFrame child = root.getChildren().get(i);
            // A false result means a rule removed or restructured this frame. The same index is
            // then examined again: it now holds either the first adopted grandchild or the next
            // sibling.
            if (subCompressTransactionFrame(child)) // subCompress can remove a child, so don't just naively do i++
            {
                i++;
            }
        }
    }

    private boolean subCompressTransactionFrame(TransactionFrame root)
    {
        // The first rule that fires wins and the rest are skipped for this pass, so reordering
        // these checks changes the resulting tree.
        if (eliminateZeros(root))
        {
            return false;
        }
        else if (makeLogEvent(root))
        {
            return false;
        }
        else if (collapseSingleCatChildren(root))
        {
            return false;
        }
        else if (collapseDuplicateJmsFrames(root))
        {
            return false;
        }
        else if (checkRmiEjbSingle(root))
        {
            return false;
        }
        else if (eliminateRMIToEJB(root))
        {
            return false;
        }
        else if (eliminateDBCallStack(root))
        {
            return false;
        }
        else if (removeExceptions(root))
        {
            return false;
        }
        else if (eliminateFramework(root))
        {
            return false;
        }
        else if (collapseHTTPOfREST(root))
        {
            return false;
        }
        else if (collapseBusinessWorksWebService(root))
        {
            return false;
        }
        else if (collapseWebsphereProcessServer(root))
        {
            return false;
        }
        else if (eliminateDollars(root))
        {
            return false;
        }
        else if (eliminateChildJavaOfWSWrapper(root))
        {
            return false;
        }

        // Only a frame that no rule removed has its own children compressed.
        compressMyChildren(root);
        return true; // because it still exists, so move on
    }

    /**
     * Fold a BusinessWorks frame into its web service parent, which then takes over the BusinessWorks category and data.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean collapseBusinessWorksWebService(TransactionFrame frame)
    {
        // move the data from the child into the parent making the child redundant and removed from the tree
        if (frame.getCategory() != 65)
        {
            return false;
        }

        TransactionFrame parent = frame.getParent();
        if (parent.getCategory() != 22)
        {
            return false;
        }

        // The categories differ, so the merge copies only lekInfo and CPU. The parent then takes
        // the child's category, request, response and state outright.
        removeChildFromTreeByAdoption(frame);
        parent.setCategory(65);
        parent.setRequest(frame.getRequest());
        parent.setResponse(frame.getResponse());
        parent.setState(frame.getState());

        return true;
    }

    private boolean collapseHTTPOfREST(TransactionFrame frame)
    {
        if (frame.getCategory() != 24)
        {
            return false;
        }
        if (!isWebHTML(frame.getParent()))
        {
            return false;
        }

        removeChildFromTreeByAdoption(frame);
        // After removal, frame.getParent() still points at the HTML frame that adopted its kids.
        frame.getParent().setCategory(24);

        return true;
    }

    /**
     * Just gets rid of all the unneeded framework frames.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean eliminateFramework(TransactionFrame frame)
    {
        if (frame.getCategory() != 80)
        {
            return false;
        }
        removeChildFromTreeByAdoption(frame);
        return true;
    }

    /**
     * Some stacks contain wrapper exceptions that in effect corrupt the API signature, make it harder to build
     * NodeSignatures and are really just noise. So remove them and keep them in the parent's extra info instead.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean removeExceptions(TransactionFrame frame)
    {
        if (frame.getCategory() == 10)
        {
            ExceptionInfo ei = new ExceptionInfo();
            ei.setClassName(frame.getClassName());
            ei.setMsg(frame.getResult());
            ei.setStack(frame.getState());
            // The exception is kept in the parent's extra info. The exception frame and everything
            // below it are then pruned.
            getExtraInfo(frame.getParent().getFrameId(), false).getExceptions().add(ei);
            removeChildFromTreeByPruning(frame);
            return true;
        }
        return false;
    }

    /**
     * Fetch any info attached to the TransactionFrame that have been extracted for later analysis.
     *
     * @param frameId
     *            the TransactionFrame alleged to have info.
     * @param nullIfNotThere
     *            or makeANewOne
     * @return the info.
     */
    ExtraFrameInfo getExtraInfo(String frameId, boolean nullIfNotThere)
    {
        // Entries are keyed by frame id. With nullIfNotThere false, a missing entry is created and
        // stored, so the result is never null.
        ExtraFrameInfo extra = extraInfo.get(frameId);
        if (extra != null)
        {
            return extra;
        }
        if (nullIfNotThere)
        {
            return null;
        }

        extra = new ExtraFrameInfo();
        extraInfo.put(frameId, extra);
        return extra;
    }

    /**
     * In this case we just want the DB call.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean eliminateDBCallStack(TransactionFrame frame)
    {
        if (frame.getCategory() != 50)
        {
            return false;
        }

        // The request must be filled from a descendant before it is read below.
        if (!hasSQLStatement(frame))
        {
            findAndFillSQLStatement(frame);
        }

        // This is called inclusive, so connText keeps its Url tags; conn strips them again.
        String connText = getConnectionInfo(frame);
        String conn = getTextBetween(connText, "<Url>", "</Url>", false);
        String buffer = frame.getRequest();
        String sql = getTextBetween(buffer, "<Query>", "</Query>", false);
        // The logged text is query, then parameters with their tags, then connection text, joined
        // by single spaces.
        sql += " " + getTextBetween(buffer, "<Param>", "</Param>", true);
        sql += " " + connText;

        // Clock duration is integer-divided by 1,000,000, so 2,500,000 becomes 2.
        LoggedSql lsql = new LoggedSql(conn, null, null, sql, frame.getClockDuration() / TransFrame2Integrator.NANOS2MILLIS);
        getExtraInfo(frame.getParent().getFrameId(), false).getSqls().add(lsql);
        fillInSQLResults(frame, lsql);
        // Pruning drops the whole subtree; its response rows were already collected by
        // fillInSQLResults.
        removeChildFromTreeByPruning(frame);
        return true;
    }

    /**
     * Get the connection info from wherever. Really looking for the further down stack frames because they may know more
     * about the database than a higher wrapping frame.
     *
     * @param frame
     *            the TransactionFrame alleged to have info.
     * @return the info or ""
     */
    private String getConnectionInfo(TransactionFrame frame)
    {
        // The frame's own state is checked first, then children depth-first.
        String result = getTextBetween(frame.getState(), "<Url>", "</Url>", true);
        if (result != null && !result.equals(""))
        {
            return result;
        }
        for (int i = 0; i < frame.getChildren().size(); i++)
        {
            result = getConnectionInfo(frame.getChildren().get(i));
            if (result != null && !result.equals(""))
            {
                return result;
            }
        }
        return result;
    }

    /**
     * Recurse down stack looking for result sets and then add the extra info to LoggedSql.
     *
     * @param root
     *            the TransactionFrame alleged to have info.
     * @param lsql
     *            the only one I care about.
     */
    private void fillInSQLResults(TransactionFrame root, LoggedSql lsql)
    {
        if (!DoNotUseThisStrUtil.isEmpty(root.getResponse()))
        {
            // Every non-empty response in the subtree, including the frame's own, becomes a row,
            // in pre-order.
            lsql.addResultSetRow(lsql.getSQL(), root.getResponse());
        }
        for (int i = 0; i < root.getChildren().size(); i++)
        {
            fillInSQLResults(root.getChildren().get(i), lsql);
        }
    }

    /**
     * Get the data between start and end tags.
     *
     * @param buffer
     *            to search.
     * @param openToken
     *            the
     * @param closeToken
     *            the tokens the surround the data.
     * @param inclusive
     *            should the tokens included in the result.
     * @return the between text.
     */
    private String getTextBetween(String buffer, String openToken, String closeToken, boolean inclusive)
    {
        if (buffer == null)
        {
            return "";
        }

        // This takes the first open token and the last close token. For
        // "<Url>a</Url><Url>b</Url>", the exclusive result is "a</Url><Url>b". A close token
        // before the open token, or a null buffer, gives "".
        int s = buffer.indexOf(openToken);
        int e = buffer.lastIndexOf(closeToken);

        if (s >= 0 && e >= s)
        {
            if (inclusive)
            {
                e += closeToken.length();
            }
            else
            {
                s += openToken.length();
            }
            return buffer.substring(s, e);
        }
        return ""; // -1 for not found etc.
    }

    private long sumAllChildCpuTimes(TransactionFrame frame)
    {
        long total = frame.getCpuDuration();
        if (frame.getChildren() != null)
        {
            for (int i = 0; i < frame.getChildren().size(); i++)
            {
                TransactionFrame child = frame.getChildren().get(i);
                total += sumAllChildCpuTimes(child);
            }
        }
        return total;
    }

    /**
     * Recurse down the tree looking for a single leaf with all the SQL statement (that has request and response). When
     * found, set the request and response and return.
     *
     * @param root
     *            to copy from.
     * @return true if found.
     */
    private boolean findAndFillSQLStatement(TransactionFrame root)
    {

        // Depth-first; the first descendant that has both an <Sql> request and a response supplies
        // both values.
        for (Iterator<TransactionFrame> i = root.getChildren().iterator(); i.hasNext();)
        {
            TransactionFrame child = i.next();
            if (hasSQLStatement(child))
            {
                root.setRequest(child.getRequest());
                root.setResponse(child.getResponse());
                return true;
            }
            if (findAndFillSQLStatement(child))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the TransactionFrame have the full text, request and response.
     *
     * @param frame
     */
    private boolean hasSQLStatement(TransactionFrame frame)
    {
        String sql = DoNotUseThisStrUtil.safeString(frame.getRequest());
        // The frame needs an <Sql> marker in the request and a non-empty response.
        return sql.indexOf("<Sql>") != -1
                && !DoNotUseThisStrUtil.isEmpty(frame.getResponse());
    }

    /**
     * Just remove uninteresting zeros.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean eliminateZeros(TransactionFrame frame)
    {
        if (frame.getCategory() == 0)
        {
            // just a zero callID from adaptor. Moving all its kids to him
            removeChildFromTreeByAdoption(frame);
            return true;
        }
        return false;
    }

    /**
     * Logging stacks show up and they are not useful in the tree, so remove them and move them to the extra info bit.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean makeLogEvent(TransactionFrame frame)
    {
        if (frame.getCategory() == 15)
        {
            // The log frame's method is used as the level, and its parent's class.method as the
            // logger.
            removeChildFromTreeByAdoption(frame);
            makeLogExtraInfo(frame);
            return true;
        }
        return false;
    }

    private void makeLogExtraInfo(TransactionFrame frame)
    {
        // if there is collapsing then we'll get multiple stacks all the same except for kids
        String level = frame.getMethod();
        String logger = frame.getParent().getClassName() + "." + frame.getParent().getMethod();
        String msg = frame.getArgumentsString();
        LoggedMessage log = new LoggedMessage(logger, level, msg);

        ExtraFrameInfo extra = getExtraInfo(frame.getParent().getFrameId(), false);
        extra.getLogs().add(log);
    }

    /**
     * Make a nice method call like this.helper( "Hello", 42 ).
     *
     * @param frame
     *            to make as a string.
     * @return the call as a string.
     */
    public String makeJavaCall(TransactionFrame frame)
    {
        StringBuffer call = new StringBuffer(256);
        // For example, "Cls.method( a, b )".
        call.append(frame.getClassName()).append(".");
        call.append(frame.getMethod()).append("( ");
        call.append(frame.getArgumentsString()).append(" )");
        return call.toString();
    }

    /**
     * Used to collapse/eliminate a single node. Move all the information from "from" into "into".
     *
     * @param into
     *            who wins.
     * @param from
     *            whose info might be copied in (if into does not have some way).
     */
    private void mergeInfoIntoAnother(TransactionFrame into, TransactionFrame from)
    {
        // Request, response, arguments and state are only filled into empty slots, and only
        // between frames of equal category. lekInfo and CPU are merged for any category.
        if (into.getCategory() == from.getCategory())
        {
            if (DoNotUseThisStrUtil.safeString(into.getMethod())
                    .equals(DoNotUseThisStrUtil.safeString(from.getMethod())))
            {
                if (DoNotUseThisStrUtil.isEmpty(into.getArgumentsString()))
                {
                    into.setArgumentsString(from.getArgumentsString());
                }

                // a stack can show up twice with everything the same except the identityhash
                if (DoNotUseThisStrUtil.isEmpty(into.getRequest()))
                {
                    into.setRequest(from.getRequest());
                }
            }

            // For HTML frames the longer response wins. Otherwise an existing response in "into"
            // is kept.
            if (isWebHTML(from))
            {
                // only use the longest one
                String fromResponse = DoNotUseThisStrUtil.safeString(from.getResponse());
                String intoResponse = DoNotUseThisStrUtil.safeString(into.getResponse());
                if (fromResponse.length() > intoResponse.length())
                {
                    into.setResponse(fromResponse);
                }
            }
            else if (DoNotUseThisStrUtil.isEmpty(into.getResponse()))
            {
                into.setResponse(from.getResponse());
            }

            if (DoNotUseThisStrUtil.isEmpty(into.getState()))
            {
                into.setState(from.getState());
            }

            // if from is a session EJB and into was generated, switch it to usefull name
            if (from.getCategory() == 40
                    && into.getClassName().startsWith("$"))
            {
                into.setClassName(from.getClassName());
            }

        }

        if (DoNotUseThisStrUtil.isEmpty(into.getLekInfo()))
        {
            into.setLekInfo(from.getLekInfo());
        }
        // This adds the CPU of "from" and of its whole subtree, because sumAllChildCpuTimes
        // includes the frame itself. For example, "from" at 5 with children at 3 and 2 adds 10 to
        // "into".
        into.setCpuDuration(into.getCpuDuration() + sumAllChildCpuTimes(from));
    }

    /**
     * if the rmi frame has only rmi and ejb frames underneath it, including an ejb, just remove the rmi frame and let
     * its parent adopt its kids.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean eliminateRMIToEJB(TransactionFrame frame)
    {
        if ( !isRmi(frame) )
        {
            return false;
        }
        TransactionFrame ejbf = findRmi2EjbFrame(frame);
        if (ejbf != null)
        {
            removeChildFromTreeByAdoption(frame);
            return true;
        }
        return false;
    }

    /**
     * Spin through finding nothing but ejb and rmi.
     *
     * @param from
     *            to search.
     * @return null if something other than rmi and ejb was found. Otherwise return the ejb frame.
     */
    private TransactionFrame findRmi2EjbFrame(TransactionFrame from)
    {
        TransactionFrame ejb = null;
        for (int j = 0; j < from.getChildren().size(); j++)
        {
            TransactionFrame child = from.getChildren().get(j);

            // If several EJB children are present, the last one is returned. Having no children
            // also yields null.
            if (child.getCategory() == 40)
            {
                ejb = child;
            }
            else
                if ( !isRmi(child) )
                {
                    return null;
                }
        }
        return ejb;
    }

    /**
     * Get rid of EJBs and rmi calls that are singles.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean checkRmiEjbSingle(TransactionFrame frame)
    {
        if ( frame.getCategory() == 40)
        {
            // EJB lifecycle calls listed in ignoreTheseEjbs are removed whatever their children.
            if (StringUtils.isStringInStrings(frame.getMethod(), ignoreTheseEjbs, false))
            {
                removeChildFromTreeByAdoption(frame);
                return true;
            }
        }

        if ( !isRmi(frame) )
        {
            return false;
        }
        // Only a childless RMI frame is removed here; one with children is left to
        // eliminateRMIToEJB.
        if (frame.getChildren().size() != 0)
        {
            return false;
        }
        removeChildFromTreeByAdoption(frame);
        return true;
    }

    /**
     * is the frame a java RMI call
     *
     * @param tf
     *            to test
     * @return is it.
     */
    private boolean isRmi(TransactionFrame tf)
    {
        int cat = tf.getCategory();
        return cat == 30 || cat == 31
                || cat == 32;
    }

    /**
     * is the frame a java call
     *
     * @param tf
     *            to test
     * @return is it.
     */
    private boolean isJava(TransactionFrame tf)
    {
        int cat = tf.getCategory();
        return this.isRmi(tf) || cat == 40;
    }

    /**
     * is the frame a ejb call
     *
     * @param tf
     *            to test
     * @return is it.
     */
    private boolean isEjb(TransactionFrame tf)
    {
        return tf.getCategory() == 40;

    }

    /**
     * is the frame a jms call
     *
     * @param tf
     *            to test
     * @return is it.
     */
    private boolean isJms(TransactionFrame tf)
    {
        return tf.getCategory() == 60;
    }

    /**
     * is the frame a web service call
     *
     * @param frame
     *            to test
     * @return is it.
     */
    private boolean isWebService(TransactionFrame frame)
    {
        if (frame.getCategory() != 22
                && frame.getCategory() != 23)
        {
            return false;
        }
        return true;
    }

    /**
     * is the frame a web HTML call
     *
     * @param frame
     *            to test
     * @return is it.
     */
    private boolean isWebHTML(TransactionFrame frame)
    {
        if (frame.getCategory() != 20
                && frame.getCategory() != 21)
        {
            return false;
        }
        return true;
    }

    /**
     * is the frame a webMethods call
     *
     * @param frame
     *            to test
     * @return is it.
     */
    private boolean isWebMethods(TransactionFrame frame)
    {
        return frame.getCategory() == 62;
    }

    /**
     * is the frame an IBM MQ call
     *
     * @param frame
     *            to test
     * @return is it.
     */
    private boolean isIbmMq(TransactionFrame frame)
    {
        return frame.getCategory() == 61;
    }

    private boolean isIbmWps(TransactionFrame frame)
    {
        return frame.getCategory() == 120;
    }

    private boolean isTibcoBusinessWorksWebService(TransactionFrame frame)
    {
        int category = frame.getCategory();
        return category == 65
                || category == 66
                || category == 67;
    }

    /**
     * if the parent ejb's class name starts with a $, it is a generated ejb so remove the redundant frames.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean eliminateDollars(TransactionFrame frame)
    {
        if ( !isEjb(frame.getParent()) )
        {
            return false;
        }
        if ( !frame.getParent().getClassName().startsWith("$") )
        {
            return false;
        }
        // If the web service sits between two EJBs with the same method, it takes the inner EJB's
        // name and the generated "$" parent is removed instead of this frame, unless that parent is the root.
        if ( isWebService(frame) )
        {
            if ( frame.getParent().getParent() == null || !renameWSInBetweenEJBs(frame.getParent()) )
            {
                return false;
            }
            removeChildFromTreeByAdoption(frame.getParent());
        }
        else
            if ( isEjb(frame) )
            {
                // An EJB under a generated "$" EJB merges into it, and the merge gives the parent
                // the real class name.
                removeChildFromTreeByAdoption(frame);
            }
            else
            {
                return false;
            }

        return true;
    } // eliminateDollars

    /**
     * the WebService will be in between two EJBs like parent.$.ws.true_im_impl_method which will make collapsing
     * difficult, so collapse the two EJBs fix up the ws so that he has the real name.
     */
    private boolean renameWSInBetweenEJBs(TransactionFrame parent)
    {
        // The chain must be "$" EJB, then a single web service, then an EJB with the same method.
        if ( !(parent.getCategory() == 40 && parent.getChildren().size() == 1) )
        {
            return false;
        }
        TransactionFrame child = parent.getChildren().get(0);
        if ( !isWebService(child) )
        {
            return false;
        }
        TransactionFrame grandChild = child.getChildren().isEmpty() ? null : child.getChildren().get(0);
        if ( !(grandChild != null && grandChild.getCategory() == 40) )
        {
            return false;
        }
        if ( !parent.getMethod().equals(grandChild.getMethod()) )
        {
            return false;
        }
        child.setClassName(grandChild.getClassName());
        child.setMethod(grandChild.getMethod());
        return true;
    }

    private boolean eliminateChildJavaOfWSWrapper(TransactionFrame frame)
    {
        TransactionFrame parent = frame.getParent();
        if (isJava(frame) && isWebService(parent))
        {
            // compare the class names with the end of the URL
            String url = TransFrame2Integrator.extractURLFromHTTP(parent);
            // The leading "." guarantees lastIndexOf finds a dot, so "com.x.OrderService" and
            // "OrderService" both yield "OrderService". The URL must end with that name.
            String cn = "." + DoNotUseThisStrUtil.safeString(frame.getClassName());
            String shortClass = cn.substring(cn.lastIndexOf(".") + 1);
            if ( !url.endsWith(shortClass) )
            {
                return false;
            }

            if ( !frame.getMethod().equals(parent.getMethod()) )
            {
                return false;
            }
            parent.setClassName(frame.getClassName());
            parent.setMethod(frame.getMethod());
            removeChildFromTreeByAdoption(frame);
            return true;
        }
        return false;
    }

    private boolean collapseDuplicateJmsFrames(TransactionFrame frame)
    {
        if (!isJms(frame))
        {
            return false;
        }
        
        final JmsFrameDescription frameDesc = describeJmsFrame(frame);
        if (frameDesc == null)
        {
            return false;
        }
        final boolean isPub;
        if ("send".equals(frameDesc.type))
        {
            isPub = true;
        }
        else if ("recv".equals(frameDesc.type))
        {
            isPub = false;
        }
        else
        {
            return false;
        }

        final List<TransactionFrame> parentwardFrames = new LinkedList<TransactionFrame>();
        final List<TransactionFrame> childwardFrames = new LinkedList<TransactionFrame>();
        if (frame.getParent() != null && isJms(frame.getParent()) &&
                frameDesc.equals(describeJmsFrame(frame.getParent())))
        {
            parentwardFrames.add(frame.getParent());
        }
        for (int i = 0; i < frame.getChildren().size(); i++)
        {
            final TransactionFrame child = frame.getChildren().get(i);
            if (isJms(child) && frameDesc.equals(describeJmsFrame(child)))
            {
                if (collapseDuplicateJmsFrames(child))
                {
                    // i was removed from frame
                    i--;
                }
                else
                {
                    childwardFrames.add(child);
                }
            }
        }

        if (parentwardFrames.isEmpty() && childwardFrames.isEmpty())
        {
            return false;
        }

        // Calculate which related send()'s (or recv()'s) have client/server Sessions, then prefer the ones that do
        final List<TransactionFrame> appwardFrames;
        final List<TransactionFrame> platwardFrames;
        // For a send, the parent side is toward the application; for a receive, the children are.
        // Platward frames are the other side.
        if (isPub)
        {
            appwardFrames = parentwardFrames;
            platwardFrames = childwardFrames;
        }
        else
        {
            appwardFrames = childwardFrames;
            platwardFrames = parentwardFrames;
        }
        final boolean frameHasData = doesJmsFrameContainSessionData(frame, isPub);
        // keep this frame if it has session data that none of the appward frames has
        if (!appwardFrames.isEmpty())
        {
            boolean anyAppwardHasData = false;
            for (TransactionFrame appwardFrame : appwardFrames)
            {
                if (doesJmsFrameContainSessionData(appwardFrame, isPub))
                {
                    anyAppwardHasData = true;
                    break;
                }
            }
            // This frame is kept when it alone among itself and its appward duplicates carries
            // Producer or Consumer session data.
            if (frameHasData && !anyAppwardHasData)
            {
                return false;
            }
        }
        // With only platward duplicates, this frame is removed only if it lacks session data and
        // every platward duplicate has it.
        if (appwardFrames.isEmpty() && !platwardFrames.isEmpty())
        {
            if (frameHasData)
            {
                return false;
            }
            boolean allPlatwardHaveData = true;
            for (TransactionFrame platwardFrame : platwardFrames)
            {
                if (!doesJmsFrameContainSessionData(platwardFrame, isPub))
                {
                    allPlatwardHaveData = false;
                    break;
                }
            }
            if (!allPlatwardHaveData)
            {
                return false;
            }
        }

        removeChildFromTreeByAdoption(frame);
        return true;
    }
    
    private static class JmsFrameDescription
    {
        private final String type;
        private final String hash;
        private final String id;

        private JmsFrameDescription(String type, String hash, String id)
        {
            this.type = type;
            this.hash = hash;
            this.id = id;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            JmsFrameDescription that = (JmsFrameDescription) o;

            // Types must match. After that, two descriptions are equal if they share a non-empty
            // identity hash, or failing that a non-empty message id. hashCode uses only the type,
            // which keeps it consistent with this rule.
            if (type != null ? !type.equals(that.type) : that.type != null)
            {
                return false;
            }
            //noinspection SimplifiableIfStatement
            if (hash != null && hash.length() > 0 && hash.equals(that.hash))
            {
                return true;
            }
            return id != null && id.length() > 0 && id.equals(that.id);
        }

        @Override
        public int hashCode()
        {
            return type.hashCode();
        }
    }

    private static JmsFrameDescription describeJmsFrame(TransactionFrame frame)
    {
        final String state = frame.getState();
        if (state == null)
        {
            return null;
        }
        String type = null;
        String hash = null;
        String id = null;
        MatchResult frameMr = RegexUtil.findMatchResult(
                "<(?:JMS|JmsMessage)[^>]* name=\"(send|recv)[^\"]*\"[^>]* identityHashCode=\"([^\"]*)\"", state);
        if (frameMr != null)
        {
            type = frameMr.group(1);
            hash = frameMr.group(2);
        }
        frameMr = RegexUtil.findMatchResult("<JMSMessageID>([^<]*)</JMSMessageID>", state);
        if (frameMr != null)
        {
            id = frameMr.group(1);
        }
        if (type == null)
        {
            return null;
        }
        return new JmsFrameDescription(type, hash, id);
    }

    private static boolean doesJmsFrameContainSessionData(TransactionFrame frame, boolean isPub)
    {
        // The state is never null here because describeJmsFrame returned a description for this
        // frame.
        return frame.getState().indexOf(isPub ? "<Producer " : "<Consumer ") > 0;
    }

    /**
     * collapse IBM websphere process server frames. Merge parent frames with nested children and merge successive frames into a single frame.
     * @param frame
     *            Frame to be collapsed.
     * @return boolean <code>true</code> if frame was collapsed, otherwise <code>false</code>
     */
    private boolean collapseWebsphereProcessServer(TransactionFrame frame)
    {
        if (!isIbmWps(frame))
        {
            return false;
        }
        if (frame.getParent() == null || !isIbmWps(frame.getParent()))
        {
            return false;
        }
        // Only empty intermediate WPS frames under another WPS frame are removed. A frame that has
        // both state and children is kept.
        if (frame.getRequest() != null || frame.getResponse() != null)
        {
            return false;
        }
        if (frame.getState() != null && !frame.getChildren().isEmpty())
        {
            return false;
        }
        removeChildFromTreeByAdoption(frame);
        return true;
    }

    /**
     * Collapse frames with a single child of same group value.
     *
     * @param frame
     *            child frame to be analyzed.
     * @return true if it worked.
     */
    private boolean collapseSingleCatChildren(TransactionFrame frame)
    {
        // The parent is always present here because only children are ever compressed.
        if ( frame.getCategory() != frame.getParent().getCategory() )
        {
            return false;
        }
        // HTML is not representing API so don't do all the checks
        if (!this.isWebHTML(frame))
        {
            if (frame.isAnnotatedRemote() || frame.isImplementor())
            {
                return false;
            }
        }

        if (this.isWebMethods(frame))
        {
            return false;
        }

        // dont merge MQ transactions
        if (this.isIbmMq(frame))
        {
            return false;
        }

        if (isJms(frame))
        {
            return false;
        }
        
        if (isIbmWps(frame))
        {
            return false;
        }

        removeChildFromTreeByAdoption(frame);
        return true;
    }

    /**
     * Collapse one TransactionFrame out of the tree. Its parent gets its data merged in and adopts all of its kids at
     * the position where it was.
     *
     * @param child
     *            to eliminate.
     */
    private void removeChildFromTreeByAdoption(TransactionFrame child)
    {
        // The merge has to run while the child is still listed under its parent. The removed child
        // keeps its own parent pointer and children list afterwards, so callers can still reach
        // the old parent through it, as makeLogExtraInfo and collapseHTTPOfREST do.
        mergeInfoIntoAnother(child.getParent(), child);

        // secondly let's adopt all of his children too
        List<TransactionFrame> siblings = child.getParent().getChildren();
        int index = siblings.indexOf(child);
        siblings.remove(index); // just get rid of him
        for (Iterator<TransactionFrame> chi = child.getChildren().iterator(); chi.hasNext();)
        {
            TransactionFrame wasgrandkid = chi.next();
            wasgrandkid.setParent(child.getParent());
            wasgrandkid.setParentId(child.getParent().getFrameId());
            // Grandchildren are spliced in at the removed child's position, in their original
            // order. For example, parent [A, X, B] with X holding [c1, c2] becomes [A, c1, c2, B].
            siblings.add(index++, wasgrandkid);
        }
    }

    /**
     * Prune off a kid, just yank him so he is not part of the conversation
     *
     * @param child
     *            to be taken away.
     */
    private void removeChildFromTreeByPruning(TransactionFrame child)
    {
        mergeInfoIntoAnother(child.getParent(), child);
        child.getParent().getChildren().remove(child);
    }

    /**
     * Put some needed values down from parent to kid.
     *
     * @param tf
     *            whose descendants get the values.
     */
    private void pushDownValues(TransactionFrame tf)
    {
        for (Iterator<TransactionFrame> i = tf.getChildren().iterator(); i.hasNext();)
        {
            TransactionFrame child = i.next();
            subbringDownValues(child);
        }
    }

    private void subbringDownValues(TransactionFrame tf)
    {
        TransactionFrame parent = tf.getParent();
        // Ports travel only with their IP, so a frame with its own IP keeps its own port.
        if (DoNotUseThisStrUtil.isEmpty(tf.getLocalIP()))
        {
            tf.setLocalIP(parent.getLocalIP());
            tf.setLocalPort(parent.getLocalPort());
        }

        if (DoNotUseThisStrUtil.isEmpty(tf.getRemoteIP()))
        {
            tf.setRemoteIP(parent.getRemoteIP());
            tf.setRemotePort(parent.getRemotePort());
        }

        if (DoNotUseThisStrUtil.isEmpty(tf.getThreadName()))
        {
            tf.setThreadName(parent.getThreadName());
        }

        // now recurse down
        for (Iterator<TransactionFrame> i = tf.getChildren().iterator(); i.hasNext();)
        {
            TransactionFrame child = i.next();
            subbringDownValues(child);
        }
    }

} // end class
