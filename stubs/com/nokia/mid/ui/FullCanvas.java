package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * Canvas: the game calls setFullScreenMode(true) itself, and Canvas gives it the rest it uses.
 */
public abstract class FullCanvas extends Canvas
{
}
