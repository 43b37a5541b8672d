/*
 * Full-screen RGB picker. paint draws a swatch of the current color above three value boxes for
 * red, green and blue, with arrows marking the selected channel, and keyPressed changes a value or
 * the selection and then repaints. Fire writes the color into the target text field as "0xRRGGBB"
 * and returns to the previous screen, while the right soft key returns without writing. Each
 * repeat event of a held key runs keyPressed ten times.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

final class ColorPickerCanvas extends Canvas
{
	/**
	 * Each channel stays within 0..255 and selectedChannel within 0..2, because key handling wraps
	 * at both ends instead of clamping.
	 */
	private int red, green, blue, selectedChannel;
	private final Item targetItem;
	private final Displayable returnDisplayable;

	ColorPickerCanvas(NokiaThemeBuilder nokiaThemeBuilder, Item targetItem, Displayable returnDisplayable)
	{
		this.targetItem = targetItem;
		this.returnDisplayable = returnDisplayable;
		red = green = blue = selectedChannel = 0;
	}

	public final void paint(Graphics g)
	{
		// fw is the width of "255", the widest value, so each value box fits any channel value.
		int w = getWidth(), h = getHeight(), fh = Font.getDefaultFont().getHeight(), fw = Font.getDefaultFont().stringWidth("255");
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(red, green, blue);
		// The swatch fills the area above the value row, where h - fh - 21 leaves room for the
		// boxes and arrows, and the frame below is drawn 2 pixels outside it.
		g.fillRect(4, 4, w - 8, h - fh - 21);
		g.setColor(0);
		g.drawRect(2, 2, w - 5, h - fh - 18);

		g.setColor(0xFF8888);
		// The columns are centered at one quarter, one half and three quarters of the width, so w
		// = 240 puts them at 60, 120 and 180.
		g.fillRect((w / 4) - (fw / 2), h - fh - 8, fw, fh + 1);
		g.setColor(0);
		g.drawString(red + "", w / 4, h - 9, Graphics.BOTTOM | Graphics.HCENTER);
		// Only the selected channel's arrows, above and below its box, are black, and the others
		// are gray.
		if (selectedChannel == 0)
			g.setColor(0);
		else
			g.setColor(0xBBBBBB);
		g.fillTriangle(w / 4, h - 3, (w / 4) - 5, h - 8, (w / 4) + 5, h - 8);
		g.fillTriangle(w / 4, h - 13 - fh, (w / 4) - 5, h - 8 - fh, (w / 4) + 5, h - 8 - fh);

		g.setColor(0x88FF88);
		g.fillRect((w / 2) - (fw / 2), h - fh - 8, fw, fh + 1);
		g.setColor(0);
		g.drawString(green + "", w / 2, h - 9, Graphics.BOTTOM | Graphics.HCENTER);
		if (selectedChannel == 1)
			g.setColor(0);
		else
			g.setColor(0xBBBBBB);
		g.fillTriangle(w / 2, h - 3, (w / 2) - 5, h - 8, (w / 2) + 5, h - 8);
		g.fillTriangle(w / 2, h - 13 - fh, (w / 2) - 5, h - 8 - fh, (w / 2) + 5, h - 8 - fh);

		g.setColor(0x8888FF);
		g.fillRect(((w / 4) * 3) - (fw / 2), h - fh - 8, fw, fh + 1);
		g.setColor(0);
		g.drawString(blue + "", (w / 4) * 3, h - 9, Graphics.BOTTOM | Graphics.HCENTER);
		if (selectedChannel == 2)
			g.setColor(0);
		else
			g.setColor(0xBBBBBB);
		g.fillTriangle((w / 4) * 3, h - 3, ((w / 4) * 3) - 5, h - 8, ((w / 4) * 3) + 5, h - 8);
		g.fillTriangle((w / 4) * 3, h - 13 - fh, ((w / 4) * 3) - 5, h - 8 - fh, ((w / 4) * 3) + 5, h - 8 - fh);
	}

	public final void keyPressed(int keyCode)
	{
		// Raw device key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 right soft key
		if (keyCode == -1)
			switch (selectedChannel)
			{
				case 0:
					// Up past 255 wraps to 0, and down from 0 wraps to 255.
					if (red < 0xff)
						red++;
					else
						red = 0;
					break;

				case 1:
					if (green < 0xff)
						green++;
					else
						green = 0;
					break;

				case 2:
				// The default case shares blue's branch, so any selectedChannel value other than 0
				// or 1 edits blue.
				default:
					if (blue < 0xff)
						blue++;
					else
						blue = 0;
					break;
			}
		else if (keyCode == -2)
			switch (selectedChannel)
			{
				case 0:
					if (red > 0)
						red--;
					else
						red = 0xff;
					break;

				case 1:
					if (green > 0)
						green--;
					else
						green = 0xff;
					break;

				case 2:
				default:
					if (blue > 0)
						blue--;
					else
						blue = 0xff;
					break;
			}
		else if (keyCode == -3)
		{
			// Left from red wraps to blue, and right from blue wraps to red.
			if (selectedChannel > 0)
				selectedChannel--;
			else
				selectedChannel = 2;
		}
		else if (keyCode == -4)
		{
			if (selectedChannel < 2)
				selectedChannel++;
			else
				selectedChannel = 0;
		}
		else if (keyCode == -5)
		{
			// The cast requires the target item to be a TextField.
			TextField field = (TextField) targetItem;
			String mr = Integer.toHexString(red).toUpperCase();
			// Each component is padded to two uppercase hex digits, so red 10, green 255 and blue
			// 0 give "0x0AFF00".
			mr = (mr.length() == 1) ? "0" + mr : mr;
			String mg = Integer.toHexString(green).toUpperCase();
			mg = (mg.length() == 1) ? "0" + mg : mg;
			String color = mr + mg;
			String mb = Integer.toHexString(blue).toUpperCase();
			mb = (mb.length() == 1) ? "0" + mb : mb;
			color = "0x" + color + mb;
			// The maximum size is set to the text length (8) before setString, because setString
			// rejects text longer than the current maximum.
			field.setMaxSize(color.length());
			field.setString(color);
			NokiaThemeBuilder.display.setCurrent(returnDisplayable);
		}
		else if (keyCode == -7)
		{
			NokiaThemeBuilder.display.setCurrent(returnDisplayable);
		}
		// repaint runs for every key, including keys that switch away from this screen.
		repaint();
	}

	public final void keyRepeated(int keyCode)
	{
		// Holding up steps a channel by 10 per repeat, while left or right moves the selection by
		// one net step, since 10 mod 3 is 1.
		for (int i = 0; i < 10; i++)
			keyPressed(keyCode);
	}
}
