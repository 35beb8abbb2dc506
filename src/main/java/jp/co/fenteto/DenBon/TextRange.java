package jp.co.fenteto.DenBon;

/**
 * Plain public fields with no checks; all start at 0.
 */
final class TextRange{
	public int start;
	public int end;
	public int line;
	public int offset;
	public int length;
};
