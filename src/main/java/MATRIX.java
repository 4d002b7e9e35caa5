// 配置（ビットストリーム）：UB[5] n · SB[n] x · SB[n] y
class MATRIX {
	int X;
	int Y;

	MATRIX(){
		SDPScreen.beginBitStream();
		int NBITS = SDPScreen.readBSUI(5);
		X = SDPScreen.readBSSI(NBITS);
		Y = SDPScreen.readBSSI(NBITS);
	}
}
