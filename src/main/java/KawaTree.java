/*
 * Shows a collapsible tree of links in an applet. The tree file, fonts, colours, icon strip and
 * frame count all come from applet parameters. init loads the images and crops the icon strip into
 * separate icons. It then reads each tree line through readItem and getToken into the flat vtree
 * list and sets the starting expansion. Structure comes only from each item's level and its place
 * in the list; expandNode, retractNode and the DISPLAY modes change the visible and open flags. A
 * background thread moves FirstItem while a scroll button is held, mouse handlers toggle nodes and
 * open documents, and paint draws into an offscreen image.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class KawaTree extends Applet implements Runnable {

	/**
	 * Items in file order. A node's descendants are the items right after it with a greater level,
	 * up to the next item whose level is the same or lower.
	 */
	Vector vtree=new Vector();

	/**
	 * Added to the level read from every tree line.
	 */
	int TreeOffset;
	/**
	 * Number of url/target pairs on each tree line, from 0 to 3. It decides how many more tokens
	 * readItem reads and which pairs showLeaf opens.
	 */
	int FrameCount;

	/**
	 * Index in vtree of the top row drawn. getItemY counts visible rows from here, and -1 means
	 * nothing is visible.
	 */
	int FirstItem;
	int ItemsVisible;
	/**
	 * Row under the mouse, drawn in FontHilite; -1 when there is none.
	 */
	int CurItem=-1;
	/**
	 * cropIcons replaces this with the icon width plus 4.
	 */
	int IconIndent=20;
	/**
	 * Row height: the larger of the icon height and the font height.
	 */
	int VSpacing;

	boolean AutoRetract;

	String FontFace;
	int FontSize;
	int FontType;
	Color FontColor;
	Color FontHilite;
	Font fnt;
	FontMetrics fm;

	public String TreeColor;
	Image bkg;
	Color clrBkg;
	Image ImageList;
	int IconCount;
	int icoW;
	int icoH;
	/**
	 * Cropped icons, indexed by the icon numbers in the tree file and by scrollUp and scrollDn.
	 */
	Vector vImageList=new Vector(5,5);

	Image offscreen;
	int scrollUp;
	int scrollDn;
	/**
	 * Reset by drawScrollButtons on every paint. The scroll thread and mouseDown only act on a
	 * button while its flag is set.
	 */
	boolean scrollUpOn=false;
	boolean scrollDnOn=false;

	MediaTracker mt;

	/**
	 * icon1 of the first leaf read, used for the credit item; 0 if the file has no leaf.
	 */
	private int FirstLeafIcon;

	private String aw[]={"lemaire", "mygale"};
	private static final int awc=2;

	Thread thr;
	/**
	 * Set while a scroll button is held down.
	 */
	boolean mDown,mUp;

	/**
	 * Milliseconds between ticks of the scroll thread.
	 */
	public int thrPause;
	/**
	 * Raw ALIAS0, ALIAS1 and following values, read until the first missing index.
	 */
	Vector vAliases=new Vector();
	private StringTokenizer tokens;

	/**
	 * The steps run in an order later steps rely on. Font metrics must exist before items are
	 * measured, images must be loaded before cropIcons divides the strip height, and aliases must
	 * be collected before readItem expands them.
	 */
	public void init() {

		mt=new MediaTracker(this);

		String backgroundParam=getParameter("BACKGROUND");
		bkg=null;clrBkg=null;
		// A missing BACKGROUND gives white, a value starting with # is a colour, and anything else
		// is an image path relative to the document.
		if (backgroundParam==null)clrBkg=Color.white;
		else if (backgroundParam.startsWith("#")) clrBkg=Hexa2Color(backgroundParam);
		else {
			bkg=getImage(getDocumentBase(),backgroundParam);
			mt.addImage(bkg,0);
		}


		ImageList=getImage(getDocumentBase(),getParameter("IMAGELIST"));
		mt.addImage(ImageList,1);
		IconCount=Integer.parseInt(getParameter("ICONCOUNT"));
		scrollUp=Integer.parseInt(getParameter("SCROLLUP"));
		scrollDn=Integer.parseInt(getParameter("SCROLLDN"));

		TreeOffset=Integer.parseInt(getParameter("OFFSET"));
		FrameCount=Integer.parseInt(getParameter("FRAMES"));

		FontFace=getParameter("FONTFACE");
		FontSize=Integer.parseInt(getParameter("FONTSIZE"));

		fnt=new Font(FontFace,FontType,FontSize);
		fm=getFontMetrics(fnt);
		FontColor=Hexa2Color(getParameter("FONTCOLOR"));
		FontHilite=Hexa2Color(getParameter("FONTHILITE"));

		TreeColor=getParameter("TREECOLOR");

		String speedParam=getParameter("SCROLLSPEED");
		// Defaults to 75 ms when SCROLLSPEED is absent.
		thrPause=speedParam==null ? 75:Integer.parseInt(speedParam);

		// Any value, even an empty one, turns auto-retract on.
		AutoRetract=getParameter("AUTORETRACT")!=null;

		FirstLeafIcon=-1;


		// Blocks until the background and the icon strip have loaded, so their sizes are known.
		// Errors are ignored.
		try {mt.waitForAll();} catch (Exception e) {}

		cropIcons();

		// For example, 16-pixel icons with a 14-pixel font give rows 16 pixels high.
		VSpacing=(icoH>fm.getHeight()) ? icoH:fm.getHeight();

		getAliases();

		int ln_count=0;
		DataInputStream f=null;
		String err=null;
		try {

			URL TreeURL=new URL(getDocumentBase(),getParameter("TREEFILE"));
			f=new DataInputStream(new BufferedInputStream(TreeURL.openStream()));

			String ln;
			TreeItem item;
			while ( (ln=f.readLine()) !=null) {
				// lines starting with ';' are comments
				if (!ln.startsWith(";") && !ln.equals("")) {
					// A malformed line is skipped and reported; the lines after it are still read.
					try {item=readItem(ln);} catch (Exception e) {err="Ligne incorrecte : "+ln;continue;}
					vtree.addElement(item);

					if ((FirstLeafIcon==-1)&& (item.type==TreeItem.LEAF)) FirstLeafIcon=item.icon1;
					++ln_count;
					showStatus("Chargement en cours, ligne "+ln_count);
				}
			}
		} catch (Exception e) {err="Erreur de lecture : "+getParameter("TREEFILE");}
		if (f!=null) try {f.close();} catch (Exception e) {}
		if (err!=null) showStatus(err);

		// The offscreen buffer keeps the applet size it had at init.
		offscreen=createImage(size().width,size().height);

		if (FirstLeafIcon==-1) FirstLeafIcon=0;
		// a credit item is appended unless the page comes from one of the known hosts
		String us=getDocumentBase().toString();
		boolean bProceed=false;
		for (int i=0; i<awc; ++i) {
			if (us.indexOf(aw[i]) != -1) {
				bProceed=true;
				break;
			}
		}
		if (!bProceed) {
			TreeItem item=new TreeItem();
			item.label="KawaTree © 1998 P. Lemaire";
			item.url1Type=TreeItem.WWW;
			item.url1="http://www.lemaire.example/~lemaire";
			item.target1="sa";
			item.icon1=item.icon2=FirstLeafIcon;
			item.itemH=fm.getHeight()-fm.getLeading();
			item.itemW=fm.stringWidth(item.label);
			item.itemX=IconIndent;
			vtree.addElement(item);
		}


		// Starts collapsed with only level-0 items shown. LONG expands every node. TITEM: and
		// EITEM: expand the first label containing the text, and TITEM also scrolls it to the top.
		// ICON:n shows items whose icon1 is n, along with their ancestors.
		retractAllNodes();

		String DisplayMode=getParameter("DISPLAY");
		if (DisplayMode==null) DisplayMode="SHORT";
		DisplayMode=DisplayMode.toUpperCase();

		if (DisplayMode.equals("LONG")) expandAllNodes();

		if (DisplayMode.startsWith("TITEM:")) expandNode(DisplayMode.substring(6),"M");
		if (DisplayMode.startsWith("EITEM:")) expandNode(DisplayMode.substring(6),"E");
		if (DisplayMode.startsWith("ICON:")) expandAllNodesI(Integer.parseInt(DisplayMode.substring(5)));


	}


	private TreeItem readItem(String ln) {
		TreeItem item=new TreeItem();

		// Delimiters come back as tokens so that getToken can find quotes and skip spaces.
		tokens=new StringTokenizer(ln,"\" ",true);
		item.level=TreeOffset+Integer.parseInt(getToken());
		item.itemX=IconIndent+IconIndent * item.level;
		item.iconX=item.level * IconIndent;

		item.type=(getToken().equals("N")) ? TreeItem.NODE:TreeItem.LEAF;

		item.icon1=Integer.parseInt(getToken());
		item.icon2=Integer.parseInt(getToken());
		item.label=getToken();

		item.itemH=fm.getHeight()-fm.getLeading();
		item.itemW=fm.stringWidth(item.label);

		if (FrameCount>0) {
			// The first character gives the type: W marks an absolute address, and anything else
			// is resolved against the document. A one-character token leaves url1 empty.
			String dUrl1=delAliases(getToken());
			if (dUrl1.length()>1) {

				item.url1=dUrl1.substring(1);
				if (dUrl1.substring(0,1).equalsIgnoreCase("W")) item.url1Type=TreeItem.WWW;
				else item.url1Type=TreeItem.LCL;
			}
			item.target1=delAliases(getToken());
		}
		if (FrameCount>1) {
			// The second and third urls have no type prefix. showFrame always resolves them
			// against the document base.
			item.url2=delAliases(getToken());
			item.target2=delAliases(getToken());
		}

		if (FrameCount>2) {
			item.url3=delAliases(getToken());
			item.target3=delAliases(getToken());
		}

		return item;
	}

	// returns the next space-separated token; a quoted token is returned without its quotes
	public String getToken() {
		// Spaces come back as separate tokens and are skipped. Passing the delimiters on each call
		// restores them after a quoted token switched the set to the quote alone. After an opening
		// quote, the text up to the closing quote is read and that quote is consumed, so "" gives
		// an empty string.
		String s=null;
		while (tokens.hasMoreTokens()) {
			s=tokens.nextToken("\" ");
			if (!s.equals(" "))break;
		}
		if (s.equals("\"")) {s=tokens.nextToken("\"");if (s.equals("\""))s="";else tokens.nextToken();}
		return s;
	}


	/**
	 * Creates the scroll thread only once and clears any held button.
	 */
	public void start() {
		if ((thr==null)) {
			thr=new Thread(this);
			thr.start();
		}
		mUp=false;
		mDown=false;
	}

	/**
	 * Each tick moves FirstItem by one visible item in the held direction, skipping hidden items.
	 * It then repaints and sleeps. A held flag is dropped once drawScrollButtons has hidden its
	 * button.
	 */
	public void run() {
		while (true) {
			if (!scrollUpOn)mUp=false;
			if (!scrollDnOn)mDown=false;
			if (mUp) {
				--FirstItem;
				TreeItem itm;
				itm=(TreeItem)vtree.elementAt(FirstItem);
				while (!itm.visible) {
					--FirstItem;
					itm=(TreeItem)vtree.elementAt(FirstItem);
				}
			}
			if (mDown) {
				++FirstItem;
				TreeItem itm;
				itm=(TreeItem)vtree.elementAt(FirstItem);
				while (!itm.visible) {
					++FirstItem;
					itm=(TreeItem)vtree.elementAt(FirstItem);
				}
			}
			repaint();
			try {
				thr.sleep(thrPause);
			} catch (InterruptedException e) {}
		}
	}


	public synchronized void stop() {
		if (thr!=null) {
			thr.stop();
			thr=null;
		}
	}



	/**
	 * Does nothing when the url or the target is empty. Malformed addresses are ignored.
	 */
	private void showFrame(String url,String frame) {
		if (!url.equals("") && !frame.equals("")) {
			try {
				URL u1=new URL(getDocumentBase(),url);
				getAppletContext().showDocument(u1,frame);
			} catch (MalformedURLException ex) {}
		}
	}

	/**
	 * Opens the third and second frames before the first. With FrameCount 0 nothing is opened.
	 */
	private void showLeaf(TreeItem itm) {
		try {
			URL url;
			if (FrameCount>=3)showFrame(itm.url3,itm.target3);
			if (FrameCount>=2)showFrame(itm.url2,itm.target2);
			if (FrameCount<1)return;

			if (itm.url1Type==TreeItem.WWW)url=new URL(itm.url1)
				;else url=new URL(getDocumentBase(),itm.url1);

			getAppletContext().showDocument(url,itm.target1);
		} catch (MalformedURLException ex) {}
	}

	private void getAliases() {
		int i=0;
		String s;
		while ( ( (s=getParameter("ALIAS"+i))!=null) ) {
			vAliases.addElement(s);
			++i;
		}
	}

	/**
	 * Replaces every occurrence of f with e, searching from the start after each change. For
	 * example, "$H/a" with f "$H" and e "www" gives "www/a".
	 */
	private String delAlias(String s,String f,String e) {
		int p=s.indexOf(f);
		while (p != -1) {
			String s1=s.substring(0,p);
			String s2=s.substring(p+f.length());
			s=s1 + e + s2;
			p=s.indexOf(f);
		}
		return s;
	}



	// each alias parameter has the form "name,replacement"
	private String delAliases(String s) {
		StringTokenizer st;
		String h;
		// Aliases are applied in parameter order, so later aliases see the text left by earlier
		// ones.
		for (int i=0; i<vAliases.size(); ++i) {
			h=(String)vAliases.elementAt(i);
			st=new StringTokenizer(h,",");
			h=st.nextToken();
			s=delAlias(s,h,st.nextToken());
		}
		return s;
	}


	/**
	 * Collapses everything and expands the first item whose label contains text, ignoring case. It
	 * then walks backwards and expands each earlier node whose level is below the last one found.
	 * These are the match's ancestors, so the match becomes visible.
	 */
	public void expandNode(String text,String mode) {
		TreeItem itm=null;
		retractAllNodes();

		int j=-1;
		String upperText=text.toUpperCase();
		for (int i=0; i<vtree.size(); ++i) {
			itm=(TreeItem)vtree.elementAt(i);
			if (itm.label.toUpperCase().indexOf(upperText) != -1) {

				j=i;
				expandNode(itm,i,AutoRetract);
				break;
			}
		}
		if (j==-1)return;

		int Level=itm.level;
		for (int i=j-1; i>=0; --i) {
			TreeItem ancestor=(TreeItem)vtree.elementAt(i);
			if ((ancestor.level<Level) && (ancestor.type==TreeItem.NODE)) {

				Level=ancestor.level;
				expandNode(ancestor,i,false);
			}
		}
		if (mode.equalsIgnoreCase("M"))FirstItem=j;
	}





	/**
	 * Returns the baseline as VSpacing times one plus the number of visible items from FirstItem
	 * up to i. With FirstItem 0, VSpacing 18 and two visible items before i, the result is 54.
	 */
	private int getItemY(int i) {
		if (i < 0) return 0;
		int n=0;
		for (int j=FirstItem; j<i; ++j) {
			TreeItem itm=(TreeItem)vtree.elementAt(j);
			if (itm.visible) ++n;
		}
		return VSpacing+n * VSpacing;
	}


	/**
	 * Closes itm, then hides and closes every following item with a greater level. It stops at the
	 * first item at the same level or higher.
	 */
	private void retractNode(TreeItem itm,int i) {
		itm.open=false;
		int Level=itm.level;
		TreeItem itm_sub;
		boolean cont=true;
		for (int j=i+1; ((j<vtree.size() && cont)); ++j) {
			itm_sub=(TreeItem)vtree.elementAt(j);
			if (itm_sub.level>Level) {

				itm_sub.open=false;
				itm_sub.visible=false;
			} else cont=false;
		}
	}


	/**
	 * Each level-0 item is shown and has its descendants hidden, and the view returns to the top.
	 */
	public void retractAllNodes() {
		TreeItem itm;
		for (int i=0; i<vtree.size(); ++i) {
			itm=(TreeItem)vtree.elementAt(i);
			if (itm.level==0) {
				itm.visible=true;
				retractNode(itm,i);
			}
		}
		FirstItem=0;
		repaint();
	}

	/**
	 * Opens and shows itm, then shows each later item one level deeper until an item at itm's own
	 * level appears.
	 */
	private void expandNode(TreeItem itm,int i,boolean collapseOthers) {
		itm.open=true;
		itm.visible=true;
		int Level=itm.level;
		boolean cont=true;
		for (int j=i+1; (j<vtree.size()&&cont); ++j) {
			TreeItem itm_sub=(TreeItem)vtree.elementAt(j);

			if (itm_sub.level==Level )cont=false;
			else if (itm_sub.level==Level+1 )itm_sub.visible=true;
		}
		// Every other item at this level is retracted, whichever node it belongs to.
		if (collapseOthers) {
			for (int j=0; j<vtree.size(); ++j) {
				TreeItem itm_sub=(TreeItem)vtree.elementAt(j);
				if ((itm_sub.level==Level) && (i != j) ) {

					retractNode(itm_sub,j);
				}
			}
		}
	}

	public void expandAllNodes() {
		TreeItem itm;
		for (int i=0; i<vtree.size(); ++i) {
			itm=(TreeItem)vtree.elementAt(i);
			expandNode(itm,i,false);
		}
		repaint();
	}

	/**
	 * First only items whose icon1 equals icon stay visible. The backward scan records the level
	 * of each matching non-node. Each earlier node with a lower level is then opened and shown,
	 * and becomes the new bound, so the chain up to the root appears.
	 */
	public void expandAllNodesI(int icon) {
		int Level=0;
		for (int i=0; i<vtree.size(); ++i) {
			TreeItem itm=(TreeItem)vtree.elementAt(i);
			itm.visible=(itm.icon1==icon);
		}
		for (int i=vtree.size()-1; i>=0; --i) {
			TreeItem itm=(TreeItem)vtree.elementAt(i);
			if ( (itm.type != TreeItem.NODE) && (itm.icon1==icon) )Level=itm.level;
			if ( ( (itm.type==TreeItem.NODE) && (itm.level<Level)) ) {
				itm.open=true;
				itm.visible=true;
				Level=itm.level;
			}
		}
		FirstItem=getFirstVisible();
		repaint();
	}

	// the image list holds the icons stacked vertically
	private void cropIcons() {
		// For example, a strip 16 wide and 160 high with ICONCOUNT 10 gives 16x16 icons and an
		// IconIndent of 20.
		icoH=ImageList.getHeight(this)/IconCount;
		icoW=ImageList.getWidth(this);
		IconIndent=icoW+4;

		for (int i=0; i<IconCount; ++i) {
			CropImageFilter cropfilter=new CropImageFilter(0,i * icoH,icoW,icoH);
			Image img=createImage(new FilteredImageSource(ImageList.getSource(),cropfilter));
			vImageList.addElement(img);
			mt.addImage(img,0);
		}
		// Waits for the cropped images so that paint can read their heights.
		try {mt.waitForAll();} catch (Exception e) {}
	}

	/**
	 * Returns the index of the last visible direct child of a node, or -1 if there is none or itm
	 * is the last item. paintTree uses it to end a vertical line.
	 */
	private int getLastSub(TreeItem itm,int i) {

		int Level=itm.level;
		int LastSub=-1;
		if (i>=vtree.size()-1)return -1;
		++i;
		TreeItem itm_sub=(TreeItem)vtree.elementAt(i);
		while ( (itm_sub.level>Level) && (i<vtree.size())) {
			if (itm_sub.level==Level+1 )if (itm_sub.visible) LastSub=i;
			++i;
			if (i<vtree.size()) itm_sub=(TreeItem)vtree.elementAt(i);
		}
		return LastSub;
	}

	/**
	 * A press only counts on a shown scroll button, at the top-right or bottom-right corner.
	 */
	public boolean mouseDown(Event evt,int x,int y) {
		if (scrollUpOn)if (new Rectangle(size().width-icoW,0,icoW,icoH).inside(x,y)) mUp=true;
		if (scrollDnOn)if (new Rectangle(size().width-icoW,size().height-icoH,icoW,icoH).inside(x,y)) mDown=true;
		return true;
	}


	/**
	 * Releasing after a scroll press only stops scrolling. Otherwise a clicked node toggles, and a
	 * leaf or a node just opened shows its documents.
	 */
	public boolean mouseUp(Event evt,int x,int y) {

		if (mUp || mDown) {
			mDown=false;mUp=false;
			return true;
		}
		int i=getCurrentItem(x,y);
		if (i != -1) {
			TreeItem itm=(TreeItem)vtree.elementAt(i);
			if ( (itm.type==TreeItem.NODE)) {
				if (itm.open) retractNode(itm,i)
					;else expandNode(itm,i,AutoRetract);
			}
			if ( (itm.type==TreeItem.LEAF) || ( (itm.type==TreeItem.NODE) && (itm.open)) ) showLeaf(itm);
		}
		repaint();
		return true;
	}

	public boolean mouseExit(Event evt,int x,int y) {
		CurItem=-1;
		repaint();
		return true;
	}
	public boolean mouseMove(Event evt,int x,int y) {
		CurItem=getCurrentItem(x,y);
		if (CurItem != -1) {
			TreeItem itm=(TreeItem)vtree.elementAt(CurItem);
			// Nodes show their label and leaves show their first url.
			if (itm.type==TreeItem.NODE)showStatus(itm.label)
				;else showStatus(itm.url1);
		}
		repaint();
		return true;
	}



	/**
	 * The hit box starts at iconX and covers one row above the baseline. It is as wide as the
	 * label plus IconIndent.
	 */
	private int getCurrentItem(int x,int y) {
		int found=-1;
		TreeItem itm;
		int i=FirstItem;
		while ((i<vtree.size()) && (found==-1)) {
			itm=(TreeItem)vtree.elementAt(i);
			if (itm.visible) {
				if (new Rectangle(itm.iconX,getItemY(i)-VSpacing,itm.itemW+IconIndent,VSpacing).inside(x,y))found=i;
			}
			++i;
		}
		return found;
	}

	/**
	 * Returns -1 when no item is visible.
	 */
	private int getFirstVisible() {
		int found=-1;
		TreeItem itm;
		int i=0;
		while (i<vtree.size() && (found==-1)) {
			itm=(TreeItem)vtree.elementAt(i);
			if (itm.visible)found=i;
			++i;
		}
		return found;
	}




	/**
	 * Drawing into offscreen and then copying it once, with update not clearing first, avoids
	 * flicker.
	 */
	public void paint(Graphics g) {
		Graphics g2=offscreen.getGraphics();


		if (bkg==null) {
			g2.setColor(clrBkg);
			g2.fillRect(0,0,size().width,size().height);
		}else mapBackground(g2,bkg);


		paintTree(g2);

		g.drawImage(offscreen,0,0,this);
	}

	public void update(Graphics g) {paint(g);}




	private void paintTree(Graphics g) {
		int itemY, itemX;
		TreeItem itm;

		g.setFont(fnt);

		// FirstItem is -1 when, for example, ICON mode matched nothing.
		if (FirstItem==-1) {
			g.setColor(FontColor);
			g.drawString("Vide",10,10);
			return;
		}

		ItemsVisible=0;
		Image img;
		for (int i=FirstItem; i<vtree.size(); ++i) {
			if ( (i==CurItem))g.setColor(FontHilite)
				;else g.setColor(FontColor);

			itm=(TreeItem)vtree.elementAt(i);

			itemX=itm.itemX;
			itemY=getItemY(i);

			if (itm.visible) {
				if (itm.open) img=(Image)vImageList.elementAt(itm.icon1)
					;else img=(Image)vImageList.elementAt(itm.icon2);

				// The icon's bottom sits on the text baseline.
				g.drawImage(img,itemX-IconIndent,itemY-img.getHeight(this),this);
				g.setFont(fnt);
				g.drawString(itm.label,itemX,itemY);
				++ItemsVisible;

				// Draws a short horizontal connector from the parent's vertical line to the icon.
				if (TreeColor !=null) {
					if (itm.level>0) {
						g.setColor(Hexa2Color(TreeColor));
						int ox=itemX-IconIndent;
						int oy=itemY-VSpacing/2;
						g.drawLine(ox,oy,ox-IconIndent/2,oy);
					}
				}
				// Stops after the first row below the bottom edge. That row is already counted in
				// ItemsVisible.
				if (itemY>size().height) break;
			}
		}

		// Draws a vertical line from each open node down to the middle of its last visible child.
		// A node above FirstItem starts its line at the top edge.
		if (TreeColor !=null) {
			g.setColor(Hexa2Color(TreeColor));
			for (int i=0; i<vtree.size(); ++i) {
				itm=(TreeItem)vtree.elementAt(i);
				itemX=itm.itemX;
				if (i<FirstItem)itemY=0
					;else itemY=getItemY(i);

				if (itm.type==TreeItem.NODE) {
					if (itm.open) {
						int LastSub=getLastSub(itm,i);
						if (LastSub>=FirstItem) {
							int lastSubY=getItemY(LastSub)-VSpacing/2;
							int ox=itemX-IconIndent+IconIndent/2;
							g.drawLine(ox,itemY,ox,lastSubY);
						}
					}
				}
			}
		}
		drawScrollButtons(g);
	}


	// tiles the background image over the whole applet area
	private void mapBackground(Graphics g,Image img) {
		int w,columns,h,rows;
		w=img.getWidth(this);
		h=img.getHeight(this);
		columns=size().width/w;
		rows=size().height/h;

		if (columns*w<size().width)++columns;
		if (rows*h<size().height)++rows;

		for (int i=0; i<columns; ++i) {
			for (int j=0; j<rows; ++j) {
				g.drawImage(img,i*w,j*h,this);
			}
		}
	}




	/**
	 * The up button appears when visible items lie above the top row. The down button appears when
	 * more rows were drawn than fit; a height of 200 with VSpacing 18 allows 11 rows.
	 */
	private void drawScrollButtons(Graphics g) {
		scrollDnOn=false;scrollUpOn=false;
		if (FirstItem>getFirstVisible()) scrollUpOn=true;

		int maxRows=size().height/VSpacing;
		if (ItemsVisible>maxRows) scrollDnOn=true;

		if (scrollUpOn)g.drawImage( (Image) (vImageList.elementAt(scrollUp)),size().width-icoW,0,this);
		if (scrollDnOn)g.drawImage( (Image) (vImageList.elementAt(scrollDn)),size().width-icoW,size().height-icoH,this);
	}





	// parses a "#RRGGBB" colour
	private Color Hexa2Color(String s) {
		// Skips the leading character, so "#FF0000" becomes 0xFF0000, which is red.
		int hex=Integer.parseInt(s.substring(1),16);
		return new Color(hex);

	}
	public final String getAppletInfo() {

		return "KawaTree © 1998 P. Lemaire";
	}


}
