/*
 * A falling-block arcade sketch: each block carries an arrow image and key code, drops into a
 * random column of a 5 by 6 grid, and is destroyed for two points when its arrow key is freshly
 * pressed while it rests on the bottom row. Each draw call paints the pause screen, toggles pause
 * on a fresh space or P press, then updates and renders Game before UI while unpaused. At the end
 * of the frame it stores the mouse and key state so buttons and keys can detect presses and
 * releases. Game rebuilds its occupancy board every update. Reaching zero score or spawning into a
 * crowded column stops the game, and a fresh Game replaces it after one second.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class flaildrop extends PApplet {
	class Screen {
		public Screen () {}
		public void update () {}
		public void render () {}
	}
	class UI extends Screen {
		class Button {
			Rectangle bounds;
			PImage image;
			int size = 12;
			boolean pressed = false;
			boolean clicked = false;
			boolean hovered = false;
			public Button (Rectangle bounds, String path) {
				this.bounds = bounds;
				this.image = loadImage(path);
			}
			public void update () {
				this.pressed = false;
				this.clicked = false;
				this.hovered = false;
				// A click is recorded on the frame the mouse is released inside the bounds,
				// because mousePressedPreviously still holds last frame's state. draw resets the
				// cursor to ARROW before the updates, so HAND only persists while a button is
				// hovered.
				if (this.bounds.contains(mouseX, mouseY)) {
					hovered = true;
					cursor(HAND);
					if (mousePressed) pressed = true;
					else if (mousePressedPreviously) this.clicked = true;
				}
			}
			public void render () {
				if (hovered) {
					fill(yellow);
					noStroke();
					rect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, 5);	
				}
				imageMode(CORNER);
				image(this.image, this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			}
		}
		Button buttons[];
		PImage bg;
		public UI () {
			this.bg = loadImage("bg.png");
			this.buttons = new Button[2];
			this.buttons[0] = new Button(new Rectangle(0, height-42, 40, 40), "mus.png");
			this.buttons[1] = new Button(new Rectangle(40, height-42, 40, 40), "dollaz.png");
		}
		public void update () {
			for (int i=0; i<this.buttons.length; i++) this.buttons[i].update();
			// Button 0 flips sound, and the theme resumes looping or pauses at once to match.
			if (this.buttons[0].clicked) {
				sound = !sound;
				if (sound) theme.loop();
				else theme.pause();
			}
			if (this.buttons[1].clicked) {
				try {
					Desktop.getDesktop().browse(new URL("http://www.studio.example/").toURI());
				} catch (Exception e) { println("could not open studio.example in default browser."); }
			}
		}
		public void render () {
			image(this.bg, 0, 0, width, height);
			for (int i=0; i<this.buttons.length; i++) this.buttons[i].render();
			textAlign(CENTER);
			fill(yellow);
			textSize(32);
			text(game.score, width/2, height - 5);
		}
	}
	class Game extends Screen {
		class Block {
			PImage image;
			boolean bottomRow;
			int x, y, code;
			boolean dead;
			int timeSinceDead;
			public Block (String path, int code, int x) { 
				this.dead = false;
				this.timeSinceDead = 0;
				this.image = loadImage(path);
				this.bottomRow = false;
				this.y = 0;
				this.x = x;
				this.code = code;
			}
			public void update () {
				println(this.x + ", " + this.y);
				if (dead) {
					this.timeSinceDead++;
				} else {
					boolean moving = true;	
					// Game.update clears the whole board before blocks update in list order, so a
					// block only sees cells marked by blocks updated earlier in the same frame.
					game.board[this.x][this.y] = false;
					
					// a block stops on the bottom row or on top of an occupied cell
					if (this.y >= game.board[this.x].length-1) {
						moving = false;
						// A matching fresh press adds two, but Game.update has already subtracted
						// one for it, so the net gain is one.
						if (keyPressed && !keyPressedPreviously && keyCode == this.code) {
							dead = true;
							game.score+=2;
						}
					} else if (game.board[this.x][this.y+1]) {
						moving = false;
					}
					// A free block falls one row every 16 frames.
					if (moving && frameCount%16==0) this.y++;
					game.board[this.x][this.y] = true;
				}
			}
			public void render () {
				imageMode(CENTER);
				if (this.dead) {
					image(splosion, game.bounds.x + this.x * size + size/2, (this.y-1) * size + size/2 - this.timeSinceDead*4, size, size);
				}
				// The shrink is 5 pixels per dead frame. Removal happens once timeSinceDead passes
				// 5, so the last drawn size is 40 - 25 = 15.
				image(this.image, game.bounds.x + this.x * size + size/2, (this.y-1) * size + size/2 - this.timeSinceDead*5, size-(5*this.timeSinceDead), size-(5*this.timeSinceDead));
				imageMode(CORNER);
			}
		}
		ArrayList<Block> blocks;
		Rectangle bounds;
		boolean board[][];
		final int size = 40;
		boolean running;
		long timeStopped = 0;
		final String dirs[] = {
			"right",
			"up", 
			"left",
			"down"
		};
		final int codes[] = {
			RIGHT,
			UP,
			LEFT,
			DOWN
		};
		float count = 0;
		float inc = 1;
		int score;
		public Game () {
			this.blocks = new ArrayList<Block>();
			// Only bounds.x is used, as the left edge of the columns: 300/6 = 50.
			this.bounds = new Rectangle(width/6, 0, width*2/3, height*2/3);
			this.board = new boolean[5][6];
			this.running = true;
			this.score = 10;
		}
		public void update () {
			if (!this.running) {
				if (millis()-timeStopped > 1000) {
					game = new Game();
				}
				return;
			}
			// Every fresh key press costs a point, whether or not it hits a block.
			if (keyPressed && !keyPressedPreviously) score--;
			count+=inc;
			// Clearing here lets each block re-mark its current cell, so destroyed blocks stop
			// occupying the grid.
			for (int i=0; i<this.board.length; i++) for (int j=0; j<this.board[i].length; j++) this.board[i][j] = false;
			for (int i=0; i<this.blocks.size(); i++) this.blocks.get(i).update();
			if (score <= 0) {
				score = 0;
				gameOver();
			}
			// Iterating backwards keeps indices valid while removing.
			for (int i=this.blocks.size()-1; i>=0; i--) {
				if (this.blocks.get(i).dead && this.blocks.get(i).timeSinceDead > 5) {
					this.blocks.remove(i);
				}
			}
			if (frameCount % 120 == 0) newBlock();
			// count grows by inc each update and inc rises by 0.025 per spawn, so spawns come
			// after 101 frames at first, then about 98.
			if (count > 100) {
				newBlock();
				count = 0;
				inc += 0.025f;
			}
			println(this.blocks.size());
		}
		public void render () {
			image(gameBg, 0, 0, width, height);
			for (int i=0; i<this.blocks.size(); i++) this.blocks.get(i).render();
		}
		public void newBlock () {
			int column = (int)random(this.board.length);
			int n = 0;
			for (int j=0; j<this.blocks.size(); j++) if (this.blocks.get(j).x == column) n++;
			// Five blocks already in a six-row column end the game, and the new block is still
			// added.
			if (n >= board[column].length-1) gameOver();
			int dir = (int)random(codes.length);
			this.blocks.add(new Block(dirs[dir] + ".png", codes[dir], column));
		}
		public void gameOver () {
			this.running = false;
			timeStopped = millis();
		}
	}
	boolean paused = true;
	UI ui;
	Game game;
	boolean mousePressedPreviously = false;
	boolean keyPressedPreviously = false;
	final int yellow = color(255, 216, 0);
	final int orange = color(255, 106, 0);
	boolean sound = true;
	Minim minim;
	AudioPlayer theme;
	PImage loseScreen;
	PImage gameBg;
	PImage splosion;
	PImage pauseScreen;
	public void setup() {
		size(300, 300);
		noSmooth();
		this.loseScreen = loadImage("fail.png");
		this.gameBg = loadImage("gamebg.png");
		this.splosion = loadImage("splosion.png");
		this.pauseScreen = loadImage("pause.png");
		this.minim = new Minim(this);
		this.theme = this.minim.loadFile("theme.wav");
		this.ui = new UI();
		this.game = new Game();
		// The first game starts at 11 points, while games recreated after a loss start at 10.
		game.score++;
	}
	public void draw () {
		image(pauseScreen, 0, 0, width, height);
		fill(yellow, 125+cos(frameCount/10f)*125);
		textAlign(CENTER);
		textSize(48);
		text("Press Space", width/2, height-10-8);
		if (keyPressed && !keyPressedPreviously) {
			// && binds tighter than ||, so a fresh space press toggles as well as P.
			if (keyPressed && (key == 'p' || key == 'P') || key == ' ') {
				paused = !paused;
				if (paused)theme.pause();
				else if (sound) theme.loop();
			}
		}
		cursor(ARROW);
		if (!paused) {
			this.game.update();
			this.game.render();
			this.ui.update();
			this.ui.render();
			if (!game.running) image(loseScreen, 0, 0, width, height);
		}
		fill(255, 255, 0);
		textAlign(LEFT);
		textSize(10);
		text(PApplet.parseInt(frameRate) + " FPS", 2, 11);
		// These copies must be taken last so the next frame's edge checks compare against this
		// frame.
		this.mousePressedPreviously = this.mousePressed;
		this.keyPressedPreviously = this.keyPressed;
	}
	public int sketchWidth () {
		return 300;
	}
	public int sketchHeight () {
		return 300;
	}
	public static void main (String[] args)	{
		PApplet.main(new String[] { "flaildrop" });
	}
}
