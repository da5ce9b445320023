// Camera stand-in replacing the host's Manager: "capture://video" gives a Player whose
// VideoControl shows a preview Item and snaps a real 160x120 PNG of the current frame.
package javax.microedition.media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public final class Manager
{
	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if (!"capture://video".equals(locator))
			throw new MediaException("unsupported locator " + locator);
		return new Camera();
	}

	// The frame the camera sees: a colour wheel that turns with the clock.
	static int pixel(int x, int y, long time)
	{
		float hue = ((x + y) / 280f + time % 4000 / 4000f) % 1f;
		return Color.HSBtoRGB(hue, 0.6f, 0.9f) & 0xffffff;
	}

	static final class Camera implements Player, VideoControl
	{
		private int state = UNREALIZED;
		private boolean visible;
		private Preview preview;

		public void realize() { state = REALIZED; }
		public void prefetch() { state = PREFETCHED; }
		public void start() { state = STARTED; }
		public void stop() { state = PREFETCHED; }
		public void deallocate() { state = REALIZED; }
		public void close() { state = CLOSED; }
		public long setMediaTime(long now) { return 0; }
		public long getMediaTime() { return TIME_UNKNOWN; }
		public int getState() { return state; }
		public long getDuration() { return TIME_UNKNOWN; }
		public String getContentType() { return "video/raw"; }
		public void setLoopCount(int count) { }
		public void addPlayerListener(PlayerListener listener) { }
		public void removePlayerListener(PlayerListener listener) { }
		public Control[] getControls() { return new Control[] {this}; }

		public Control getControl(String type)
		{
			return type.endsWith("VideoControl") ? this : null;
		}

		// The preview item: the camera's frame while the control is visible.
		final class Preview extends CustomItem
		{
			Preview() { super(""); }
			protected int getMinContentWidth() { return 160; }
			protected int getMinContentHeight() { return 120; }
			protected int getPrefContentWidth(int height) { return 160; }
			protected int getPrefContentHeight(int width) { return 120; }
			protected void paint(Graphics g, int w, int h)
			{
				long time = System.currentTimeMillis();
				for (int y = 0; visible && y < 120; y += 4)
					for (int x = 0; x < 160; x += 4)
					{
						g.setColor(pixel(x, y, time));
						g.fillRect(x, y, 4, 4);
					}
			}
			void refresh() { repaint(); }
		}

		public Object initDisplayMode(int mode, Object arg)
		{
			// Mode and argument are ignored and each call makes a new item; MMAPI throws
			// IllegalStateException on a second call.
			return preview = new Preview();
		}

		public void setVisible(boolean visible)
		{
			this.visible = visible;
			if (preview != null)
				preview.refresh();
		}

		/**
		 * The image type is ignored and the result is always PNG; MMAPI throws MediaException for
		 * an unsupported type.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException
		{
			if (state == CLOSED)
				throw new MediaException("camera closed");
			BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			long time = System.currentTimeMillis();
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					image.setRGB(x, y, pixel(x, y, time));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try
			{
				ImageIO.write(image, "png", png);
			}
			catch (IOException e)
			{
				throw new MediaException(e.getMessage());
			}
			return png.toByteArray();
		}
	}
}
