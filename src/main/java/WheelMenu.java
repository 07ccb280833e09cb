/*
 * Drives and draws one menu held entirely in static fields, in one of two layouts. The
 * thirteen-argument initList sets up a rotating ellipse of boxed items, and the nine-argument one
 * sets up a vertical list where each row shows one of several values. Each options row lists
 * indices into Main.texts, and itemIndex picks which one the item shows. Each frame, update reads
 * keys through TitleMenuMode.checkKey and changes the selection, a row's value or the confirmed
 * flag, and paint advances the animation and draws. Callers read selected, itemIndex, changed and
 * confirmed after update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single static menu, so starting a new list replaces the previous one. Angles use 512 units per
 * turn. An index 128 higher in RaceMode.sin is a quarter turn, which gives the cosine. Table values are
 * scaled by 65536.
 */
public final class WheelMenu
{
	public static short originX, originY;
	/**
	 * For each item, the position in its options row that is currently shown. Each initList
	 * replaces this array.
	 */
	public static byte[] itemIndex;
	public static byte count, selected;
	/**
	 * changed is true only for the update call in which a row's shown value moved. confirmed stops
	 * all key handling until the next initList clears it.
	 */
	public static boolean confirmed, changed, circular;
	/**
	 * Counts paint calls since the last key press and drives the selected item's colour pulse.
	 */
	public static int animTick = 0;
	public static short textAlign;
	public static byte font;
	public static byte normalColor;
	public static byte selectedColor;

	public static short[][] options;

	public static byte spacing;

	public static short currentAngle, targetAngle, angleSpeed;
	public static short radius, tilt, shadeLevels;
	/**
	 * radiusY is the ellipse's vertical radius and diameterY is twice that. The shading for
	 * unselected items divides by diameterY, so it must not be zero.
	 */
	public static int yScale, radiusY, diameterY;

	/**
	 * Circular wheel. The vScale argument scales the vertical radius in 1/256 units, so 128 gives an
	 * ellipse half as tall as it is wide.
	 */
	public static void initList( short[][] o, int x, int y, int r, int vScale, int t, int shades, int s, int spd, int d, int align, int f, int c)
	{
		circular = true;
		options = o;
		originX = (short)x;
		originY = (short)y;
		radius = (short)r;
		yScale = vScale;
		tilt = (short)t;
		shadeLevels = (short)shades;
		// Radio vertical de la elipse y su diametro
		radiusY = r * vScale >> 8;
		// With r of 60 and vScale of 128, radiusY is 30 and diameterY is 60.
		diameterY = radiusY << 1;
		selected = (byte)s;
		textAlign = (short)align;
		font = (byte)f;
		normalColor = (byte)c;
		count = (byte)o.length;
		confirmed = changed = false;
		angleSpeed = 0;
		// This is the wheel angle that puts item s where paint draws the selected item. Count 4
		// with selected 1 gives 384; selected 0 gives 512 % 512 = 0.
		currentAngle = targetAngle = (short)((512 - 512 * selected / count) % 512);
		itemIndex = new byte[o.length];
		for (int i = 0; i < o.length; i++)
		{
			if (options[i] != null)
			{
				itemIndex[i] = 0;
			}
		}
	}

	/**
	 * In the list layout, rows start at (x, y) and sit sp pixels apart; selColor colours the
	 * selected row while it blinks.
	 */
	public static void initList(short[][] o, int x, int y, int sp, int s, int align, int f, int c, int selColor)
	{
		circular = false;
		options = o;
		originX = (short)x;
		originY = (short)y;
		spacing = (byte)sp;
		count = (byte)o.length;
		selected = (byte)s;
		confirmed = changed = false;
		textAlign = (short)align;
		font = (byte)f;
		normalColor = (byte)c;
		selectedColor = (byte)selColor;
		itemIndex = new byte[o.length];
		for (int i = 0; i < o.length; i++)
		{
			if (options[i] != null)
			{
				itemIndex[i] = 0;
			}
		}
	}

	/**
	 * Handles at most one key per call, checked in order 0 to 4. In the list, keys 0 and 1 move
	 * the selection up and down, and keys 2 and 3 step the row's value. On the wheel, keys 0 to 3
	 * all rotate the selection. In either layout, key 4 confirms a one-value item or steps a
	 * multi-value one.
	 */
	public static void update()
	{
		changed = false;
		if (!confirmed)
		{
			if (TitleMenuMode.checkKey(0))
			{
				if (circular)
				{
					selected = (byte)((count + selected + 1) % count);
					targetAngle = (short)((512 - 512 * selected / count) % 512);
				}
				else
				{
					// Adding count before the modulo keeps the result non-negative when stepping
					// down from 0.
					selected = (byte)((count + selected - 1) % count);
				}
				animTick = 0;
			}
			else if (TitleMenuMode.checkKey(1))
			{
				if (circular)
				{
					selected = (byte)((count + selected - 1) % count);
					targetAngle = (short)((512 - 512 * selected / count) % 512);
				}
				else
				{
					selected = (byte)((count + selected + 1) % count);
				}
				animTick = 0;
			}
			else if (TitleMenuMode.checkKey(2))
			{
				if (!circular)
				{
					// Steps back one value with wraparound, so a row of 3 at value 0 goes to 2. A
					// single-value row stays at 0, so changed stays false.
					byte n = (byte)((options[selected].length + itemIndex[selected] - 1) % options[selected].length);
					if (n != itemIndex[selected])
					{
						changed = true;
					}
					itemIndex[selected] = n;
				}
				else
				{
					selected = (byte)((count + selected - 1) % count);
					targetAngle = (short)((512 - 512 * selected / count) % 512);
				}
				animTick = 0;
			}
			else if (TitleMenuMode.checkKey(3))
			{
				if (!circular)
				{
					byte n = (byte)((options[selected].length + itemIndex[selected] + 1) % options[selected].length);
					if (n != itemIndex[selected])
					{
						changed = true;
					}
					itemIndex[selected] = n;
				}
				else
				{
					selected = (byte)((count + selected + 1) % count);
					targetAngle = (short)((512 - 512 * selected / count) % 512);
				}
				animTick = 0;
			}
			else if (TitleMenuMode.checkKey(4))
			{
				if (!circular)
				{
					// Fire on a single-option item freezes the menu by setting confirmed, and no
					// more keys are handled.
					if (options[selected].length == 1)
					{
						confirmed = true;
					}
					else
					{
						itemIndex[selected] = (byte)((options[selected].length + itemIndex[selected] + 1) % options[selected].length);
						changed = true;
					}
				}
				else
				{
					if (options[selected].length == 1)
					{
						confirmed = true;
					}
					else
					{
						itemIndex[selected] = (byte)((options[selected].length + itemIndex[selected] + 1) % options[selected].length);
						changed = true;
					}
				}
			}
		}
		// Key 4 does not reset animTick itself, so this restarts the pulse for a value it stepped.
		if (changed)
		{
			animTick = 0;
		}
	}

	public static void paint(Graphics g)
	{
		// The animation advances once per paint call, not once per tick.
		animTick++;

		if (currentAngle != targetAngle)
		{
			// The step is a quarter of RaceMode.wrapDelta from current to target, plus one in the
			// sign of the previous step. initList sets angleSpeed to 0, which counts as negative
			// for the first step. Adding 512 keeps the angle in 0 to 511 for steps above -512.
			angleSpeed = (short)((angleSpeed > 0 ? 1 : -1) + RaceMode.wrapDelta(currentAngle, targetAngle) / 4);
			currentAngle = (short)((currentAngle + angleSpeed + 512) % 512);
		}

		if (circular)
		{
			// pos is the item opposite the selected one. Each outer pass draws pos+i and then
			// pos-i, so with count 5 and selected 0 the order is 2, 2, 3, 1, 4, 0. The selected
			// item is therefore painted last, over the others.
			int pos = (selected + (count >> 1)) % count;
			for (int i = 0; i < 1 + (count >> 1); i++)
			{
				int idx = i;
				for (int j = 0; j < 2; j++)
				{
					int n = (pos + idx + count) % count;

					// The cosine comes from a quarter-turn offset. The inner sum is reduced mod
					// 512 before 128 is added, so indices reach 639 and the table must be at least
					// 640 entries long.
					int x = (radius * RaceMode.sin[128 + (128 + currentAngle + 512 * n / count) % 512]) >> 16;
					// Shifting by 24 removes both the table's 16-bit scale and the 8-bit scale of
					// yScale.
					int y = (radius * RaceMode.sin[(0 + (1 * 128 + currentAngle + 512 * n / count)) % 512] * yScale) >> (16 + 8);

					// Rotates the ellipse point by the tilt angle around the origin.
					int cx = (x * RaceMode.sin[tilt + 128] + y * RaceMode.sin[tilt]) >> 16;
					int cy = (-x * RaceMode.sin[tilt] + y * RaceMode.sin[tilt + 128]) >> 16;

					// Other items get a shade level from 1 to shadeLevels + 1 according to their
					// height on the ellipse, multiplied by a fixed constant.
					if (n == selected)
					{
						// The selected box fades by 8/3 per frame over its first 37 frames, so
						// animTick 10 gives 229. After that it pulses between about 105 and 155
						// with a period of 25 frames.
						if (animTick * 2 < 75)
						{
							g.setColor(255, 255 - animTick * (1 << 3) / 3,255 - animTick * (1 << 3) / 3);
						}
						else if ((animTick * 2) % 50 < 25)
						{
							g.setColor(255, 105 + (animTick * (1 << 2)) % 50,105 + (animTick * (1 << 2)) % 50);
						}
						else
						{
							g.setColor(255, 155 - (animTick * (1 << 2)) % 50,155 - (animTick * (1 << 2)) % 50);
						}
					}
					else
					{
						// Sombreado segun la profundidad en la elipse
						g.setColor(((y + radiusY) * shadeLevels / diameterY + 1) * 5510678);
					}

					// The box is 104 pixels wide and is sized from font 1's ascent whatever font
					// is set. A second outline sits one pixel up and to the left.
					g.fillRect(originX + cx, originY + cy - (TextRenderer.fontAscent[1] >> 1) - 1, 104, (TextRenderer.fontAscent[1] >> 1) * 2 + 2);
					g.setColor(0);
					g.drawRect(originX + cx, originY + cy - (TextRenderer.fontAscent[1] >> 1) - 1, 104, (TextRenderer.fontAscent[1] >> 1) * 2 + 2);
					g.setColor(16554752);
					g.drawRect(originX + cx - 1, originY + cy - (TextRenderer.fontAscent[1] >> 1) - 2, 104, (TextRenderer.fontAscent[1] >> 1) * 2 + 2);
					TextRenderer.drawText(g, font, Main.texts[options[n][itemIndex[n]]], originX + cx + 2, originY + cy, 16);

					// Negating idx draws the mirror item on the second pass; when i is 0, the same
					// item is drawn twice.
					idx = -idx;
				}
			}
		}
		else
		{
			for (int i = 0; i < count; i++)
			{
				if (options[i] != null)
				{
					// Null rows are skipped but keep their slot, leaving a gap of spacing pixels.
					int y = originY + i * spacing;
					// The selected row uses selectedColor for two frames out of every four of
					// Main.ms_iFrame. The colour index is packed above bit 8 of the last argument,
					// alongside the alignment and 0x10.
					TextRenderer.drawText(g, font, Main.texts[options[i][itemIndex[i]]], originX, y + TextRenderer.fontAscent[1] / 2,  0x10 | (textAlign + (((i == selected && (Main.ms_iFrame & 3) < 2)?selectedColor:normalColor) << 8)));
				}
			}
		}
	}

	/**
	 * Call this after initList, which replaces itemIndex with a new array of zeros.
	 */
	public static void setItem(int item, int idx)
	{
		itemIndex[item] = (byte)idx;
	}
}
