import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A character sprite: a PNG strip of square frames, as the c/NN.chj files hold it.
public final class CharacterSlot
{
	public String name;
	public String target;
	public Image image;

	public CharacterSlot(byte data[], String name)
	{
		this.name = name;
		image = Image.createImage(data, 0, data.length);
	}

	public final void draw(Graphics g, int x, int y, int frame, int anchor)
	{
		// Frames are squares whose side is the image height. The frame number wraps at the frame
		// count: a 96x32 strip holds 3 frames, and frame 4 draws frame 1.
		int size = image.getHeight();
		if ((anchor & Graphics.RIGHT) != 0)
			x -= size;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= size;
		g.setClip(x, y, size, size);
		// 20 is TOP | LEFT.
		g.drawImage(image, x - frame % (image.getWidth() / size) * size, y, 20);
	}
}
