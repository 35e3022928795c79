/*
 * Tests that trees of TransactionFrame objects come out in the expected shape after
 * TransFrame2Integrator transforms them or TransactionFrameCompressor compresses them. Some trees
 * are loaded from XML resources. Most are built in memory as single parent-to-child chains of
 * frames that carry JMS message state strings. runSingleChainTest transforms each chain and walks
 * the result down its first children, comparing names with an expected list in which a null entry
 * accepts any name. A static counter records each chain scenario that passes, and the total is
 * printed once after all tests in the class.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TransInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.junit.AfterClass;
import org.junit.Test;

public class TransactionFrameCompressorTest
{
  /**
   * Classpath folder that relative file names passed to loadTransactionFrame are resolved against.
   */
  private static final String BASE_PATH = "com/obvelor/lisaint/agent/data/";
  /**
   * Static so it accumulates across the test instances JUnit creates. runSingleChainTest
   * increments it only after its final assertion passes.
   */
  private static int             scenariosRun = 0;

  /**
   * Runs once after every test in the class, so the printed total covers all tests that reached
   * the end of runSingleChainTest.
   */
  @AfterClass
  public static void showScenariosRun() 
  {
    System.out.println("Total scenarios tried: " + scenariosRun);
  }
  
  @Test
  public void testJms_JBoss_withclient() throws Exception
  {
    TransactionFrame root = loadTransactionFrame("frame-jboss-duplicates.xml");
    // The transform returns an Integrator, and the tree under test is read from its current
    // transaction.
    Integrator croot = new TransFrame2Integrator().transform(root);
    TransInfo tiroot = croot.getCurTrans();
    // The resource file holds duplicated frames. After transformation the root must have exactly
    // one receive child, that child exactly one send child, and the send frame no children.
    TestCase.assertEquals(1,tiroot.getChildren().size());
    CompInfo recvFrame = tiroot.getChildren().get(0);
    TestCase.assertTrue(recvFrame.getName(),recvFrame.getName().startsWith("recv"));
    TestCase.assertEquals(1,recvFrame.getChildren().size());
    CompInfo sendFrame = recvFrame.getChildren().get(0);
    TestCase.assertTrue(sendFrame.getName(),sendFrame.getName().startsWith("send"));
    TestCase.assertEquals(0,sendFrame.getChildren().size());
  }

  @Test
  public void testJms_JBoss_dontremoveroot() throws Exception
  {
    TransactionFrame root = loadTransactionFrame("frame-jboss-duplicates2.xml");
    Integrator croot = new TransFrame2Integrator().transform(root);
    // Here the current transaction is itself the receive frame. This checks that the root survives
    // the transform while a nested receive and a send still hang below it.
    TransInfo recvFrame = croot.getCurTrans();
    TestCase.assertTrue(recvFrame.getName(),recvFrame.getName().startsWith("recv"));
    TestCase.assertEquals(1,recvFrame.getChildren().size());
    CompInfo recvFrame2 = recvFrame.getChildren().get(0);
    TestCase.assertTrue(recvFrame2.getName(),recvFrame2.getName().startsWith("recv"));
    TestCase.assertEquals(1,recvFrame2.getChildren().size());
    CompInfo sendFrame = (CompInfo)recvFrame2.getChildren().get(0);
    TestCase.assertTrue(sendFrame.getName(),sendFrame.getName().startsWith("send"));
    TestCase.assertEquals(0,sendFrame.getChildren().size());
  }
  
  @Test
  public void testJms_NothingNeeded_clientservice() throws Exception
  {
    // Four distinct send/receive frames, each with session info, must come through unchanged as a
    // four-link chain.
    runSingleChainTest("testJms_NothingNeeded_allfour",
                       new String[] {"send:A","recv:A","send:B","recv:B"},
                       new String[] {buildJmsState(true,"A",true),buildJmsState(false,"A",true),
                                     buildJmsState(true,"B",true),buildJmsState(false,"B",true)});
  }

  @Test
  public void testJms_NothingNeeded_service() throws Exception
  {
    runSingleChainTest("testJms_NothingNeeded_service",
                       new String[] {"recv:A","send:B"},
                       new String[] {buildJmsState(false,"A",true),buildJmsState(true,"B",true)});
  }

  @Test
  public void testJms_NothingNeeded_client() throws Exception
  {
    runSingleChainTest("testJms_NothingNeeded_client",
                       new String[] {"send:A","recv:B"},
                       new String[] {buildJmsState(true,"A",true),buildJmsState(false,"B",true)});
  }
  
  @Test
  public void testJms_allwithsessioninfo_permutations() throws Exception
  {
    run_allsession_permutation_test(true);
  }

  @Test
  public void testJms_allwithoutsessioninfo_permutations() throws Exception
  {
    run_allsession_permutation_test(false);
  }
  
  /**
   * Builds every combination of one to three repeats for four positions, giving 3^4 = 81 chains
   * for the given session flag. Each must collapse to the same four names. For example, apNum=2,
   * asNum=3, bpNum=1 and bsNum=1 give seven frames: send:A, send:A1, recv:A1, recv:A1, recv:A,
   * send:B, recv:B.
   */
  private void run_allsession_permutation_test(boolean withSession) throws Exception
  {
    for(int apNum=1;apNum<=3;apNum++) {
      for(int asNum=1;asNum<=3;asNum++) {
        for(int bpNum=1;bpNum<=3;bpNum++) {
          for(int bsNum=1;bsNum<=3;bsNum++) {
            // A fresh list for each combination, so chains never share frames between scenarios.
            LinkedList<String> list = new LinkedList<String>();
            list.add(buildJmsState(true,"A",withSession));
            // Loops start at 1, so a count of 1 adds no inner A1 frames and the chain keeps only
            // the outer pair.
            for(int i=1;i<apNum;i++) {
              list.add(buildJmsState(true,"A1",withSession));
            }
            for(int i=1;i<asNum;i++) {
              list.add(buildJmsState(false,"A1",withSession));
            }
            list.add(buildJmsState(false,"A",withSession));
            list.add(buildJmsState(true,"B",withSession));
            for(int i=1;i<bpNum;i++) {
              list.add(buildJmsState(true,"B1",withSession));
            }
            for(int i=1;i<bsNum;i++) {
              list.add(buildJmsState(false,"B1",withSession));
            }
            list.add(buildJmsState(false,"B",withSession));
            // The scenario name encodes the four counts, so a failure message identifies which
            // combination broke.
            runSingleChainTest("testJms_allwithsessioninfo_"+apNum+"_"+asNum+"_"+bpNum+"_"+bsNum,
                               new String[] {"send:A","recv:A","send:B","recv:B"},
                               list.toArray(new String[list.size()]));
          }
        }
      }
    }
  }
  
  @Test
  public void testJms_pub_double_mixedsession_permuatations() throws Exception
  {
    // Only the first of two sends carries session info, and only that send is expected to remain.
    runSingleChainTest("testJms_pub_double_mixedsession_permuatations_1",
                       new String[] {"send:A1"},
                       new String[] {buildJmsState(true,"A1",true),buildJmsState(true,"A2",false)});
    runSingleChainTest("testJms_pub_double_mixedsession_permuatations_2",
                       new String[] {"send:A1","send:A2"},
                       new String[] {buildJmsState(true,"A1",false),buildJmsState(true,"A2",true)});
    // A null state builds a leading frame without JMS state. The null expected entry accepts
    // whatever name the transform gives that frame.
    runSingleChainTest("testJms_pub_double_mixedsession_permuatations_2b",
                       new String[] {null,"send:A2"},
                       new String[] {null,buildJmsState(true,"A1",false),buildJmsState(true,"A2",true)});
  }

  @Test
  public void testJms_pub_triple_mixedsession_permuatations() throws Exception
  {
    // Three chained sends with session info on different ones. Each run lists which sends must
    // survive, in order.
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_1",
                       new String[] {"send:A1"},
                       new String[] {buildJmsState(true,"A1",true),buildJmsState(true,"A2",false),buildJmsState(true,"A3",false)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_1b",
                       new String[] {"send:A1"},
                       new String[] {buildJmsState(true,"A1",true),buildJmsState(true,"A2",true),buildJmsState(true,"A3",false)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_1c",
                       new String[] {"send:A1"},
                       new String[] {buildJmsState(true,"A1",true),buildJmsState(true,"A2",false),buildJmsState(true,"A3",true)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_2",
                       new String[] {"send:A1","send:A2"},
                       new String[] {buildJmsState(true,"A1",false),buildJmsState(true,"A2",true),buildJmsState(true,"A3",false)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_2b",
                       new String[] {"send:A1","send:A2"},
                       new String[] {buildJmsState(true,"A1",false),buildJmsState(true,"A2",true),buildJmsState(true,"A3",true)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_2c",
                       new String[] {null,"send:A2"},
                       new String[] {null,buildJmsState(true,"A1",false),buildJmsState(true,"A2",true),buildJmsState(true,"A3",false)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_2d",
                       new String[] {null,"send:A2"},
                       new String[] {null,buildJmsState(true,"A1",false),buildJmsState(true,"A2",true),buildJmsState(true,"A3",true)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_3",
                       new String[] {"send:A1","send:A3"},
                       new String[] {buildJmsState(true,"A1",false),buildJmsState(true,"A2",false),buildJmsState(true,"A3",true)});
    runSingleChainTest("testJms_pub_triple_mixedsession_permuatations_3b",
                       new String[] {null,"send:A3"},
                       new String[] {null,buildJmsState(true,"A1",false),buildJmsState(true,"A2",false),buildJmsState(true,"A3",true)});
  }

  @Test
  public void testJms_pub_quadruple_mixedsession_permuatations() throws Exception
  {
    // Four sends where only the last has session info; both the first and the last are expected to
    // remain.
    runSingleChainTest("testJms_pub_quadruple_mixedsession_permuatations_4",
                       new String[] {"send:A1","send:A4"},
                       new String[] {buildJmsState(true,"A1",false),buildJmsState(true,"A2",false),buildJmsState(true,"A3",false),buildJmsState(true,"A4",true)});
    runSingleChainTest("testJms_pub_quadruple_mixedsession_permuatations_4b",
                       new String[] {null,"send:A4"},
                       new String[] {null,buildJmsState(true,"A1",false),buildJmsState(true,"A2",false),buildJmsState(true,"A3",false),buildJmsState(true,"A4",true)});
  }
  
  @Test
  public void testJms_sub_double_mixedsession_permuatations() throws Exception
  {
    // Receive chains list the later queue first (A2 above A1), mirroring the order the send chains
    // use.
    runSingleChainTest("testJms_sub_double_mixedsession_permuatations_1",
                       new String[] {"recv:A2","recv:A1"},
                       new String[] {buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_double_mixedsession_permuatations_1b",
                       new String[] {null,"recv:A1"},
                       new String[] {null,buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_double_mixedsession_permuatations_2",
                       new String[] {null,"recv:A2"},
                       new String[] {null,buildJmsState(false,"A2",true),buildJmsState(false,"A1",false)});
  }

  @Test
  public void testJms_sub_triple_mixedsession_permuatations() throws Exception
  {
    // Three nested receives with session info placed at different depths. Each expected list names
    // the receives that must remain, top first.
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1",
                       new String[] {"recv:A3","recv:A1"},
                       new String[] {buildJmsState(false,"A3",false),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1b",
                       new String[] {null,"recv:A1"},
                       new String[] {null,buildJmsState(false,"A3",false),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1c",
                       new String[] {"recv:A3","recv:A1"},
                       new String[] {buildJmsState(false,"A3",true),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1d",
                       new String[] {null,"recv:A1"},
                       new String[] {null,buildJmsState(false,"A3",true),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1d",
                       new String[] {"recv:A3","recv:A1"},
                       new String[] {buildJmsState(false,"A3",false),buildJmsState(false,"A2",true),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_1e",
                       new String[] {null,"recv:A1"},
                       new String[] {null,buildJmsState(false,"A3",false),buildJmsState(false,"A2",true),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_2",
                       new String[] {"recv:A3","recv:A2"},
                       new String[] {buildJmsState(false,"A3",false),buildJmsState(false,"A2",true),buildJmsState(false,"A1",false)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_2b",
                       new String[] {null,"recv:A2"},
                       new String[] {null,buildJmsState(false,"A3",false),buildJmsState(false,"A2",true),buildJmsState(false,"A1",false)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_2c",
                       new String[] {"recv:A3","recv:A2"},
                       new String[] {buildJmsState(false,"A3",true),buildJmsState(false,"A2",true),buildJmsState(false,"A1",false)});
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_2d",
                       new String[] {null,"recv:A2"},
                       new String[] {null,buildJmsState(false,"A3",true),buildJmsState(false,"A2",true),buildJmsState(false,"A1",false)});
    // When only the outermost receive carries session info, it alone is expected to remain.
    runSingleChainTest("testJms_sub_triple_mixedsession_permuatations_3",
                       new String[] {"recv:A3"},
                       new String[] {buildJmsState(false,"A3",true),buildJmsState(false,"A2",false),buildJmsState(false,"A1",false)});
  }

  @Test
  public void testJms_sub_quadruple_mixedsession_permuatations() throws Exception
  {
    runSingleChainTest("testJms_sub_quadruple_mixedsession_permuatations_1",
                       new String[] {"recv:A4","recv:A1"},
                       new String[] {buildJmsState(false,"A4",false),buildJmsState(false,"A3",false),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    runSingleChainTest("testJms_sub_quadruple_mixedsession_permuatations_1b",
                       new String[] {null,"recv:A1"},
                       new String[] {null,buildJmsState(false,"A4",false),buildJmsState(false,"A3",false),buildJmsState(false,"A2",false),buildJmsState(false,"A1",true)});
    // The same case with four receives: only the session-bearing outer receive stays.
    runSingleChainTest("testJms_sub_quadruple_mixedsession_permuatations_4",
                       new String[] {"recv:A4"},
                       new String[] {buildJmsState(false,"A4",true),buildJmsState(false,"A3",false),buildJmsState(false,"A2",false),buildJmsState(false,"A1",false)});
  }

  /** A web service with no children under a generated "$" EJB is left as it is. */
  @Test
  public void testDollarEjb_childlessWebService() throws Exception
  {
    // Builds a root, a "$Proxy1" frame under it and an "OrderWs" frame under that, all with method
    // "order". The web service has no children.
    TransactionFrame root = ejbChainFrame(null, 20, "Shop");
    TransactionFrame ws = ejbChainFrame(ejbChainFrame(root, 40, "$Proxy1"), 22, "OrderWs");
    new TransactionFrameCompressor().compressTransactionFrame(root);
    // assertSame checks object identity, so the compressor must leave this exact frame at depth
    // two, not a replacement.
    TestCase.assertSame(ws, root.getChildren().get(0).getChildren().get(0));
    TestCase.assertEquals("OrderWs", ws.getClassName());
  }

  /** A generated "$" EJB as the root stays above its web service, even over an EJB of the same method. */
  @Test
  public void testDollarEjb_rootKeptAboveWebService() throws Exception
  {
    // Here the "$Proxy1" frame is the root, with a web service below it and an "OrderBean" frame
    // below that.
    TransactionFrame root = ejbChainFrame(null, 40, "$Proxy1");
    TransactionFrame ws = ejbChainFrame(root, 22, "OrderWs");
    ejbChainFrame(ws, 40, "OrderBean");
    new TransactionFrameCompressor().compressTransactionFrame(root);
    // The root's child list must equal exactly [ws]: the web service is neither removed nor joined
    // by other frames.
    TestCase.assertEquals(Arrays.asList(ws), root.getChildren());
    TestCase.assertEquals(1, ws.getChildren().size());
  }

  /** A frame of method "order", added as the last child of parent when there is one. */
  private static TransactionFrame ejbChainFrame(TransactionFrame parent, int category, String className)
  {
    // The constructor argument is false here, while buildJmsTransactionFrame and
    // loadTransactionFrame pass true.
    TransactionFrame f = new TransactionFrame(false);
    f.setCategory(category);
    f.setClassName(className);
    f.setMethod("order");
    // Sets both directions of the link, so the child list and the parent pointer stay consistent.
    if(parent!=null) {
      parent.getChildren().add(f);
      f.setParent(parent);
    }
    return f;
  }

  private static void runSingleChainTest(String name,String[] expectedChain,String[] stateChain) throws Exception
  {
    // Builds the chain from the state strings, transforms it, and starts the walk at the resulting
    // current transaction.
    TransactionFrame tRoot = buildSingleChainTransaction(name,stateChain);
    CompInfo iRoot = 
      new TransFrame2Integrator().transform(tRoot).getCurTrans();
    List<String> expected = Arrays.asList(expectedChain);
    LinkedList<String> result = new LinkedList<String>();
    // The step ci.getChildren().get(0) runs only after the body. The body breaks on an empty child
    // list, so get(0) is never called on an empty list.
    for(CompInfo ci=iRoot;ci!=null;ci=ci.getChildren().get(0)) {
      String ciName = ci.getName();
      // null entries in the expected chain accept whatever name appears at that position
      if(result.size()<expected.size() && expected.get(result.size())==null) expected.set(result.size(),ciName);
      result.add(ciName);
      // A leaf ends the walk; its name has already been recorded.
      if(ci.getChildren().isEmpty()) break;
      // Any node with two or more children fails here, with a message such as "name: Child
      // 2(recv:A): 2". The result must be a single straight chain.
      TestCase.assertEquals(name+": Child "+result.size()+"("+ciName+"): "+ci.getChildren().size(),1,ci.getChildren().size());
    }
    // Compares the whole lists, so extra frames, missing frames or a different order all fail.
    // Null expected entries have been replaced by the names seen at their positions.
    TestCase.assertEquals(name,expected,result);
    scenariosRun++;
  }
  
  /**
   * Links each state into a frame under the previous one and returns the first frame. An empty
   * stateChain returns null.
   */
  private static TransactionFrame buildSingleChainTransaction(String name,String... stateChain)
  {
    TransactionFrame root = null;
    TransactionFrame last = null;
    int i=0;
    for(String state:stateChain) {
      // Frame ids are the scenario name plus the position, for example
      // "testJms_NothingNeeded_service-1".
      TransactionFrame current = buildJmsTransactionFrame(name+"-"+i,state);
      if(root==null) root = current;
      // Attaches in both directions, as ejbChainFrame does, so parent and children agree.
      if(last!=null) {
        last.getChildren().add(current);
        current.setParent(last);
      }
      last = current;
      i++;
    }
    return root;
  }
  
  /**
   * Every frame gets the same loopback addresses and thread name; only the id, the category and
   * the state differ.
   */
  private static TransactionFrame buildJmsTransactionFrame(String id,String state)
  {
    TransactionFrame f = new TransactionFrame(true);
    // A null state yields a frame with a different category and no state string. The permutation
    // tests use this to place a frame without JMS content at the head of a chain.
    if(state!=null) {
      f.setCategory(60);
      f.setState(state);
    } else {
      f.setCategory(90);
    }
    f.setLocalIP("127.0.0.1");
    f.setRemoteIP("127.0.0.1");
    f.setThreadName("thread");
    f.setFrameId(id);
    return f;
  }
  
  /**
   * Produces one JmsMessage element whose name attribute has the same "send:" or "recv:" plus
   * queue form as the expected-chain entries. The hash attribute is the same fixed value for every
   * message.
   */
  private static String buildJmsState(boolean isPub,String queue, boolean isSession)
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<JmsMessage name=\"").append(isPub?"send:":"recv:").append(queue).
           append("\" identityHashCode=\"1903418341\">");
    // Without session info the element has no child. With it, a send gets a Producer child and a
    // receive a Consumer child, each named after the queue. For example,
    // buildJmsState(false,"B",true) gives a recv:B message containing a Consumer named B.
    if(isSession) {
      if(isPub){
        buffer.append("<Producer name=\"").append(queue).append("\"></Producer>");
      } else {
        buffer.append("<Consumer name=\"").append(queue).append("\"></Consumer>");
      }
    }
    buffer.append("</JmsMessage>");
    return buffer.toString();
  }
  
  /**
   * Reads the whole resource as UTF-8 text and parses it into a new frame tree.
   */
  private TransactionFrame loadTransactionFrame(String fileName) throws IOException
  {
    InputStream in;
    // A path starting with "/" is opened from the file system. Anything else is looked up through
    // the context class loader under BASE_PATH.
    if(fileName.startsWith("/")) {
      in = new FileInputStream(fileName);
    } else {
      in = Thread.currentThread().getContextClassLoader().getResourceAsStream(BASE_PATH+fileName);
    }
    // getResourceAsStream returns null for a missing resource, so this turns a wrong name into a
    // clear assertion failure before the read loop.
    TestCase.assertNotNull(in);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;
    while((read=in.read(buffer))>0) baos.write(buffer,0,read);
    // The stream is closed only on the normal path; an IOException from read leaves it open.
    in.close();
    String xml = baos.toString("UTF-8");
    // A fresh TransactionFrame is used to parse the XML, and the value returned by fromXML is what
    // the tests treat as the root.
    return new TransactionFrame(true).fromXML(xml);
  }
}
