package android.graphics;

/**
 * Stand-in for the platform's PixelXorXfermode, which Android dropped at API 24 and SDK 35 no
 * longer has. No blend mode of today's platform XORs pixels with a colour, so this keeps the
 * colour it is given and draws as the default Xfermode (source over) does.
 */
public class PixelXorXfermode extends Xfermode {
	private final int opColor;

	public PixelXorXfermode(int opColor) {
		this.opColor = opColor;
	}
}
