/*
 * Returns fonts at a requested size, loading a bundled TrueType resource on each call and falling
 * back to plain sans.
 */
package obvotor;

import java.awt.Font;

public class LFont extends Font {
	public static final long serialVersionUID = 1;
	protected LFont(Font f) {
		super(f);
	}
	public static Font getFont(float size) {
		try {
			return Font.createFont(Font.TRUETYPE_FONT, LFont.class.getResourceAsStream("Roboto-Light.ttf")).deriveFont(size);

		} catch (Exception e) {
		    return new Font("sans", Font.PLAIN, (int)size);
		}
	}
}
