/*
 * Application subclass that keeps state shared by the app's activities: the loaded SentenceData, a
 * link byte buffer, a data file name and an int read mode. Plain setters and getters store and
 * return the same references, with no checks.
 */
package co.jp.fenteto.Sample_holmes;

import android.app.Application;

import jp.co.fenteto.DenBon.SentenceData;

//プログラム全体で共通して保持するデータ
public class AppData extends Application {
	/**
	 * Null until the loader thread in Sample_holmesActivity sets it after a successful hash check.
	 */
	private SentenceData sentenceData;//SentenceDataクラス
	private byte[] linkBuf;//リンク情報
	private String dbzName = "";//読込んでいるデータファイルの名前

	/**
	 * Stays 0 until a successful load sets it to 1.
	 */
	private int readMode = 0;//SentenceViewの動作モード
	
	public void setSentenceData(SentenceData _sentenceData){
		sentenceData = _sentenceData;
	}

	public SentenceData getSentenceData() {
		return sentenceData;
	}

	public void setLinkData(byte[] _buf){
		linkBuf = _buf;
	}

	public byte[] getLinkData(){
		return linkBuf;
	}

	public void setDBZName(String _dbzName){
		dbzName = _dbzName;
	}

	public String getDBZName(){
		return dbzName;
	}

	public void setReadMode(int _num){
		readMode = _num;
	}

	public int getReadMode(){
		return readMode;
	}
	

	@Override
    public void onCreate() {
       super.onCreate();
    }

}
