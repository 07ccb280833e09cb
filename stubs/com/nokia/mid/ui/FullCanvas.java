package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * Canvas: the game calls setFullScreenMode(true) itself, and Canvas gives it the rest it uses.
 * As on the phones the game reads, the keys 2, 4, 5, 6 and 8 also stand for the game actions UP,
 * LEFT, FIRE, RIGHT and DOWN, which the emulator gives them no other way.
 */
public abstract class FullCanvas extends Canvas
{
	public int getGameAction(int keyCode)
	{
		switch (keyCode) {
		case KEY_NUM2: return UP;
		case KEY_NUM4: return LEFT;
		case KEY_NUM5: return FIRE;
		case KEY_NUM6: return RIGHT;
		case KEY_NUM8: return DOWN;
		}
		return super.getGameAction(keyCode);
	}
}
