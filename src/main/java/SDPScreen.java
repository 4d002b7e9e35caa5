/*
 * Plays a compact binary document on a handset canvas: `play` obtains the document bytes into
 * `BUFFER`, then reads them through a cursor, `POS_READING`. The bytes come from scratchpad
 * storage or are downloaded in numbered parts from a resource or HTTP URL, and a fresh download is
 * saved back to the scratchpad. Playback parses a 32-byte header, then loops over size-prefixed
 * chunks that define classes, create or delete instances, run action lists and show frames. All
 * state is static and shared by these methods, and `initApp` must run before `play`. Frame jumps
 * rewind to the first chunk and fast-forward by counting frame chunks, and an action can queue
 * another document that replaces the current one.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.util.Phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

// プレイヤー画面（キャンバス）
class SDPScreen extends Canvas {
	//------------------------------------------------- メモリ退避不可領域
	private static String                  APPNAME;
	private static int                     DDCOLOR_WHITE;
	private static int                     DDCOLOR_BLACK;
	private static int                     CANVAS_WIDTH;
	private static int                     CANVAS_HEIGHT;
	protected static int                   DRAW_WIDTH;
	protected static int                   DRAW_HEIGHT;
	/**
	 * The single canvas built by `initApp`; `redraw` also synchronizes on it so that `paint` and
	 * the player loop never draw at the same time.
	 */
	protected static SDPScreen             CANVAS;
	protected static Graphics              GRAPHICS;
	protected static MediaSound            ACTIVE_SND;
	private static AudioPresenter          AUDIO_PRESENTER;
	//------------------------------------------------- メモリ退避不可領域
	private static A          app;
	//------------------------------------------------- 静的領域
	private static Random                  RANDOMIZER                    = new Random();
	private static Image                   WAIT_CURSOR;
	private static int                     MAX_CHAR;
	private static int                     MAX_INST;
	private static boolean                 LOOP_PLAY;
	private static int                     DEFAULT_FRAME_BG;
	private static int                     DEFAULT_FRAME_BD;
	private static int                     MPF;
	private static Image                   IMG_PROGRESS_BKG;
	private static Image                   IMG_PROGRESS_BAR;
	/**
	 * At most one open HTTP connection; `openInputStream` closes any earlier one before opening a
	 * new one.
	 */
	private static HttpConnection          HTTP_CONNECTION               = null;
	private static long                    SDC_LASTMODIFIED;
	/**
	 * Stored as the first scratchpad byte. 2 means a completed launch document and is the only
	 * value `loadDocumentFromSP` accepts; 1 marks a document loaded by action 8; 0 or 1 forces a
	 * new download.
	 */
	private static int                     SDC_STATE;
	//------------------------------------------------- 状態変数
	protected static int                   CURRENT_KEYPAD_STATE;
	protected static int                   CURRENT_EVENT_STATE;
	/**
	 * -1 means the mail attribute has not been sampled yet, so the first `updateEventState` call
	 * only records it.
	 */
	protected static int                   STATE_MAIL                    = -1;
	/**
	 * Event bits gathered between frames; `updateEventState` copies them into
	 * `CURRENT_EVENT_STATE` and clears the queue.
	 */
	protected static int                   EVENT_QUEUE                   = 0;
	//------------------------------------------------- 名前空間（リスト）
	public static Char[]                   LIST_CLASS;
	/**
	 * Live instances indexed by slot id; `redraw` paints them in slot order, so higher slots
	 * appear on top.
	 */
	private static Char[]                  LIST_INST;
	//------------------------------------------------- 名前空間（リスト）
	private static int                     FRAME_BG;
	private static long                    FRAME_START;
	private static int                     FRAME_TO_JUMP;
	private static int                     FRAME_CURRENT;
	/**
	 * While true, chunks are skipped rather than run until `FRAME_CURRENT` reaches
	 * `FRAME_TO_JUMP`.
	 */
	private static boolean                 JUMPING;
	private static boolean                 PLAYING;
	private static String                  SDC_DOWNLOAD_TYPE;

	/**
	 * Set by action 8; ends the chunk loop so that `play` loads `LAUNCH_SDC_URL` as the next
	 * document.
	 */
	private static boolean                 LAUNCH_SDC_QUEUE;
	private static String                  LAUNCH_SDC_URL;
	/**
	 * 0 is normal; 1 after deactivation, which is also the starting value for launch type 3; 2
	 * after sleep. When it is non-zero, `showDialog` returns its default instead of showing
	 * anything.
	 */
	protected static int                   MA_STATE;
	private static boolean                 AS_CONCIERGE;
	/**
	 * Parallel arrays: `ACTIONPARAMS[i]` holds the decoded parameter for `ACTIONS[i]`.
	 */
	protected static int[]                 ACTIONS;
	protected static Object[]              ACTIONPARAMS;
	private static int                     LAUNCHTYPE;
	private static int                     CHUNKTYPE;
	private static int                     CHUNKSIZE;
	private static int                     CHUNKBEGIN_POS;
	/**
	 * Buffer position just past the current chunk's body; `chunkNewInst` compares against it to
	 * tell whether the chunk carries extra bytes.
	 */
	private static int                     CHUNK_END_POS;
	// クラスID
	public static int                      CLASS_ID;
	// インスタンスID
	public static int                      INST_ID;
	private static int                     BUFFER_SIZE;
	private static byte[]                  BUFFER;
	/**
	 * Count of bytes filled in `BUFFER`; during a download it drives the progress bar.
	 */
	private static int                     POS_WRITTEN;
	public static int                      POS_READING;
	/**
	 * Current byte of the bit reader and how many of its bits, from the most significant end, are
	 * already used.
	 */
	private static int                     READING_BYTE;
	private static int                     ALREADY_READ_BITS;
	/**
	 * Scratchpad URL that points at the same data as the current buffer position.
	 */
	protected static String                URL_SCRATCHPAD_BUFFER;
	
	/**
	 * A pending timed jump set by action 21; `chunkShowFrame` fires it once `DELAY_JUMP_MARK` has
	 * passed.
	 */
	private static boolean                 DELAY_JUMP_QUEUE;
	private static long                    DELAY_JUMP_MARK;
	private static int                     DELAY_JUMP_GOTO_FRAME;

	// 初期化
	protected static void initApp(A application) throws Exception{
		app         = application;
		LAUNCHTYPE  = app.getLaunchType();
		// Launch type 3 turns on the conditional actions 15 to 20 and starts `MA_STATE` at 1.
		AS_CONCIERGE = LAUNCHTYPE == 3;
		MA_STATE     = AS_CONCIERGE? 1: 0;
		CANVAS       = new SDPScreen();
		GRAPHICS     = CANVAS.getGraphics();
		CANVAS_WIDTH = CANVAS.getWidth();
		CANVAS_HEIGHT= CANVAS.getHeight();
		AUDIO_PRESENTER = AudioPresenter.getAudioPresenter();
		PhoneSystem.setAttribute(0, 1);
		DDCOLOR_WHITE = Graphics.getColorOfName(7);
		DDCOLOR_BLACK = Graphics.getColorOfName(0);
		
		// 定数呼び込み
		MediaImage mi = MediaManager.getImage("resource:///w");
		// `use()` must come before `getImage()`. These images are never released because the whole
		// session uses them.
		mi.use();
		WAIT_CURSOR = mi.getImage();

		mi = MediaManager.getImage("resource:///p0");
		mi.use();
		IMG_PROGRESS_BKG = mi.getImage();
		mi = MediaManager.getImage("resource:///p1");
		mi.use();
		IMG_PROGRESS_BAR = mi.getImage();

		Display.setCurrent(CANVAS);
	}

	// プレイヤー
	protected static void play(String URL, String NAME) throws Exception{
		APPNAME = NAME;
		initPlayer();
		displayLogo("resource:///s");
		LAUNCH_SDC_URL = URL;
		
		// メイン処理
		do{
			// Runs again for each document queued by action 8; `playDocument` clears the flag on
			// entry, so the loop ends after a document that queues nothing.
			initDocument(LAUNCH_SDC_URL);
			playDocument();
		}while(LAUNCH_SDC_QUEUE);
	}
	
	// 画面初期化
	private static void initPlayer(){
		CANVAS.setSoftLabel(0, null);
		CANVAS.setSoftLabel(1, null);
		// Also resets `FRAME_BG` to white until the document header supplies its own background.
		CANVAS.setBackground (FRAME_BG = DDCOLOR_WHITE);
		DELAY_JUMP_QUEUE = false;
	}
	
	// ロゴ表示
	private static void displayLogo(String URL){
		GRAPHICS.setColor(DDCOLOR_WHITE);
		GRAPHICS.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	
		// アプリ名
		String name = APPNAME;
		if(name != null){
			Font font = Font.getFont(1896874496);
			GRAPHICS.setFont(font);
			int width = font.stringWidth(name);
			int x = (CANVAS_WIDTH - width) / 2;
			int y = 38;

			// Drawing the name in black, offset one pixel in each of four directions and then in
			// white on top, gives white text with a one-pixel black outline.
			GRAPHICS.setColor(DDCOLOR_BLACK);
			GRAPHICS.drawString (name, x+1, y  );
			GRAPHICS.drawString (name, x-1, y  );
			GRAPHICS.drawString (name, x,   y+1);
			GRAPHICS.drawString (name, x,   y-1);
			
			GRAPHICS.setColor(DDCOLOR_WHITE);
			GRAPHICS.drawString (name, x,   y  );
		}
		
		// ロゴ画像
		try{
			MediaImage mi = MediaManager.getImage(URL);
			mi.use();
			Image img = mi.getImage();
			int x = (CANVAS_WIDTH - img.getWidth()) / 2;
			GRAPHICS.drawImage(img, x, 40);
			mi.unuse();
			mi.dispose();
		}catch(Exception e){
			;
		}
	}

	// DL過程表示
	protected static void displayProgress(String T){
		// `lock` and `unlock(true)` batch the drawing into a single screen update.
		GRAPHICS.lock();
		
		// バー/バック画像
		int width = IMG_PROGRESS_BKG.getWidth();
		int x = (CANVAS_WIDTH - width) / 2;
		int y = CANVAS_HEIGHT - 25;
		
		GRAPHICS.drawImage (IMG_PROGRESS_BKG, x, y);
		// Bar width is proportional to the bytes received. For example, a 102-pixel background at
		// half the buffer gives (100)*½ = 50 pixels, copied from the bar image starting at its
		// pixel (1,1).
		width = (width-2) * POS_WRITTEN / BUFFER_SIZE;
		GRAPHICS.drawImage (IMG_PROGRESS_BAR, x, y, 1, 1, width, IMG_PROGRESS_BAR.getHeight());
		
		// 文字列
		Font font = Font.getFont(1896874240);
		x = (CANVAS_WIDTH  - font.stringWidth(T)) / 2;
		GRAPHICS.setFont(font);
		GRAPHICS.setColor(DDCOLOR_BLACK);
		GRAPHICS.drawString(T, x+1, y-3);		

		GRAPHICS.unlock(true);
	}
	protected static void displayProgress(){
		// `SDC_DOWNLOAD_TYPE` is the label chosen in `loadDocumentFromSP` from the stored state.
		displayProgress(SDC_DOWNLOAD_TYPE);
	}


//── ファイル操作等 ──────────────────────────────────────────────────────────
	
	// HTTP接続を閉じる
	private static void cleanupHttpConnection() throws Exception{
		if(HTTP_CONNECTION != null){
			HTTP_CONNECTION.close();
			HTTP_CONNECTION = null;
		}
	}

	// 入力ストリームを開く
	private static InputStream openInputStream(String URL) throws Exception{

		// URLs starting with "r", the resource scheme, are read directly; every other URL goes
		// through an HTTP GET.
		if( URL.startsWith("r")){
			// ローカルリソースの場合
			return Connector.openInputStream(URL);
		}else{
			// インターネットの場合
			cleanupHttpConnection();
			HTTP_CONNECTION = (HttpConnection)Connector.open(URL, Connector.READ, true);
			HTTP_CONNECTION.setRequestMethod(HttpConnection.GET);
			HTTP_CONNECTION.connect();
			return HTTP_CONNECTION.openInputStream();
		}
		
	}

	// read 32-bit unsigned value
	private static int readUI32(InputStream in) throws IOException{
		// Big-endian: the first byte read becomes the top 8 bits.
		return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
	}

	// ドキュメントをDLする（分割ファイルは URL.1, URL.2 ... と続く）
	private static void downloadDocument(String URL, boolean FINAL) throws Exception{
		// Every part begins with a 16-byte header: 4 ignored bytes, part count, this part's
		// 0-based index, total size, this part's 16-bit length and 4 more ignored bytes. The first
		// part's total size allocates `BUFFER`, and later parts append at `POS_WRITTEN`.
		String   nextURL = URL;
		DataInputStream in;
		POS_WRITTEN  = 0;
		int        pos0;
		while(true){
			// Remembers where this part started so that a failed attempt can discard its partial
			// bytes and retry.
			pos0 = POS_WRITTEN;		
			in = null;
			try{
				in = new DataInputStream(openInputStream(nextURL));
				readUI32(in);         // 読み捨て
				int maxsplit = in.read();
				int nowsplit = in.read();
				int filesize = readUI32(in);
				int nowsize  = (in.read() << 8) + in.read();
				readUI32(in);         // 読み捨て
				if(POS_WRITTEN == 0){
					BUFFER_SIZE = filesize;
					BUFFER      = new byte[filesize];
				}
				for(int size; 0 < nowsize;){
					displayProgress();
					// Copies at most 1024 bytes between progress updates; a 2500-byte part is read
					// as 1024, 1024 and 452.
					size = (1024 < nowsize)? 1024: nowsize;
					in.readFully(BUFFER, POS_WRITTEN, size);
					nowsize     -= size;
					POS_WRITTEN += size;
				}
				in.close();
				// Part indices start at 0, so part k+1 is fetched from URL + "." + (k+1): part 0
				// is URL, part 1 is URL.1 and so on, until the count in the header is reached.
				if(++nowsplit == maxsplit){
					SDC_STATE        = FINAL? 2: 1;
					SDC_LASTMODIFIED = System.currentTimeMillis();
					cleanupHttpConnection();
					break;
				}else{
					nextURL = URL+"."+nowsplit;
					continue;
				}
			}catch(Exception e){
				if(in != null){
					in.close();
				}
				// When the user picks 4, or when no dialog is shown because of `MA_STATE`, the
				// same URL is retried; any other answer ends the application.
				if(showDialog(3, "電波断再接続？", 4) != 4){
					term(null);
				}
				POS_WRITTEN = pos0;
			}
		}
	}

	// ドキュメントをセーブ
	private static void saveDocumentToSP(boolean PARTIAL) throws Exception{
		// Layout: state byte, 8-byte timestamp, 4-byte size and 3 zero bytes, which is 16 bytes
		// before the data. `loadBuffer` adds this same 16 to its offset.
		OutputStream out = Connector.openOutputStream("scratchpad:///0;pos=0");
		DataOutputStream dout = new DataOutputStream(out);
		
		dout.writeByte(SDC_STATE);
		// A partial save rewrites only the state byte and leaves the stored data in place.
		if(PARTIAL == false){
			dout.writeLong(SDC_LASTMODIFIED);
			dout.writeInt(BUFFER_SIZE);
			for(int i = 3; 0 < i--;){
				dout.writeByte(0x00);
			}
			dout.write(BUFFER, 0, BUFFER_SIZE);
		}
		dout.close();
		out.close();
	}

	// ドキュメントをロード
	private static boolean loadDocumentFromSP() throws Exception{
		InputStream in = Connector.openInputStream("scratchpad:///0;pos=0");
		DataInputStream din = new DataInputStream(in);

		SDC_STATE = din.readByte();
		SDC_DOWNLOAD_TYPE = (SDC_STATE == 0)? "インストール中": "再セットアップ中";
		// A state of 0 or 1 means there is no usable stored document, so the caller downloads it.
		if(SDC_STATE == 0 || SDC_STATE == 1){
			din.close();
			in.close();
			return false;
		}
		
		// 永続領域に保存データがある場合
		// ローディング処理
		SDC_LASTMODIFIED = din.readLong();
		
		BUFFER_SIZE = din.readInt();
		POS_WRITTEN = BUFFER_SIZE;
		
		BUFFER      = new byte[BUFFER_SIZE];
		din.skipBytes(3);
		din.readFully(BUFFER, 0, BUFFER_SIZE);

		din.close();
		in.close();
		return SDC_STATE == 2;
	}

	// ドキュメントを準備
	private static void initDocument(String URL) throws Exception{
		POS_READING = 0;
		POS_WRITTEN = 0;
		
		// 相対URLを補完
		if( URL.startsWith("http://") || URL.startsWith("resource://") ){
			;
		}else{
			URL = app.getSourceURL() + URL;
		}
		// A queued document is always downloaded. The launch document is downloaded only when the
		// scratchpad lacks a state-2 copy, and it is then saved as state 2.
		if(LAUNCH_SDC_QUEUE || loadDocumentFromSP() == false){
			downloadDocument(URL, LAUNCH_SDC_QUEUE == false);
			saveDocumentToSP(false);
		}
	}
	
	
//── ドキュメント再生 ──────────────────────────────────────────────────────────

	// ヘッダーパース
	private static void parseDocumentHeader() throws Exception{
		
		// magic = 3
		if(readUI8() != 3){
			// The first header byte must be 3; any other value aborts with an exception.
			throw new Exception("不正アプリ");
		}
		
		// 寸法
		DRAW_WIDTH  = readUI8();
		DRAW_HEIGHT = readUI8();

		// MPF
		MPF = 1000 / readUI8();
		
		// 背景色
		DEFAULT_FRAME_BG = readColorOfRGB();

		// 枠色
		DEFAULT_FRAME_BD = readColorOfRGB();

		// テーブル
		MAX_CHAR  = readUI16();
		MAX_INST  = readUI16();

		// リピート
		LOOP_PLAY = readUI8()==1;

		// リザーブ
		skip(17);

		// Charテーブル
		LIST_CLASS = new Char[MAX_CHAR];

		// Instリスト
		LIST_INST  = new Char[MAX_INST];
	}
	
	// ドキュメント再生
	private static void playDocument() throws Exception{
		// ヘッダーパース
		parseDocumentHeader();
		
		// テーマ初期化
		FRAME_BG      = DEFAULT_FRAME_BG;
		// Position of the first chunk, used as the rewind target for backward jumps.
		CHUNKBEGIN_POS  = POS_READING;
		FRAME_START   = System.currentTimeMillis();
		JUMPING       = false;
		PLAYING       = true;
		FRAME_CURRENT = 0;
		LAUNCH_SDC_QUEUE  = false;
		
		// メインループ
		while(true){
			if(LAUNCH_SDC_QUEUE){
				break;
			}else{
				// フレームタイミング
				if(JUMPING && FRAME_TO_JUMP < FRAME_CURRENT){
					// 書き戻す
					FRAME_BG      = DEFAULT_FRAME_BG;
					FRAME_CURRENT = 0;
					setPos(CHUNKBEGIN_POS);
				}
	
				// チャンクヘッダー
				loadChunkHeader();
				if(JUMPING){
					if(CHUNKTYPE == 0){
						FRAME_CURRENT++;
					}
					// While jumping, every chunk body is skipped, whatever its type; only frame
					// chunks (type 0) advance the count.
					skip(CHUNKSIZE);
					if(FRAME_CURRENT == FRAME_TO_JUMP){
						JUMPING = false;

						// inst破棄行程
						for(int i=0; i<MAX_INST; i++){
							deleteInst(i);
						}
					}
				}else{
					// チャンク分解
					switch(CHUNKTYPE){
						// Type 63 marks the end of the document: it either loops back to frame 0
						// or ends the application.
						case 63:
							// ループ
							if(LOOP_PLAY){
								// 先頭チャンクへシーク＆再生
								FRAME_TO_JUMP = 0;
								JUMPING = true;
							}else{
								term("アプリの実行完了");
							}
							break;
						case 0:
							chunkShowFrame();
							break;

						case 4:
							chunkDoAction();
							break;
							
						case 32:

						case 33:

						case 34:

						case 35:

						case 36:

						case 37:
							// クラス定義
							defineClass(CHUNKTYPE, CHUNKSIZE);
							break;
	
						case 3:
							// Instance破棄
							deleteInst(readUI16());
							break;
							
						case 1:
							// Instance生成
							chunkNewInst();
							break;
							
						default:
							skip(CHUNKSIZE);
							break;
					}
				}
			}
			// Runs after every chunk so that objects from deleted instances are reclaimed.
			System.gc();
		}

		// クラス破棄
		for(int i=0; i<MAX_INST; i++){
			deleteInst(i);
		}
		for(int i=0; i<MAX_CHAR; i++){
			LIST_CLASS[i] = null;
		}
		System.gc();
	}

	// read RGB
	private static int readColorOfRGB(){
		return Graphics.getColorOfRGB(readUI8(), readUI8(), readUI8());
	}
	
	// read チャンクタイプと長さ
	private static void loadChunkHeader(){
		int buff = readUI8();
		// The top two bits choose how the size is encoded: 0 means no body, 1 a one-byte size, 2 a
		// two-byte size. For example, 0x41 is type 1 with the size in the next byte.
		int size = buff >> 6;
		CHUNKTYPE = buff & 0x3f;
		if(size == 0){
			CHUNKSIZE = 0;
		}else if(size == 1){
			CHUNKSIZE = readUI8();
		}else if(size == 2){
			CHUNKSIZE = readUI16();
		}
		CHUNK_END_POS = POS_READING + CHUNKSIZE;
	}
	
	// イベント更新
	private static synchronized void updateEventState(){
		// Synchronized so that the copy and reset of `EVENT_QUEUE` happen together with respect to
		// other synchronized static methods.
		CURRENT_EVENT_STATE = EVENT_QUEUE;

		// メール通知イベント発火
		int current = PhoneSystem.getAttribute(3);
		if(STATE_MAIL == -1){
			;
		}else{
			// An event fires only when the mail attribute changes since the last sample; the new
			// value selects bit 0x10, 0x08 or 0x04.
			if(current != STATE_MAIL){
				switch(current){
					case 0:
						CURRENT_EVENT_STATE |= 0x10;
						break;
					case 1:
						CURRENT_EVENT_STATE |= 0x08;
						break;
					case 2:
						CURRENT_EVENT_STATE |= 0x04;
						break;
					default:
				}
			}
		}
		STATE_MAIL  = current;
		EVENT_QUEUE = 0;
	}
	
	// データチャンク：ShowFrame
	private static void chunkShowFrame(){
		Char inst;
		
		// wait
		redraw();
		// Busy-waits until `MPF` milliseconds have passed since the previous frame started.
		waitFrame(FRAME_START, MPF);

		// Loops while playback is paused, so event polling continues; it also exits early for a
		// queued document or a due delayed jump.
		do{
			// イベント処理＆再描画
			CURRENT_KEYPAD_STATE  = CANVAS.getKeypadState();
			updateEventState();
			
			// イベント対象インスタンスのポーリング
			for(int i=0; i<MAX_INST; i++){
				inst = LIST_INST[i];
				if( inst          == null                      ) continue;
				// Only instances of class type 35 are polled. The first one that reports a change
				// triggers a redraw and ends the scan for this pass.
				if( inst.CLASSTYPE != 35                       ) continue;
				if( inst.pollingEvent()                        ){
					redraw();
					break;
				}
			}
			
			// スタートSDCがあれば終了
			if(LAUNCH_SDC_QUEUE){
				// Returns without advancing the frame count, because the main loop is about to
				// stop.
				return;
			}
			
			// ディレイジャンプ
			if(DELAY_JUMP_QUEUE && DELAY_JUMP_MARK <= System.currentTimeMillis()){
				FRAME_TO_JUMP = DELAY_JUMP_GOTO_FRAME;
				JUMPING       = true;
				DELAY_JUMP_QUEUE  = false;
				break;
			}
		}while(PLAYING == false);
		FRAME_CURRENT++;
		FRAME_START = System.currentTimeMillis();
	}

	// データチャンク：クラス定義
	private static void defineClass(int TYPE, int LEN) throws Exception{
		int classid = readUI16();
		if(LIST_CLASS[classid] == null){
			// 新規定義
			LIST_CLASS[classid] = new Char(TYPE);
			LIST_CLASS[classid].defineClass();
		}else{
			// 定義済の場合修正：サポートしない
			skip(LEN-2);
		}
	}
	
	// Char：インスタンス破棄
	private static void deleteInst(int NINST){
		if(LIST_INST[NINST] == null) return;
		LIST_INST[NINST].deleteInst();
		LIST_INST[NINST] = null;
	}
	
	// データチャンク：インスタンス生成
	private static void chunkNewInst() throws Exception{
		// Sets `CLASS_ID` and `INST_ID`. The new instance's form is told whether the chunk still
		// has bytes beyond this header.
		readDBUI16();
		Char last = LIST_INST[INST_ID];
		LIST_INST[INST_ID] = LIST_CLASS[CLASS_ID].newInst (new MATRIX(), new CTFORM(POS_READING<CHUNK_END_POS));
		// The previous occupant of the slot is deleted only after the new instance replaces it.
		if(last != null) last.deleteInst();
	}
	
	// 再描画
	private static void redraw(){
		synchronized(CANVAS){
			GRAPHICS.lock();
			GRAPHICS.setColor(FRAME_BG);
			// Only the document area is filled with the frame background; areas outside it get the
			// border color below.
			GRAPHICS.fillRect(0, 0, DRAW_WIDTH, DRAW_HEIGHT);

			Char inst;
			for(int id=0; id<MAX_INST; id++){
				if( (inst = LIST_INST[id]) != null) inst.paintInst(GRAPHICS);
			}

			if(JUMPING){
				GRAPHICS.drawImage(WAIT_CURSOR, 0, 0);
			}
			
			CANVAS.setBackground(DEFAULT_FRAME_BD);
			int H;
			// The right strip spans the full canvas height, so the bottom strip needs only
			// `DRAW_WIDTH`. For example, a 240-wide canvas with a 120-wide document clears a
			// 120-pixel strip.
			H = CANVAS_WIDTH - DRAW_WIDTH;
			if(0 < H) GRAPHICS.clearRect(DRAW_WIDTH,  0,            H, CANVAS_HEIGHT);
			H = CANVAS_HEIGHT - DRAW_HEIGHT;
			if(0 < H) GRAPHICS.clearRect(0,           DRAW_HEIGHT, DRAW_WIDTH, H);

			GRAPHICS.unlock(true);
		}
	}
	
	// データチャンク：アクション実行（リード処理）
	private static void chunkDoAction(){
		readActionList();
		runActionList();
	}
	
	// アクション実行（リード処理）
	protected static void readActionList(){
		// A count byte, then each action code followed by a code-specific parameter: a 16-bit
		// integer, a color, a string, a pair or a list of pairs.
		int num = readUI8();
		ACTIONS      = new int   [num];
		ACTIONPARAMS = new Object[num];
		for(int i=0; i<num; i++){
			int ACT = ACTIONS[i] = readUI8();
			Object param = null;
			switch(ACT){
				case 1:
				case 5:
				case 11:
				case 12:
					param = new Integer(readUI16());
					break;

				case 10:
					param = new Integer(readColorOfRGB());
					break;

				case 9:
					int LEFT_RIGHT = readUI8();
					param = readString();
					// The softkey index is folded into the code itself, as 0x90000 for the left
					// key and 0x90001 for the right key.
					ACTIONS[i] = LEFT_RIGHT==0? 0x90000: 0x90001;
					break;
					
				case 3:
				case 4:
				case 6:
				case 7:
					break;

				case 8:
				case 13:
				case 14:
					param = readString();
					break;

				case 21:
					param = new DoubleIntParam(readUI32(), readUI16());
					break;

				case 22:
					DoubleIntParam[] JMPS = new DoubleIntParam[readUI8()];
					for(int j=0; j<JMPS.length; j++){
						JMPS[j] = new DoubleIntParam(readUI8(), readUI16());
					}
					param   = JMPS;
					break;

				case 17:
					param = new Integer(readUI32());
					break;

				case 23:
					param = new DoubleIntParam(readUI8(), readUI16());
					break;
			}
			ACTIONPARAMS[i] = param;
		}
	}
	
	protected static void runActionList(){
		int       ACT;
		Object    PMS;
		int         N;
		for(int i=0, len=ACTIONS.length; i<len; i++){
			ACT  = ACTIONS[i];
			PMS  = ACTIONPARAMS[i];
			// Actions whose parameter is not an `Integer` see N as 0.
			N    = (PMS instanceof Integer) ? ((Integer)PMS).intValue(): 0;
			switch(ACT){
			
				// ShowFrame-cue 関連
				case 1:
					FRAME_TO_JUMP  = N;
					JUMPING        = true;
					break;
				case 3:
					PLAYING      = true;
					break;
				case 4:
					PLAYING      = false;
					break;

				// 音
				case 5:
					stopSnd();
					// Class id 0 means stop without playing anything; otherwise the sound comes
					// from that class definition.
					if(N != 0x0000){
						ACTIVE_SND = LIST_CLASS[N].SNDCLASS_MSOUND;
						AUDIO_PRESENTER.setSound(ACTIVE_SND);
						AUDIO_PRESENTER.play();
					}
					break;
				case 6:
					stopSnd();
					break;

				// 終了
				case 7:
					term( null );
					break;
					
				// 開始SDTプッシュ
				case 8:
					LAUNCH_SDC_QUEUE = true;
					LAUNCH_SDC_URL = (String)PMS;
					break;
			
				// メッセージ
				case 0x90000:
					CANVAS.setSoftLabel(0, (String)PMS);
					break;
				case 0x90001:
					CANVAS.setSoftLabel(1, (String)PMS);
					break;

				// 背景色
				case 10:
					FRAME_BG = N;
					break;
				
				// 端末属性0の切替
				case 11:
					PhoneSystem.setAttribute(0, N==0? 0: 1);
					break;
				// 端末属性1の切替
				case 12:
					PhoneSystem.setAttribute(1, N==0? 0: 1);
					break;
					
				// 電話
				case 14:
					Phone.call((String)PMS);
					break;
				
				// ---------- 以下、汎用アプリ限定
				
				// アプリ実行権限放棄
				case 15:
					// Actions 15 to 20 take effect only when launched with type 3.
					if(AS_CONCIERGE){
						waitKeypadClear();
						app.deactivate();
						MA_STATE = 1;
					}
					break;
				// スリープ
				case 16:
					if(AS_CONCIERGE && MA_STATE == 1){
						app.sleep();
						MA_STATE = 2;
					}
					break;
				// タイマースリープのセット
				case 17:
					if(AS_CONCIERGE){
						app.setWakeupTimer (N);
					}
					break;
				// タイマー解除
				case 18:
					if(AS_CONCIERGE){
						app.resetWakeupTimer();
					}
					break;
				// ClockTick
				case 19:
				case 20:
					if(AS_CONCIERGE){
						app.setClockTick (ACT==19);
					}
					break;
				case 21:
					DoubleIntParam djmp = (DoubleIntParam)PMS;
					long  T  = djmp.N1;
					// N1 is a delay in milliseconds; 0 cancels any pending delayed jump.
					if(T == 0){
						DELAY_JUMP_QUEUE = false;
					}else{
						DELAY_JUMP_QUEUE = true;
						DELAY_JUMP_MARK = T+System.currentTimeMillis();
						DELAY_JUMP_GOTO_FRAME = djmp.N2;
					}
					break;
				case 22:
					DoubleIntParam[] jmp = (DoubleIntParam[])PMS;
					// Takes a value from 0 to 255 and picks the first entry whose threshold N1 is
					// at least that value. With thresholds 127 and 255, each target gets about
					// half of the draws.
					int ran = RANDOMIZER.nextInt();
					if(ran < 0) ran *= -1;
					ran = ran % 0x100;
					for(int j=0, jl=jmp.length; j<jl; j++){
						if(ran <= jmp[j].N1){
							FRAME_TO_JUMP = jmp[j].N2;
							JUMPING = true;
							break;
						}
					}
					break;

				case 23:
					DoubleIntParam dip = (DoubleIntParam)PMS;
					// Jumps only when the application's launch type equals N1.
					if(LAUNCHTYPE==dip.N1){
						FRAME_TO_JUMP = dip.N2;
						JUMPING       = true;
					}
					break;

				default:
				break;
			}
		}
	}

	// 音停止
	protected static void stopSnd(){
		if(ACTIVE_SND != null)AUDIO_PRESENTER.stop();
		ACTIVE_SND = null;
	}
	
	public void paint(Graphics G){
		redraw();
	}
	

//── サブルーチン ──────────────────────────────────────────────────────────

	// ウェイト（ビジーループ）
	private static void waitFrame(long START, long LENGTH){
		long end = START + LENGTH;
		// Spins without sleeping until the deadline.
		while(System.currentTimeMillis()<end){
			;
		}
	}

	// ダイアログ
	protected static int  showDialog(int TYPE, String MSG, int ALT){
		// When deactivated or asleep, no dialog is shown and the caller's default answer is
		// returned.
		if(AS_CONCIERGE && MA_STATE != 0){
			return ALT;
		}else{
			Dialog dialog = new Dialog(TYPE, "SpicyDog");
			dialog.setText(MSG);
			return dialog.show();
		}
	}
	
	// エラー時のミドレット破棄
	protected static void termErr(Exception e){
		// The exception is not shown; the user sees only a fixed message before termination.
		term("終了");
	}
	
	// pressed-state 解除待機
	protected static void waitKeypadClear(){
		// Spins until every key is released, so a held key does not carry over after deactivation.
		while(CANVAS.getKeypadState() != 0){
			;
		}
	}
	
	// 強制終了
	protected static void term(String MSG){
		if(MSG != null) showDialog(0, MSG, 1);
		IApplication.getCurrentApp().terminate();
	}

//── ファイル操作 ──────────────────────────────────────────────────────
	
	// ロケーション
	protected static void setPos(int pos){
		// No bounds check is done: a position outside `BUFFER` surfaces as
		// `ArrayIndexOutOfBoundsException` on the next read.
		POS_READING = pos;
	}
	protected static void skip(int size){
		POS_READING += size;
	}
	
	// Byte 読み
	protected static int readSI8(){
		return BUFFER[POS_READING++];
	}
	protected static int readUI8(){
		int b = readSI8();
		// Maps a signed byte to 0–255; for example, -1 becomes 255.
		return (b < 0x00)? b+0x100: b;
	}
	
	// Integer 読み
	protected static int readSI16(){
		int b = readUI16();
		// Sign-extends from 16 bits; for example, 0xFFFE gives -2.
		return (0x8000 <= b)? b+0xffff0000: b;
	}
	protected static int readUI16(){
		// Java evaluates operands left to right, so the first byte read becomes the high byte.
		return (readUI8() << 8) + readUI8();
	}
	protected static int readUI32(){
		return (readUI16() << 16) + readUI16();
	}
	
	// バッファ読み
	protected static void loadBuffer(int size) throws IOException{
		// The 16-byte scratchpad header sits before the document data, so buffer position p is
		// scratchpad offset 16+p. The data itself is then skipped.
		URL_SCRATCHPAD_BUFFER = "scratchpad:///0;pos="+(16+POS_READING);
		skip(size);
	}

	// RGB
	protected static int readRGB(){
		// Packs the color as 0xRRGGBB, unlike `readColorOfRGB`, which returns the platform color
		// value.
		return (readUI8() << 16) + (readUI8() << 8) + readUI8();
	}
	
	// 文字列読み
	protected static String readString(){
		int     j  = 0;
		// The length counts UTF-8 bytes, so the char array is never shorter than needed; j ends at
		// the number of decoded characters.
		int len = readUI16();
		char[]  c = new char[len];
		while(0 < len){
			char C;
			int  b = readUI8();
			if(b < 0x80){
				C = (char)b;
				len--;
			}else{
				int bb = readUI8();
				if(b < 0xe0){
					C = (char)(((b & 0x1f) << 6) + (bb & 0x3f));
					len -= 2;
				}else{
					// Three-byte form: E3 81 82 gives (3<<12)+(1<<6)+2 = 0x3042.
					C = (char)(((b & 0x0f) << 12) + ((bb & 0x3f) << 6) + (readUI8() & 0x3f));
					len -= 3;
				}
			}
			c[j++] = C;
		}
		return new String(c, 0, j);
	}

	// DBUI16 読み
	protected static void readDBUI16(){
		int b = readUI8();
		// One-byte form (top bit 0): 3 bits of class and 4 bits of instance; for example, 0x25
		// gives class 2, instance 5.
		if( (b&0x80)==0 ){
			CLASS_ID = (b >> 4) & 0x7;
			INST_ID =  b & 0xf;
		}else if( (b&0x40)==0 ){
			// Two-byte form (prefix 10): 7 bits of class and 7 bits of instance; for example, 0x81
			// 0x83 gives class 3, instance 3.
			int bb = readUI8();
			CLASS_ID = ((b & 0x3f) << 1) + ((bb >> 7) & 0x1);
			INST_ID = bb & 0x7f;
		}
	}
	
	// ビットストリーム読み
	protected static void beginBitStream(){
		// Bits are taken from the most significant end of each byte.
		ALREADY_READ_BITS = 0;     // 既に読み取ったビット数
		READING_BYTE      = readUI8();     // 読み込み中のバイト (8bit単位)
	}
	
	protected static int readBSUI(int NBITS){
		int buff = 0;
		do{
			// 1byteを読み終えている場合は次を読む
			if(ALREADY_READ_BITS == 8){
				READING_BYTE = readUI8();
				ALREADY_READ_BITS = 0;
			}
			
			// Takes as many bits as the current byte has left. If NBITS fits in them, it returns;
			// otherwise those bits are shifted high and the rest come from the next byte. For
			// example, with 6 bits used and 5 requested: 2 low bits shifted left by 3, then the
			// top 3 bits of the next byte.
			int remain = 8 - ALREADY_READ_BITS;
			    if(NBITS <= remain){
				// 残りBITS数で読み終えられる場合
				int result = buff + ((READING_BYTE >> (remain-NBITS)) & ((1 << NBITS) - 1));
				ALREADY_READ_BITS += NBITS;
				return result;
			}else{
				// 繰り越す
				NBITS -= remain;
				buff  += (READING_BYTE & ((1 << remain) - 1)) << NBITS;
				ALREADY_READ_BITS  =  8;
			}
		}while(true);
	}
	protected static int readBSSI(int NBITS){
		int buff = readBSUI(NBITS);
		
		// マイナスの場合
		int p = 1<<(NBITS-1);
		// Two's complement over NBITS; for example, 4 bits with raw value 13 gives 13-16 = -3.
		return (buff < p)? buff: buff-(p<<1);
	}

}
