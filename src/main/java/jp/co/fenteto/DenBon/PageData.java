/*
 * Per-page layout record. Constant flag bits classify character codes, and constant numbers
 * identify control codes and the parameter bytes that follow each one. The public fields hold one
 * page's counts, alignment, image placement and sentence list.
 */
package jp.co.fenteto.DenBon;

import java.util.ArrayList;

public class PageData{
	//文字コード
	public static final int MOJI_CODE_CONTROL_CODE = 0x04;//制御コード
	public static final int MOJI_CODE_HANKAKU_NUM = 0x08;//半角数字混在用
	public static final int MOJI_CODE_SPECIAL2 = 0x10;//状況により’[’（5B）を別の文字に変える
	public static final int MOJI_CODE_SPECIAL1 = 0x20;//状況により’]’（5D）を別の文字に変える
	public static final int MOJI_CODE_KINSOKU_END = 0x40;//禁則処理があるが、下にJISの隣のコードを載せている
	public static final int MOJI_CODE_KINSOKU_TOP = 0x80;//禁則処理があるが、上にJISの隣のコードを載せている
	//制御コードの種類
	public static final int CONTROL_CODE_FONT_COLOR = 0;//文字色(RGB)：3byte
	public static final int CONTROL_CODE_LINK_START = 1;//リンクスタート(起動：('H','L',0x00))：1byte
	public static final int CONTROL_CODE_LINK_END = 2;//リンクの終わり(起動：('H','L',0x00))：1byte(ただのリンクの可能性も考慮)
	public static final int CONTROL_CODE_CHANGE_PAGE = 3;//改ページ：0byte
	public static final int CONTROL_CODE_WEB_TO_START = 4;//WebTo αstart：1byte
	public static final int CONTROL_CODE_WEB_TO_END = 5;//WebTo αend：0byte
	public static final int CONTROL_CODE_FONT_KIND = 6;//フォントの種類(1:ゴシック 0:明朝)：1byte
	public static final int CONTROL_CODE_DIV_ALIGN = 7;//揃え(1byte)：0x00センター、0x01右寄せ、0x02左寄せ、0x03均等
	public static final int CONTROL_CODE_RUBY_START = 8;//ルビスタート：0byte
	public static final int CONTROL_CODE_RUBY_END = 9;//ルビエンド：0byte
	public static final int CONTROL_CODE_RUBY_TEXT_START = 10;//ルビの親文字スタート：0byte
	public static final int CONTROL_CODE_RUBY_TEXT_END = 11;//ルビの親文字エンド：0byte
	public static final int CONTROL_CODE_INDENT_NUM = 12;//インデント数(0x00…0，0x80…1,0x8F…15)：1byte
	public static final int CONTROL_CODE_GAIJI_IMAGE = 13;//画像外字(5byte)：画像名(4byte)，フラグ(1byte)
	public static final int CONTROL_CODE_LINK_START2 = 14;//aHRefタグの時のリンクスタート(起動：('H','L',0x00))：1byte
	public static final int CONTROL_CODE_LINK_END2 = 15;//aHRefタグの時のリンクの終わり(起動：('H','L',0x00))：1byte(ただのリンクの可能性も考慮)
	public static final int CONTROL_CODE_DANRAKU_START = 16;//段落スタート（継ぎの時の入りなどに使用、フラグなしなので0基点，終了は次のページの先頭，右寄せセンター寄せで使用しない)：1byte(頭の数)
	public static final int CONTROL_CODE_STRIKE_START = 17;//取り消し線スタート：0byte
	public static final int CONTROL_CODE_STRIKE_END = 18;//取り消し線エンド：0byte
	public static final int CONTROL_CODE_MOJI_ROT_START = 19;//文字の回転スタート：0byte
	public static final int CONTROL_CODE_MOJI_ROT_END = 20;//文字の回転エンド：0byte
	public static final int CONTROL_CODE_BG_COLOR = 21;//文字の背景色(RGB)：3byte
	//描画用データ	
	public int sentenceNum;//ページに描画されている文章数合計(章タイトルを含まない(文章だけ数える))
	public int strCnt;	   //ページに表示すべき文字数(制御コードを除く)
	public int lineNum;	   //ページの行数(PageViewに表示されている文字の行数  3Byteコードも1文字として数える）
	public int align;//割り付け
	public int valign;//縦組み
	public float imagePos[] = new float[2];	// 画像の表示座標　左から横，縦
	public float imageW;
	public float imageH;
	public String img_fname;
	/**
	 * Raw ArrayList, so elements come back as Object and readers must cast them.
	 */
	public ArrayList sentenceArray;

}
