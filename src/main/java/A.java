/*
 * Passes both launch arguments to SDPScreen.play, and turns standby system events into
 * SDPScreen.MA_STATE values and SDPScreen.EVENT_QUEUE bits.
 */
import com.nttdocomo.ui.MApplication;

// アプリケーション（端末が起動するクラス）　AppParam：ドキュメントURL アプリ名
public class A extends MApplication {

	// 起動
	public void start(){
		try{
			String[] PARAM = getArgs();
			SDPScreen.initApp(this);
			SDPScreen.play(PARAM[0], PARAM[1]);
		}catch(Exception e){
			SDPScreen.termErr(e);
		}
	}

	// システムイベント（待受アプリ）：updateEventState と排他
	public void processSystemEvent(int TYPE, int PARAM){
		synchronized(SDPScreen.class){
			switch(TYPE){
				// タイマー起床
				case WAKEUP_TIMER_EVENT:
					SDPScreen.MA_STATE     = 1;
					// OR keeps bits already queued: 0x01 marks a wake-up and 0x02 a clock tick.
					SDPScreen.EVENT_QUEUE |= 0x01;
					break;
				// ClockTick
				case CLOCK_TICK_EVENT:
					SDPScreen.EVENT_QUEUE |= 0x02;
					break;
				// アクティブ化
				case MODE_CHANGED_EVENT:
					SDPScreen.MA_STATE     = 0;
					break;
				default:
					break;
			}
		}
	}
}
