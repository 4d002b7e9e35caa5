import com.nttdocomo.ui.Graphics;

// カラー変換（ビットストリーム）：UB[4] n · SB[n] 赤 · SB[n] 緑 · SB[n] 青　各色に加算（0-255）
class CTFORM {
	int R;
	int G;
	int B;

	CTFORM(boolean READ){
		if(READ){
			SDPScreen.beginBitStream();
			int NBITS = SDPScreen.readBSUI(4);
			R = SDPScreen.readBSSI(NBITS);
			G = SDPScreen.readBSSI(NBITS);
			B = SDPScreen.readBSSI(NBITS);
		}
	}

	// RGB を変換して色に
	int getColor(int RGB){
		return Graphics.getColorOfRGB(add(RGB >> 16, R), add((RGB >> 8) & 0xff, G), add(RGB & 0xff, B));
	}

	private static int add(int C, int D){
		C += D;
		return (C < 0)? 0: (255 < C)? 255: C;
	}
}
