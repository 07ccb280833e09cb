/*
 * Shows four splash images in turn, each centred on its own background colour for about two
 * seconds, then loads data and starts the title menu. init loads the image for the current stage,
 * update advances stage every 2000 ms and performs the switch, and render draws the current image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashMode extends Modo 
{
	public Image currentImage = null;
	public static int stage = 0;
	public static int imageHalfWidth;
	public static int imageHalfHeight;
	public static long startTime;
	public static long now;
	/**
	 * Parallel by stage: image id and background fill colour.
	 */
	public static final int[] stageImageIds  = { 28, 30, 31, 23 };
	public static final int[] stageColors = { 0xff0000, 0xffffff, 0, 0 };
	public static final byte lastStage = (byte)(stageColors.length - 1);

	public final void init()
	{
		Main.ms_iAutopauseAvailable = false;
		Main.FPS = Main.FPS_MENU;
		GameCanvas.vibrateEnabled = false;
		TextRenderer.markUsed(new short[] { 1, 55 });
		TextRenderer.refreshImages();
		currentImage = (Image)TextRenderer.loadImage(stageImageIds[stage]);
		imageHalfWidth = currentImage.getWidth() / 2;
		imageHalfHeight = currentImage.getHeight() / 2;
		startTime = System.currentTimeMillis();
		TitleMenuMode.musicStarted = false;
	}

	public final void update()
	{
		// After the last image stage becomes lastStage + 1 with no new image loaded, so the old
		// one is still set and this branch runs on the next update; nulling currentImage makes the
		// switch happen once.
		if ((stage > lastStage) && (currentImage != null)) {
			currentImage = null;
			GameSettings.championshipInProgress = false;
			GameSettings.levelCount = 1;
			Main.loadData(0);
			Main.loadData(1);
            Main.StartMode(new TitleMenuMode());
            return;
		}

		now = System.currentTimeMillis();
		if (now - startTime > 2000) {
			stage++;
			if (stage <= lastStage) {
				currentImage = null;
				currentImage = (Image)TextRenderer.loadImage(stageImageIds[stage]);
				imageHalfWidth = currentImage.getWidth() / 2;
				imageHalfHeight = currentImage.getHeight() / 2;
			}
			startTime = System.currentTimeMillis();
		}
	}

	public final void render(Graphics g)
	{
		if (stage <= lastStage) {
			if (currentImage != null) {
				g.setColor(stageColors[stage]);
				g.fillRect(0, 0, 208, 208);
				g.drawImage(currentImage, 104 - imageHalfWidth, 104 - imageHalfHeight, 0);
			}
		}
		// Over the last image, sprite 145 is drawn at y 200 minus entry 3 of its layout row.
		if (stage == lastStage)
			TextRenderer.drawSprite(145, 200 - TextRenderer.spriteLayouts[145][3], 10, 0, 0);
	}
}
