/*
 * Rectangle bounds, left, top, right and bottom, tagged with a link id.
 */
package jp.co.fenteto.DenBon;

final class TextRange{
	public int linkId;
	public int left;
	public int top;
	public int right;
	public int bottom;
};
