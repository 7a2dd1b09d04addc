/*
 * Each test builds a KawaTree through tree(). That helper backs the applet with proxy stub and
 * context objects: the stub serves parameters and a document base, and the context records the
 * documents and status the applet reports. The helper also places the applet in a frame and runs
 * init. The test then reads back the visible rows with shown(), drives the mouse with click(), and
 * checks painted pixels with shot() and has(). The frames are disposed after each test, and the
 * docs and status fields are fresh for each test instance.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tree menu as its host does: the parameters of example/tree.jnlp, example/ as the
 * document base, and a host that records showDocument and showStatus.
 */
public class KawaTreeTest {
	/**
	 * Holds the tree files written by treeFile; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Each showDocument call is appended as "url target" in call order, so tests compare
	 * docs.toString() against the expected sequence.
	 */
	Vector docs=new Vector();
	/**
	 * Only the latest showStatus text is kept.
	 */
	String status;
	Vector frames=new Vector();
	/**
	 * Loaded once per class and used only as the defaults of each applet's Properties, so
	 * overrides given to tree() never change it.
	 */
	static Properties jnlp=new Properties();
	static BufferedImage icons;

	@BeforeClass public static void readExample() throws Exception {
		// Picks every name="..." value="..." pair; names are word characters only, values stop at
		// the next quote, and a repeated name keeps its last value.
		Matcher m=Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(new String(Files.readAllBytes(new File("example/tree.jnlp").toPath()),"UTF-8"));
		while (m.find()) jnlp.setProperty(m.group(1),m.group(2));
		// A vertical strip of 16-pixel icons, sampled by icon().
		icons=ImageIO.read(new File("example/icons.png"));
	}

	static URL base() throws Exception {return new File("example").toURI().toURL();}

	// The applet after init(), with the example's parameters overridden by "NAME=value" pairs.
	KawaTree tree(int w,int h,String... params) throws Exception {
		Properties p=new Properties(jnlp);
		// Splits at the first '=', so a value may itself contain '='; a pair with no '=' throws,
		// since substring(0,-1) is out of range.
		for (String s : params) p.setProperty(s.substring(0,s.indexOf('=')),s.substring(s.indexOf('=')+1));
		AppletContext ctx=(AppletContext)Proxy.newProxyInstance(null,new Class[] {AppletContext.class},(o,md,a) -> {
			// Any context method not matched below falls through to return null, which the void
			// methods showStatus and showDocument accept.
			if (md.getName().equals("getImage")) return Toolkit.getDefaultToolkit().getImage((URL)a[0]);
			if (md.getName().equals("showStatus")) status=(String)a[0];
			if (md.getName().equals("showDocument")) docs.addElement(a[0]+" "+a[1]);
			return null;
		});
		AppletStub stub=(AppletStub)Proxy.newProxyInstance(null,new Class[] {AppletStub.class},(o,md,a) -> {
			// Parameters absent from both the overrides and the jnlp defaults answer null.
			if (md.getName().equals("getParameter")) return p.getProperty((String)a[0]);
			if (md.getName().equals("getAppletContext")) return ctx;
			// getDocumentBase and getCodeBase both answer the example directory, which relative
			// links and images resolve against.
			return md.getName().endsWith("Base") ? base():null;
		});
		KawaTree t=new KawaTree();
		// The stub must be set before init, which reads parameters through it.
		t.setStub(stub);
		Frame f=new Frame();
		frames.addElement(f);
		f.setLayout(null);
		f.setSize(w+40,h+60);
		f.add(t);
		t.setBounds(0,0,w,h);
		// Gives the frame and applet native peers before init runs.
		f.addNotify();
		t.init();
		f.setVisible(true);
		return t;
	}

	@After public void close() {
		for (int i=0; i<frames.size(); ++i) ((Frame)frames.elementAt(i)).dispose();
	}

	// What paint draws, painted on the event thread as a host does.
	static BufferedImage shot(KawaTree t) throws Exception {
		BufferedImage img=new BufferedImage(t.size().width,t.size().height,BufferedImage.TYPE_INT_RGB);
		// invokeAndWait returns only after paint has finished, so the image is complete.
		EventQueue.invokeAndWait(() -> t.paint(img.getGraphics()));
		return img;
	}

	static boolean has(BufferedImage img,String color,int x0,int y0,int x1,int y1) {
		// Color is "#RRGGBB"; the region is half-open, x0 ≤ x < x1 and y0 ≤ y < y1, and alpha is
		// masked off before comparing.
		int rgb=Integer.parseInt(color.substring(1),16);
		for (int x=x0; x<x1; ++x) for (int y=y0; y<y1; ++y)
			if ((img.getRGB(x,y)&0xFFFFFF)==rgb) return true;
		return false;
	}

	static String icon(int n) {
		// Samples the centre of the nth 16×16 icon, for example y=40 for n=2, and formats it in
		// the same "#RRGGBB" form that has() parses.
		return String.format("#%06X",icons.getRGB(8,16*n+8)&0xFFFFFF);
	}

	// Visible rows, an open node marked "+".
	static String shown(KawaTree t) {
		String s="";
		for (int i=0; i<t.vtree.size(); ++i) {
			TreeItem itm=(TreeItem)t.vtree.elementAt(i);
			if (itm.visible) s+=" "+i+((itm.type==TreeItem.NODE && itm.open) ? "+":"");
		}
		return s.trim();
	}

	// Presses and releases the mouse on row i, which must be visible.
	static void click(KawaTree t,int i) {
		int n=0;
		// Counts the visible rows from FirstItem up to i to find the screen row. The point is 2
		// pixels into the icon and at the row's middle height, n*VSpacing+VSpacing/2.
		for (int j=t.FirstItem; j<i; ++j) if (((TreeItem)t.vtree.elementAt(j)).visible) ++n;
		int x=((TreeItem)t.vtree.elementAt(i)).iconX+2,y=n*t.VSpacing+t.VSpacing/2;
		// Moving first sets the hover position that the press and release act on.
		t.mouseMove(null,x,y);
		t.mouseDown(null,x,y);
		t.mouseUp(null,x,y);
	}

	String treeFile(String... lines) throws Exception {
		// newFile fails if the name already exists, so each test can call treeFile only once.
		File f=tmp.newFile("tree.txt");
		Files.write(f.toPath(),String.join("\n",lines).getBytes("UTF-8"));
		return "TREEFILE="+f.toURI();
	}

	@Test public void loadsAndShowsTheTree() throws Exception {
		KawaTree t=tree(220,120);
		assertEquals(7,t.vtree.size());
		assertEquals("Tree menu",((TreeItem)t.vtree.elementAt(0)).label);
		assertEquals(t.getAppletInfo(),((TreeItem)t.vtree.lastElement()).label);
		assertEquals("0 4 6",shown(t));
		BufferedImage img=shot(t);
		// The bottom-right corner beyond the rows is painted white.
		assertTrue(has(img,"#FFFFFF",200,100,220,120));
		assertTrue(has(img,icon(1),8,t.VSpacing-8,9,t.VSpacing-7));
		assertTrue(has(img,"#000000",20,0,100,t.VSpacing));

		t=tree(220,120,"BACKGROUND=icons.png","OFFSET=1");
		TreeItem itm=(TreeItem)t.vtree.elementAt(0);
		assertEquals(1,itm.level);
		assertEquals(2*t.IconIndent,itm.itemX);
		img=shot(t);
		assertTrue(has(img,icon(0),216,8,217,9));
		assertTrue(has(img,"#808080",14,t.VSpacing/2,15,t.VSpacing/2+1));
	}

	@Test public void drawsVideInTheFontColourWhenNoRowIsVisible() throws Exception {
		KawaTree t=tree(220,120,"DISPLAY=ICON:9","FONTCOLOR=#0000FF");
		assertEquals("",shown(t));
		assertTrue(has(shot(t),"#0000FF",10,0,40,12));
	}

	@Test public void displayModesOpenTheirRows() throws Exception {
		assertEquals("0+ 1 2+ 3 4+ 5 6",shown(tree(220,120,"DISPLAY=long")));
		KawaTree t=tree(220,120,"DISPLAY=TITEM:icon STRIP");
		assertEquals("0+ 1 2+ 3 4 6",shown(t));
		assertEquals(3,t.FirstItem);
		t=tree(220,120,"DISPLAY=EITEM:icon strip");
		assertEquals("0+ 1 2+ 3 4 6",shown(t));
		assertEquals(0,t.FirstItem);
		t=tree(220,120,"DISPLAY=ICON:3");
		assertEquals("0+ 2+ 3 4+ 5",shown(t));
		t.retractAllNodes();
		assertEquals("0 4 6",shown(t));
	}

	@Test public void nodeClickOpensAndCloses() throws Exception {
		KawaTree t=tree(220,120);
		click(t,0);
		assertEquals("0+ 1 2 4 6",shown(t));
		// Opening a node also sends its link to _blank.
		assertEquals("["+base()+"tree.jnlp _blank]",docs.toString());
		click(t,2);
		click(t,0);
		assertEquals("0 4 6",shown(t));
		assertEquals(2,docs.size());

		t=tree(220,120,"AUTORETRACT=yes");
		click(t,0);
		click(t,4);
		assertEquals("0 4+ 5 6",shown(t));
	}

	@Test public void leafClickShowsEachFrameAfterAliases() throws Exception {
		KawaTree t=tree(220,120,"FRAMES=3","ALIAS0=$d,docs","ALIAS1=docs/,pages/","ALIAS2=$f,frame",treeFile(
			"0 L 2 2 A L$d/a.html $f1 $d/b.html $f2 https://www.example.org/c.html top",
			"0 L 2 2 B L$d/a.html $f1 \"\" \"\" $d/c.html $f3"));
		click(t,0);
		// Frames are shown last first; the absolute link is left unaliased.
		assertEquals("[https://www.example.org/c.html top, "+base()+"pages/b.html frame2, "+base()+"pages/a.html frame1]",docs.toString());
		docs.clear();
		click(t,1);
		// The empty "" "" pair for frame 2 produces no document.
		assertEquals("["+base()+"pages/c.html frame3, "+base()+"pages/a.html frame1]",docs.toString());
	}

	@Test public void wLinkIsOpenedAsWrittenAndLLinkAgainstTheDocument() throws Exception {
		KawaTree t=tree(220,120,treeFile("0 L 2 2 Abs Wfile:abs.html _top","0 L 2 2 Rel Lrel.html _top"));
		assertEquals(TreeItem.WWW,((TreeItem)t.vtree.elementAt(0)).url1Type);
		assertEquals(TreeItem.LCL,((TreeItem)t.vtree.elementAt(1)).url1Type);
		click(t,0);
		click(t,1);
		assertEquals("[file:abs.html _top, "+base()+"rel.html _top]",docs.toString());
	}

	@Test public void hoverHighlightsAndShowsStatus() throws Exception {
		KawaTree t=tree(220,120,"DISPLAY=LONG");
		t.mouseMove(null,30,t.VSpacing/2);
		assertEquals("Tree menu",status);
		assertTrue(has(shot(t),"#D02020",20,0,100,t.VSpacing));
		t.mouseMove(null,30,t.VSpacing+t.VSpacing/2);
		assertEquals("tree.txt",status);
		t.mouseExit(null,300,300);
		BufferedImage img=shot(t);
		assertFalse(has(img,"#D02020",0,0,220,120));
		assertTrue(has(img,"#000000",40,t.VSpacing,100,2*t.VSpacing));
	}

	static void await(KawaTree t,int first) throws Exception {
		// The scroll thread moves FirstItem asynchronously, so this polls for about one second
		// before asserting.
		for (int i=0; i<200 && t.FirstItem != first; ++i) Thread.sleep(5);
		assertEquals(first,t.FirstItem);
	}

	@Test public void holdingAScrollIconScrollsThroughVisibleRows() throws Exception {
		KawaTree t=tree(120,40);
		click(t,4);
		docs.clear();
		assertTrue(has(shot(t),icon(5),112,32,113,33));
		t.start();
		t.mouseDown(null,112,36);
		await(t,4);
		t.mouseUp(null,112,36);
		// Waits after release to check that scrolling has stopped and the click opened nothing.
		Thread.sleep(200);
		assertEquals(4,t.FirstItem);
		assertEquals(0,docs.size());
		assertTrue(has(shot(t),icon(4),112,8,113,9));
		t.mouseDown(null,112,4);
		await(t,0);
		t.mouseUp(null,112,4);
		t.stop();
	}

	@Test public void startAndStopTheScrollThread() throws Exception {
		KawaTree t=tree(220,120);
		t.start();
		Thread first=t.thr;
		t.start();
		// A second start while running keeps the same thread.
		assertSame(first,t.thr);
		assertTrue(first.isAlive());
		t.stop();
		// The join is bounded so a thread that never ends fails the test instead of hanging it.
		first.join(2000);
		assertFalse(first.isAlive());
		t.start();
		// Starting after stop creates a new thread.
		assertNotSame(first,t.thr);
		assertTrue(t.thr.isAlive());
		t.stop();
	}
}
