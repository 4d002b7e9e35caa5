/*
 * One type covers both sides of a document's characters. A class object gets its shape, image,
 * text, sound or button actions from defineClass. newInst makes instances that point to that class
 * and carry their own MATRIX position and CTFORM colour change. paintInst draws an instance from
 * its class's data, and pollingEvent runs a button class's actions while the instance keeps its
 * own last key state.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

// キャラクタ：クラス（LIST_CLASS）とインスタンス（LIST_INST）
// 32 矩形 · 33 楕円 · 34 画像 · 35 ボタン · 36 テキスト · 37 サウンド
class Char {
	int                     CLASSTYPE;
	//------------------------------------------------- クラス
	private int             X;
	private int             Y;
	private int             WIDTH;
	private int             HEIGHT;
	private int             RGB;
	private Image           IMAGE;
	private int             KEYMASK;
	private int             EVENTMASK;
	private int[]           ACTIONS;
	private Object[]        ACTIONPARAMS;
	private Font            FONT;
	private String          TEXT;
	MediaSound              SNDCLASS_MSOUND;
	//------------------------------------------------- インスタンス
	private Char            CLASS;
	private MATRIX          MTX;
	private CTFORM          CTF;
	private int             LAST_KEYS;

	Char(int TYPE){
		CLASSTYPE = TYPE;
	}

	// クラス定義（チャンク本体をクラスIDの後から読む）
	void defineClass() throws Exception{
		switch(CLASSTYPE){
			case 32:
			case 33:
				X      = SDPScreen.readSI16();
				Y      = SDPScreen.readSI16();
				WIDTH  = SDPScreen.readSI16();
				HEIGHT = SDPScreen.readSI16();
				RGB    = SDPScreen.readRGB();
				break;

			case 34:
				SDPScreen.loadBuffer(SDPScreen.readUI16());
				MediaImage mi = MediaManager.getImage(SDPScreen.URL_SCRATCHPAD_BUFFER);
				mi.use();
				IMAGE = mi.getImage();
				break;

			case 35:
				KEYMASK   = SDPScreen.readUI32();
				EVENTMASK = SDPScreen.readUI8();
				// readActionList leaves its result in SDPScreen.ACTIONS and ACTIONPARAMS; they are
				// copied here so this class keeps its own list.
				SDPScreen.readActionList();
				ACTIONS      = SDPScreen.ACTIONS;
				ACTIONPARAMS = SDPScreen.ACTIONPARAMS;
				break;

			case 36:
				FONT = Font.getFont(SDPScreen.readUI32());
				RGB  = SDPScreen.readRGB();
				TEXT = SDPScreen.readString();
				break;

			case 37:
				SDPScreen.loadBuffer(SDPScreen.readUI16());
				SNDCLASS_MSOUND = MediaManager.getSound(SDPScreen.URL_SCRATCHPAD_BUFFER);
				SNDCLASS_MSOUND.use();
				break;
		}
	}

	// インスタンス生成
	Char newInst(MATRIX M, CTFORM C){
		Char inst  = new Char(CLASSTYPE);
		inst.CLASS = this;
		inst.MTX   = M;
		inst.CTF   = C;
		return inst;
	}

	// インスタンス破棄
	void deleteInst(){
		CLASS = null;
		MTX   = null;
		CTF   = null;
	}

	// インスタンス描画
	void paintInst(Graphics G){
		Char c = CLASS;
		switch(CLASSTYPE){
			case 32:
				// CTFORM adds its R, G and B to the class colour and clamps each to 0..255, so
				// ff0000 with +100, +128 and -50 becomes ff8000.
				G.setColor(CTF.getColor(c.RGB));
				G.fillRect(MTX.X + c.X, MTX.Y + c.Y, c.WIDTH, c.HEIGHT);
				break;
			case 33:
				G.setColor(CTF.getColor(c.RGB));
				G.fillArc(MTX.X + c.X, MTX.Y + c.Y, c.WIDTH, c.HEIGHT, 0, 360);
				break;
			case 34:
				// Images and text take only the instance position, without the class offset.
				G.drawImage(c.IMAGE, MTX.X, MTX.Y);
				break;
			case 36:
				G.setFont(c.FONT);
				G.setColor(CTF.getColor(c.RGB));
				G.drawString(c.TEXT, MTX.X, MTX.Y);
				break;
		}
	}

	// ボタン：押し下げたキー（前回ポーリングで押されていない）かイベントでアクション実行
	boolean pollingEvent(){
		int keys   = SDPScreen.CURRENT_KEYPAD_STATE & CLASS.KEYMASK;
		// Fires on a key going down, not on one held. With mask 0x20, keys 0x20 after 0 gives 0x20
		// & ~0 ≠ 0, but the next poll with 0x20 still held gives 0. A matching event bit fires at
		// every poll while it is set.
		boolean ON = (keys & ~LAST_KEYS) != 0 || (SDPScreen.CURRENT_EVENT_STATE & CLASS.EVENTMASK) != 0;
		LAST_KEYS  = keys;
		if(ON){
			SDPScreen.ACTIONS      = CLASS.ACTIONS;
			SDPScreen.ACTIONPARAMS = CLASS.ACTIONPARAMS;
			SDPScreen.runActionList();
		}
		return ON;
	}
}
