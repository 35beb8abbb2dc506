/*
 * RC4 stream cipher: setKey fills the 256-byte permutation from the key, and encrypt XORs each
 * input byte with the next keystream byte while advancing index and accum. Because XOR with the
 * same keystream undoes itself, decrypt is the same call. State carries over between calls, so
 * data must be processed in order after a single setKey.
 */
package jp.co.fenteto.DenBon;

public final class RC4 {
	
	// -------------------------------------------------------------------------
	// 変数
	
	private byte state[] = new byte[256];	// 暗号鍵
	/**
	 * The two running positions into state, both starting at 0 as field defaults.
	 */
	private int index, accum;
	
	public RC4(){
	}
	// -------------------------------------------------------------------------
	// 暗号／解読
	
	public final synchronized void encrypt(byte rawtext[], int off1, byte crypt[], int off2, int nbytes) {
		int nb = off1 + nbytes;
		
		for (int i = off1; i < nb; i++) {
			byte c = rawtext[i];			
			
			// State bytes read back signed, from -128 to 127, so every index is masked with 255; a
			// byte 0xF0 reads as -16, and (-16 + 20) & 255 = 4.
			int tmpi = (index+1) & 255;
			int tmp = state[tmpi];
			
			int x = (tmp + accum) & 255;
			int enti = state[x];
			
			index = tmpi;
			accum = x;
			
			state[index] = (byte)enti;
			state[accum] = (byte)tmp;
			
			x = (tmp + enti) & 255;
			
			// Input is read before output is written, so in-place use works when off2 is not past
			// off1.
			crypt[off2++] = (byte)(c^state[x]);
		}
	}
	
	// 暗号／解読(同じ処理)
	final public void decrypt(byte crypt[], int off1, byte rawtext[], int off2, int nbytes) {
		encrypt(crypt, off1, rawtext, off2, nbytes);
	}
	
	// -------------------------------------------------------------------------
	// セットアップ
	
	// 暗号鍵セットアップ
	public final void setKey(byte[] key) {		
		int i, j, k = 0, x;
		
		for(i = 0; i < 256; ++i) {
			state[i] = (byte)i;
		}		
		
		for(i = j = 0; i < 256; ++i) {
			x = state[i];
			
			// The key index k wraps to 0, so a short key repeats; an empty key throws at key[0].
			j = (j + key[k] + x) & 255;
			
			state[i] = state[j];
			state[j] = (byte)x;
			
			k++;
			if (k >= key.length) k = 0;
		}
	}
}
