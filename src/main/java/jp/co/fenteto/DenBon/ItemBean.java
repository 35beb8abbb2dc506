/*
 * Bean holding two strings, text and text1, both empty rather than null until set.
 */
package jp.co.fenteto.DenBon;

public class ItemBean {
	private String text = "";
	private String text1 = "";
	
	public String getText (){
		return text;
	}
	public String getText1 (){
		return text1;
	}
	public void setText(String _text){
		text =_text;
	}
	public void setText1(String _text1){
		text1=_text1;
	}
}
