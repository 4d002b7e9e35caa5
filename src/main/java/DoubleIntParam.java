// 2整数パラメータ（アクション 21 ディレイ/フレーム、22 しきい値/フレーム、23 起動種別/フレーム）
class DoubleIntParam {
	int N1;
	int N2;

	DoubleIntParam(int N1, int N2){
		this.N1 = N1;
		this.N2 = N2;
	}
}
