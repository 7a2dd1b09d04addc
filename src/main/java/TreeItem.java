/**
 * Holds one tree row: its level, node or leaf type, label, up to three url/target pairs, open and
 * closed icons, visibility and drawing positions.
 */
class TreeItem {
	static int NODE=0;
	static int LEAF=1;
	int level;
	int type;
	String label;

	static int WWW=0;
	static int LCL=1;

	String url1;
	String target1;
	String url2;
	String target2;
	String url3;
	String target3;
	int url1Type;
	boolean visible;
	boolean open;

	int icon1;
	int icon2;

	int itemX;
	int itemW;
	int itemH;
	int iconX;

    TreeItem(){
		level=0;
		type=LEAF;
		label="?";
		url1=target1=url2=target2=url3=target3="";
		visible=true;
		open=true;
		itemX=iconX=0;
    }
}
