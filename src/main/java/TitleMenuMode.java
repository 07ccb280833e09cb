/*
 * Runs the title screen as a state machine kept in static fields. state is the active screen and
 * nextState is the one requested, and update calls enterState whenever they differ, so
 * requestState takes effect at the start of the next update. init loads images behind a progress
 * bar and waits until at least 1.5 seconds have passed. It then requests the volume panel (7) on
 * the first run and the main menu (0) after that. enterState builds each screen's WheelMenu list
 * or panel, update acts on menu events, keyPressed handles back, paging and the key sequence, and
 * render draws the active state.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleMenuMode extends Modo
{

	///////////////////////////////////////////////////////////////////////
	//
	// Estados del Menu
	//
	public static int	state, nextState, nextScreen;

	///////////////////////////////////////////////////////////////////////
	//
	// RenderCache -
	public static boolean 	dirty, requestDrawn;

	///////////////////////////////////////////////////////////////////////
	//
	// Intro -
	// indica si se mostro el intro.
	public static boolean	introShown		=	false;

	///////////////////////////////////////////////////////////////////////
	//
	// timer para reiniciar el sonido tras cambiar el volumen.
	//
	public static int timer;

	/**
	 * Current About page, an index into pageLabelIds. It is set to 0 on entering state 5, and
	 * keyPressed keeps it between 0 and the last page.
	 */
	public static int aboutPage;

	// textos de cada pagina de ayuda (-1 / -2: lineas especiales)
	public static final byte[][] pageLabelIds={
										{ 0, 1, -1, 2 },
	                                    { 3, 4, 5, -1, 6, 7, -1, 8, 9 },
										{ 10, 11, -1, 12, 13 },
										{ 14, -2, 15, 16 },
										{ 17, -2, 18, 19, 20, 21, 25, 22, 23, 24, 25 },
											};
	/**
	 * Style of each About line, read at the same row and position as pageLabelIds and shifted left
	 * by 8 into the drawText flags.
	 */
	public static final byte[][] pageLabelStyles={ {0,0,0,0},{0,1,1,1,0,1,1,0,0},{1,0,1,1,0},{1,0,1,0},{1,0,1,0,1,0,0,1,0,1,0}};

	// titulo de cada estado
	public static final short sysTextIds[] =
	{
		0, 4, 1, 4, 43, 6, 5, 17
	};

	/**
	 * Item lists indexed by state. Each item holds the text ids it can show, so the sound row
	 * {13,14,15,16} is one item whose shown entry is itemIndex 0 to 3. States 2 to 6 and 8 take no
	 * list from here.
	 */
	public static final short mode_list[][][] =
	{
		//menu principal
		{{1},{2},{3},{4},{5},{6},{7}},
		//sonido
		{{13,14,15,16},{8,9},{12}},
		null,
		null,
		null,
		null,
		null,
		//volumen al inicio
		{{13},{14},{15},{16}},
		null,
	};

	// opciones del panel de salida
	public static final short quitMenuList[][] =
	{
		{40}, {39},
	};

	/**
	 * Number of items in the list built by enterState. The trailing items are found as offsets
	 * from it, because optional rows shift their indices.
	 */
	public static int m_ITEMS_COUNT;
	public static int pageIndex;

	/**
	 * Text ids for each page of state 6, passed to drawParagraph with the pageLayoutFlags row at
	 * the same index; the counter shows pageIndex + 1 of 8.
	 */
	public static final int[][] pageLayouts = {
		{125, 98, 126}, {127, 98, 128}, {129, 98, 130}, {131, 98, 132}, {133, 98, 134},
		{135, 98, 136}, {137, 98, 138, 139, 140, 141, 142, 143, 144}, {145, 98, 146, 147, 148, 149, 150}
	};
	public static final byte[][] pageLayoutFlags = {
		{1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
		{1, 0, 1, 0, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0, 0, 0}
	};

	/**
	 * Panel geometry written by setupPanel and read by drawPanel, so setupPanel must run before a
	 * panel is painted.
	 */
	public static int
	m_panel_height, m_panel_header_text, m_panel_header_font, m_panel_pos_y, m_panel_items_pos_y;

	public static int lastSel;
	/**
	 * Last confirmed selections, passed back as the starting selection when states 0 and 1 are
	 * entered again.
	 */
	public static int m_optionSel, m_soundSel;

	public static long m_startTime;
	/**
	 * Set on the first entry to state 0, so later returns to the menu do not start the music from
	 * enterState again.
	 */
	public static boolean musicStarted;

	// secuencia de teclas secreta
	public static final int[] sequenceCodes = {
	 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3
	 };

	public static int sequence_index;

	public static boolean
		bFinished	=	false;

	/**
	 * Copies the highest level reached into levelCount and saves it when it is above 1. The render
	 * flags start cleared, so no delayed request counts as drawn.
	 */
	public TitleMenuMode() {
		requestDrawn = dirty = hasRequest = false;

		if (GameSettings.maxLevel > 1) {
			GameSettings.levelCount = GameSettings.maxLevel;
			Main.saveData(0);
		}
	}

	/**
	 * Only records the target. update compares it with state and calls enterState on its next run.
	 */
	private static void requestState(int newState) {
		nextState = newState;
	}

	private static void enterState(int newState) {
		state = newState;
		int sel = 0;
		if(state == 0){
			sel = m_optionSel;
			if(!musicStarted){
				GameCanvas.playSound(8,50);
			}
			musicStarted = true;
		}else if(state == 1){
			sel = m_soundSel;
		}

		switch( state ) {
		case 0: {
			{
				//init list
				m_ITEMS_COUNT = 6 + ((GameCanvas.soundAvailable || GameCanvas.vibrateEnabled)?1:0);
				// The main menu has 6 or 7 items. With sound or vibration, row 3 (sound) is kept.
				// Without either, that row is dropped and rows 4, 5 and 6 land at indices 3, 4 and
				// 5.
				short[][] list = new short[m_ITEMS_COUNT][];
				list[0] = mode_list[newState][0];
				list[1] = mode_list[newState][1];
				list[2] = mode_list[newState][2];
				if(GameCanvas.soundAvailable || GameCanvas.vibrateEnabled) list[3] = mode_list[newState][3];
				list[m_ITEMS_COUNT-3] = mode_list[newState][4];
				list[m_ITEMS_COUNT-2] = mode_list[newState][5];
				list[m_ITEMS_COUNT-1] = mode_list[newState][6];
				WheelMenu.initList( list,
						52,	121,	45,
						128,	192, 2, sel, 102, 151, 9, 1, 0);
			}
		}break;
		case 1: {
			//initList

			m_ITEMS_COUNT = 1;//volver
			// Only the back item is always present. Sound comes first and vibration sits just
			// before back, so with vibration alone the list is vibration at 0 and back at 1.
			if(GameCanvas.soundAvailable)m_ITEMS_COUNT++;
			if(GameCanvas.vibrateEnabled)m_ITEMS_COUNT++;
			short[][] list = new short[m_ITEMS_COUNT][];
			if(GameCanvas.soundAvailable)list[0] = mode_list[newState][0];
			if(GameCanvas.vibrateEnabled)list[m_ITEMS_COUNT-2] = mode_list[newState][1];
			list[m_ITEMS_COUNT-1] = mode_list[newState][2];
			WheelMenu.initList( list,
					52, 121, 45,
					128, 192, 2, sel, 102, 151, 9, 1, 0);
			//mostrar el volumen actual
			if(GameCanvas.soundAvailable){
				if(GameCanvas.soundEnabled){
					// Volume 3 shows entry 0 and volume 1 shows entry 2, while muted shows entry
					// 3. This is the inverse of the mapping update applies when the item changes.
					WheelMenu.setItem( 0, 3 - GameCanvas.volumeLevel);
				}else{
					WheelMenu.setItem(0, 3);
				}
			}
			//mostrar el estado de la vibracion
			if(GameCanvas.vibrateEnabled)WheelMenu.setItem( m_ITEMS_COUNT -2,GameCanvas.vibrateAllowed?0:1);
		}
		break;
		case 4:
			setupPanel(94, 0, quitMenuList, 104);
			break;

		//=========================================================================================
		// ayuda
		//=========================================================================================
		case 5: {
			// Entering About starts on the first page with the key sequence cleared. The
			// texts[101] entry set below is drawn by page 0, whose id 2 maps to 99 + 2.
			aboutPage = 0;
			sequence_index = 0;
			// The version string shown on the About screen is taken from the application
			// descriptor.
			Main.texts[101] = "v"+Main.ms_Main.getAppProperty( "MIDlet-Version" );//version
		} break;

		case 6:	{
			pageIndex = 0;
		} break;
		case 7:{
			setupPanel(17, 0, mode_list[newState], 104);
		}break;
		case 8:{
			// Reached as the delayed state from the main menu; nextScreen picks the mode passed to
			// GameSettings.
			Main.StartMode( new GameSettings( nextScreen ) );
		}break;

		} // end switch
	}

	public final void init() {

		Main.ms_iAutopauseAvailable = false;
		Main.FPS = Main.FPS_MENU;
		requestDrawn  =	dirty = hasRequest = false;

		// inicializar barra de carga
		TextRenderer.progressTotal = 100;
		TextRenderer.progressIndex = 0;
		TextRenderer.progressEnabled = true;

		m_startTime = System.currentTimeMillis();
		// State 2 makes render draw the progress bar while the images load.
		state = 2;
		TextRenderer.markUsed(new short[]{1, 13, 14, 15, 17});

		TextRenderer.setFrameIndices(13, new byte[]{-1, 5});
		TextRenderer.refreshImages();

		TextRenderer.progressEnabled = false;

		// -1 matches no case in update or render, and the request below differs from it, so the
		// first update enters the requested state.
		nextState = state = -1;

		GameCanvas.random.setSeed(System.currentTimeMillis());

		// espere hasta completar 1.5 segundos
		while (System.currentTimeMillis() - m_startTime < 1500L)
			Thread.yield();
		if(introShown == false){
			requestState(7);
			introShown = true;
		}else{
			requestState(0);
		}
	}

	/**
	 * Lays out a panel centred on centerY for states 4 and 7, with a header and a list whose rows
	 * are each fontAscent[1] tall.
	 */
	public static void setupPanel( int headerText,int headerFont, short aaList[][], int centerY){
		m_panel_header_text = headerText;
		m_panel_header_font = headerFont;
		// Panel height is 7 px top padding, the header font height, 7 px gap, the item rows and 7
		// px bottom padding. Example: header 10 px with 2 items of 12 px gives 14 + 10 + 7 + 24 =
		// 55. The panel is centred vertically on centerY.
		m_panel_height = 14 + TextRenderer.fontAscent[m_panel_header_font] + 7 + ( ( aaList.length ) * TextRenderer.fontAscent[1] );
		// With centerY 104 and the 55 px example, the panel starts at 104 - 27 = 77 and the items
		// start at 77 + 7 + 10 + 7 = 101.
		m_panel_pos_y = centerY - ( m_panel_height /2);
		m_panel_items_pos_y = m_panel_pos_y + 7 + TextRenderer.fontAscent[m_panel_header_font] + 7;
        WheelMenu.initList(aaList, 104, m_panel_items_pos_y, TextRenderer.fontAscent[1], 0, 5, 1, 0, 1);
	}

	/**
	 * Returns the selection once per confirm or change, clearing both flags, and returns -1
	 * otherwise.
	 */
	public static int takeChoice(){
		int choice = -1;
		WheelMenu.update();
		if (WheelMenu.confirmed || WheelMenu.changed){
			WheelMenu.confirmed = WheelMenu.changed = false;
			choice = WheelMenu.selected;
		}
		return choice;
	}

	public static void  paintEnviroment(Graphics graphics_, int clipY, int clipHeight){
		graphics_.setColor(0);
		graphics_.setClip( 0, clipY, 208, clipHeight);
		graphics_.setColor(0xFFA0A0A0);
		graphics_.drawRect(-2, clipY, 212, clipHeight);
	}

	/**
	 * Paints the panel laid out by setupPanel: background, header sprite, a 3 px shadow below it,
	 * a pulsing bar behind the selected row, the header text and the list.
	 */
	public static void drawPanel(Graphics g_) {
		// para pisar el fondo negro.
		g_.setColor(GameSettings.palette[0]);
		g_.fillRect(0, m_panel_pos_y, 208, m_panel_height);

		TextRenderer.drawSprite(56, 0, m_panel_pos_y, 0, 0);

		//sombras.
		g_.setColor(GameSettings.palette[1]);
		g_.fillRect(0, m_panel_pos_y + m_panel_height, 208 , 2);

		g_.setColor(GameSettings.palette[2]);
		g_.fillRect(0, m_panel_pos_y + m_panel_height + 2, 208, 1);
		// Red and green move by 4 each frame, up for 25 frames and down for the next 25. Frame 10
		// gives (140, 65, 25) and frame 35 gives (160, 85, 25).
		g_.setColor( ( Main.ms_iFrame % 50) < 25? 100 + ((Main.ms_iFrame*4) % 100) : 200 - ((Main.ms_iFrame*4) % 100),
				( Main.ms_iFrame % 50) < 25? 25 + ((Main.ms_iFrame*4) % 100) : 125 - ((Main.ms_iFrame*4) % 100), 25 );
		g_.fillRect(0, m_panel_items_pos_y + TextRenderer.fontAscent[1] * (WheelMenu.selected), 208, TextRenderer.fontAscent[1]);
		//header
		TextRenderer.drawText( g_,m_panel_header_font,Main.texts[m_panel_header_text], 104,m_panel_pos_y + TextRenderer.spriteLayouts[56][4]/2-1 ,17	);
		// Menu
		WheelMenu.paint( g_);
	}

	public final void update() {

		if ( state != nextState ) {
			enterState(nextState);
		}

		// A delayed request, set through Modo.requestDelayedState, takes effect only after render has drawn
		// one frame with the request pending.
		if (hasRequest && requestDrawn) {
			enterState( delayedState);
		}

		stateSwitch:
		switch (state) {
		case 0:
		case 1:
			{
			WheelMenu.update();
			if (WheelMenu.changed) {
				if(state == 1){
					WheelMenu.changed = false;
					if(GameCanvas.soundAvailable && WheelMenu.selected == 0){
						// Sound is forced on for the stop call and for the mapping below; only
						// entry 3 turns it off again.
						GameCanvas.soundEnabled=!GameCanvas.soundEnabled;
						GameCanvas.stopSound();
						GameCanvas.soundEnabled=true;
						// The music restarts at the new volume when the countdown at the end of
						// update reaches 1, which is the 14th update counting this one. Muting
						// sets the timer to 0, so nothing restarts.
						timer = 15;
						if(WheelMenu.itemIndex[0]==0)GameCanvas.volumeLevel = 3;
						else if(WheelMenu.itemIndex[0]==1)GameCanvas.volumeLevel = 2;
						else if(WheelMenu.itemIndex[0]==2)GameCanvas.volumeLevel = 1;
						else if(WheelMenu.itemIndex[0]==3){
							GameCanvas.soundEnabled = false;
							GameCanvas.volumeLevel  = 0;
							timer=0;
						}
					}else if(WheelMenu.selected == m_ITEMS_COUNT -2 && GameCanvas.vibrateEnabled){
						// itemIndex 0 shows on and 1 shows off, as in enterState. Turning
						// vibration on gives one vibration as feedback.
						if(GameCanvas.vibrateAllowed){
							GameCanvas.vibrateAllowed = false;
							WheelMenu.itemIndex[WheelMenu.selected] = 1;
						}else{
							GameCanvas.vibrateAllowed = true;
							WheelMenu.itemIndex[WheelMenu.selected] = 0;
							GameCanvas.vibrate();
						}
					}
				}
			} else if (WheelMenu.confirmed) {
				switch (state) {
				case 0:
					if (WheelMenu.selected == 0) {
						m_optionSel = WheelMenu.selected;
						GameSettings.locked = true;
						lastSel = WheelMenu.selected;
						GameCanvas.playSound(0, 1);
						// nextScreen may be set after the request, because the delayed state 8 is
						// entered only on a later update, after a render.
						Modo.requestDelayedState(8);
						nextScreen = 5;
					}else if (WheelMenu.selected == 1) {
						m_optionSel = WheelMenu.selected;
						GameSettings.locked = false;
						lastSel = WheelMenu.selected;
						GameCanvas.playSound(0, 1);
						Modo.requestDelayedState(8);
						nextScreen = 1;
						GameSettings.currentLevel = 0;
					} else if(WheelMenu.selected == 2){
						m_optionSel = WheelMenu.selected;
						GameSettings.locked = false;
						lastSel = WheelMenu.selected;
						GameCanvas.playSound(0, 1);
						Modo.requestDelayedState(8);
						nextScreen = 3;
						GameSettings.currentLevel = 0;
					}
					else if (WheelMenu.selected == m_ITEMS_COUNT-3){
						GameCanvas.playSound(0, 1);
						m_optionSel = WheelMenu.selected;
						requestState( 6 );
					} else if (WheelMenu.selected == m_ITEMS_COUNT-2){//ayuda
						GameCanvas.playSound(0, 1);
						m_optionSel = WheelMenu.selected;
						requestState( 5 );
					}else if (WheelMenu.selected == m_ITEMS_COUNT -1){//salir
						GameCanvas.playSound(0, 1);
						m_optionSel = WheelMenu.selected;
						requestState(4);
					} else if(GameCanvas.soundAvailable || GameCanvas.vibrateEnabled){
						if (WheelMenu.selected == m_ITEMS_COUNT-4) {//sonido
							GameCanvas.playSound(0, 1);
							m_optionSel = WheelMenu.selected;
							requestState( 1);
						}
					}
					break;
				case 1:
						m_soundSel = WheelMenu.selected;
					if (WheelMenu.selected == m_ITEMS_COUNT-1){//volver
						GameCanvas.playSound(0, 1);
						requestState(0);
					}
					break;
				default: {
					WheelMenu.confirmed = false;
				}
				}
			}
		}
		break;
		case 3:
			Main.saveData(1);
			Main.quitRequested = true;
			break;
		case 4: {
			int iUserChoice = takeChoice();
			if (iUserChoice == 0) {
				GameCanvas.playSound(0, 1);
				requestState(0);
			} else if (iUserChoice == 1)
				requestState(3);
		} break;
		case 7:
			// Any of the four volume items sets the volume and goes to the menu. Any other index
			// breaks out of the whole switch, so the panel stays open.
			WheelMenu.update();
			if (WheelMenu.confirmed) {
				switch (WheelMenu.selected) {
				case 0:
					GameCanvas.soundEnabled = true;
					GameCanvas.volumeLevel = 3;
					GameCanvas.playSound(8, 50);
					break;
				case 1:
					GameCanvas.soundEnabled = true;
					GameCanvas.volumeLevel = 2;
					GameCanvas.playSound(8, 50);
					break;
				case 2:
					GameCanvas.soundEnabled = true;
					GameCanvas.volumeLevel = 1;
					GameCanvas.playSound(8, 50);
					break;
				case 3:
					GameCanvas.soundEnabled = false;
					GameCanvas.volumeLevel  = 0;
					break;
				default:
					break stateSwitch;
				}
				requestState(0);
			}
			break;
		default:
			break;

		  } // end state switch

		  // reinicia la musica con el nuevo volumen
		  if(timer > 0){
			  timer--;
			  // Restarts the music one tick before the countdown ends, so it happens once per
			  // volume change.
			  if(timer == 1){
				  GameCanvas.stopSound();
				  GameCanvas.playSound(8, 50);
			  }
		  }
	}

	private static void drawHeader() {
			TextRenderer.drawSprite(32, 0, 0, 0, 0);
	}

	///////////////////////////////////////////////////////////////////////
	//
	// drawSoftkeys() -
	//
	public static void drawSoftkeys( int l, int r ) {
		if (l != 0)
			TextRenderer.drawSprite( l, 1, 207, 0, 0 );
		if (r != 0)
			TextRenderer.drawSprite( r, 207, 207, 0, 0 );
	}

	public static void drawProgressBar(Graphics g_) {
		int p;

		// Percent loaded. progressTotal must not be 0. Each 10 percent adds a 9-pixel segment, up to
		// ten segments inside the 101-pixel interior.
		p = TextRenderer.progressIndex * 100 / TextRenderer.progressTotal;

		g_.setColor(0xffffff);
		g_.fillRect(52, 186, 103, 12);
		g_.setColor(0x000000);
		g_.fillRect(53, 187, 101, 10);
		// Draws one 9 px segment per started 10 percent, paling from red. At 35 percent, segments
		// are drawn at x 54, 64, 74 and 84 with green and blue 0, 20, 40 and 60.
		for (int x = 0; x < p ; x += 10) {
			g_.setColor(255, x * 2 % 255, x * 2 % 255);
			g_.fillRect(54 + x, 188, 9, 8);
		}
	}

	/**
	 * While a delayed request is pending, dirty is set and softkeys are hidden. The requestDrawn
	 * flag set at the end then lets update apply the request.
	 */
	public final void render( Graphics graphics_ ) {
		if( hasRequest )
			dirty = true;

		switch( state ) {
		case 0:
		case 1:	{
			drawHeader();
			TextRenderer.drawText(graphics_, 0, Main.texts[sysTextIds[state]], 204,
					37,
					10 );//title

			WheelMenu.paint(graphics_);
			if (state != 0 && state != 7) {
				if( !hasRequest )
					drawSoftkeys( 138, 139 );
			} else if( !hasRequest )
				drawSoftkeys( 138, 0 );
			if (state == 7)
				drawPanel(graphics_);
		} break;
		case 2:
			drawProgressBar( graphics_ );
			break;
		case 4:
			drawHeader();
			drawPanel( graphics_ );
			if( !hasRequest )
				drawSoftkeys( 138, 139 );
			break;
        case 5: {
            drawHeader();
        	TextRenderer.drawText(graphics_, 0, Main.texts[sysTextIds[state]], 204,
        			37,
        			10 );//title

          	// Centres the about lines in a 171-pixel area below the title at 37, 14 pixels per
          	// line. Example: 4 lines give 37 + (171 - 56) / 2 = 94.
          	int posY = 37 + (171 - 14 * pageLabelIds[aboutPage].length) / 2;
          	// Text ids are offset by 99, so the special ids -1 and -2 read texts 98 and 97.
          	for( int line=0; line < pageLabelIds[aboutPage].length ; ++line ) {
        		TextRenderer.drawText( graphics_, 1, Main.texts[99+pageLabelIds[aboutPage][line]], 104,
        				posY + 14 * line, 5 | (pageLabelStyles[aboutPage][line]<<8) );
        	}
          	//numero de pagina
          	TextRenderer.drawText(graphics_, 0, (aboutPage + 1) + "/" + pageLabelIds.length, 104,
          			205, 9 );
          	if( !hasRequest )
          		drawSoftkeys( 141, 139 );
        } break;
		case 6:{
			drawHeader();
        	TextRenderer.drawText(graphics_, 0, Main.texts[sysTextIds[state]], 204,
        			37,
        			10 );//title
        	TextRenderer.drawParagraph( graphics_ ,
        			pageLayouts[pageIndex],
        			pageLayoutFlags[ pageIndex ],
        			10,
        			50,
        			188,
        			1,
        			11,
        			4);
        	//numero de pagina
        	TextRenderer.drawText(graphics_, 0, (pageIndex + 1) + "/" + pageLayouts.length, 104,
        			205, 9 );
        	if( !hasRequest )
        		drawSoftkeys( 141, 139 );
		}break;
		case 7:{
			drawHeader();
			WheelMenu.paint(graphics_);
			drawPanel(graphics_);
			if( !hasRequest )
				drawSoftkeys( 138, 0 );
		}break;
		default:
			break;
		} // end state switch

		  if( dirty )
			  requestDrawn = true;
	}

	////////////////////////////////////////////////////////////////////////
	//
	// checkKey()
	//

	public static boolean checkKey( int key ) {
		// Maps 0 to 5 to up, down, left, right, accept (left softkey or fire) and back (right
		// softkey). A hit clears all keys, so one press is never seen twice.
		boolean pressed;
		switch(key) {
			case 0://arriba
				pressed = GameCanvas.isGameActionDown( GameCanvas.UP, true );
				break;
			case 1://abajo
				pressed = GameCanvas.isGameActionDown( GameCanvas.DOWN, true );
				break;
			case 2://izquierda
				pressed = GameCanvas.isGameActionDown( GameCanvas.LEFT, true );
				break;
			case 3://derecha
				pressed = GameCanvas.isGameActionDown( GameCanvas.RIGHT, true );
				break;
			case 4://aceptar
				pressed = GameCanvas.consumeSoftKey(0)
							|| GameCanvas.isGameActionDown( GameCanvas.FIRE, true );
				break;
			case 5://volver
				pressed = GameCanvas.consumeSoftKey(1);
				break;
			default:
				pressed = false;
				break;
		}
		if( pressed )
			GameCanvas.clearKeys();
		return pressed;
	}

	////////////////////////////////////////////////////////////////////////
	//
	// keyPressed() - teclas de las pantallas de sonido, salida, ayuda y creditos
	//
	public final void keyPressed() {
		// Leaving a case with break reaches requestState(0) at the end, while return stays in the
		// current state.
		switch( state ) {
		case 1:
			if( checkKey( 5 ) ) {
				GameCanvas.playSound(7, 1);
				break;
			}
			return;
		case 4:
			if( checkKey( 5 ) ) {
				GameCanvas.playSound(7, 1);
				break;
			}
			return;
		case 5:
			if( checkKey( 5 ) ) {
				GameCanvas.playSound(7, 1);
				break;
			}
			// On the last about page, accept or right falls through to requestState(0) and leaves
			// About. On any other page it only advances.
			if( checkKey( 4 ) || checkKey( 3 ) ){
				if((aboutPage + 1)==pageLabelIds.length)
					break;
				aboutPage++;
				return;
			}
			if( checkKey( 2 ) ){
				aboutPage--;
				if( aboutPage<0 ){
					aboutPage = 0;
					return;
				}
				return;
			}
			if(!bFinished){
				// checkKey clears all keys once it returns true, so each key is checked only for
				// the code that expects it. Codes 0 and 2 both expect up, and codes 1 and 3 both
				// expect down. Any other key, or no key, resets the index to 0.
				boolean hitJoy =
								(sequenceCodes[sequence_index] == 0 && checkKey( 0 )) ||
								(sequenceCodes[sequence_index] == 1 && checkKey( 1 )) ||
								(sequenceCodes[sequence_index] == 2 && checkKey( 0 )) ||
								(sequenceCodes[sequence_index] == 3 && checkKey( 1 ));

				// For example, up, down, up, up leaves the index at 0, because the fourth code
				// expects down.
				sequence_index = ((hitJoy)) ? sequence_index + 1 : 0;

				// When the full 12-key sequence is entered, levelCount becomes 6 and bFinished
				// stops any further matching for as long as the class stays loaded.
				if (sequence_index == sequenceCodes.length) {
					GameSettings.levelCount = 6;
					bFinished = true;
					return;
				}
			}
			return;
		case 6:
			if( checkKey( 5 ) ) {
				requestState(0);
				GameCanvas.playSound(7, 1);
				return;
			}
			// On the last page, break leads to the final requestState(0).
			if( checkKey( 4 ) || checkKey( 3 ) ){
				if( ( pageIndex + 1 ) == pageLayouts.length )
					break;
				pageIndex++;
				return;
			}
			if( checkKey( 2 ) ){
				pageIndex--;
				if( pageIndex < 0 ){
					pageIndex = 0;
					return;
				}
			}
			return;
		default:
			return;

		} // end state switch
		requestState(0);
	}

}
