/*
 * Plain holder for a chunk's kind byte, payload bytes, image file name and count.
 */
package jp.co.fenteto.DenBon;

final class ChunkHeader{
	public byte kind;
	public byte[] payload;
	public String img_fname;
	public short count;
};
