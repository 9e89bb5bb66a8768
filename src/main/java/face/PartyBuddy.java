/*
 * Runs a transparent, always-on-top, full-screen window where double-clicks add bouncing heads,
 * pizzas or burgers that can be dragged, spun and mirrored. A timer thread advances every head
 * about every 16 ms and repaints, while the Swing thread adds heads and handles input, so both
 * share the synchronized lists of heads and light beams. Tenth head starts looping MIDI music and
 * sets every head dancing; past fourteen heads coloured beams are redrawn every thirty ticks, and
 * past nineteen a sign slides down and pulses. The nearest head to a mouse press becomes the one
 * that keys and drags act on.
 */
package face;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PartyBuddy extends JFrame {
	Random rand = new Random();
	
	private static final long serialVersionUID = 1L;
	
	static BufferedImage face1, face2, face3;
	static BufferedImage piz1, piz2, piz3;
	static BufferedImage burg1, burg2, burg3;
	static BufferedImage sign;
	Sequencer sequencer;
	String[] jams = new String[] {
			"dogs.mid",
			"heat.mid",
			"jam.mid",
			"lavida.mid",
			"love.mid",
			"rhythm.mid",
			"theworld.mid",
	};
	int currentJam;
	PopupMenu clickMenu;
	/**
	 * Shared by the timer thread (update, size checks) and the Swing thread (addHead, paint, hit
	 * testing).
	 */
	List<FacePan> faces = Collections.synchronizedList(new ArrayList<FacePan>());
	/**
	 * Set as a side effect of findClosestFace; key and drag handlers act on it.
	 */
	FacePan lastFace;
	private Dimension screen;
	/**
	 * Counts down from 29 once the party is rave-sized; each wrap to 29 redraws the beams and
	 * drives the sign's pulse.
	 */
	int ravetime=0;
	List<LightLine> lightshow = Collections.synchronizedList(new ArrayList<LightLine>());

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new PartyBuddy();
			}
		});
	}

	/**
	 * Create the frame.
	 */
	PartyBuddy() {
		setUndecorated(true);
		// A fully transparent background lets the desktop show through everywhere no head is
		// drawn.
		setBackground(new Color(0, 0, 0, 0));
		setAlwaysOnTop(true);
		setFocusableWindowState(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent eve) {
				System.exit(0);
			}
		});
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(screen);
		setVisible(true);
		
		addListeners();
		
		clickMenu = new PopupMenu();
		MenuItem item = new MenuItem();
		item.setLabel("I want to get off Mr. Rowan's Wild Ride");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				System.exit(0);
			}
		});
		clickMenu.add(item);
		add(clickMenu);
		
		
		Timer t = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {	
				Iterator<FacePan> fit = faces.iterator();
				try {
					while (fit.hasNext()) {
						FacePan f = fit.next();
						f.update();
					}
				} catch (ConcurrentModificationException e) {
				}
				
				// More than 14 heads: every 30th tick (29 down to 0, then reset) a fresh set of
				// beams replaces the old one.
				if (faces.size() > 14) {
					if (--ravetime < 0) {
						ravetime = 29;
						// Paint copies the beams under the same lock.
						synchronized (lightshow) {
							rave();
						}
					}
				}
				
				// Sign moves from y = -160 down to 160 at one pixel per tick, and its scale
				// follows ravetime: 0.71 + 0.01 × 29 = 1.00 right after a rave, shrinking to 0.71
				// just before the next.
				if (faces.size() > 19) {
					if (partysign < 160)
						partysign++;
					partyscale = 0.71f + 0.01f*ravetime;
				}
				
				
				repaint();
			}
		};
		// No initial delay, then a 16 ms period, roughly 60 ticks a second.
		t.schedule(tt, 0, 16);
		
		addHead();
		
		// Music only starts at the tenth head; this just picks the first song at random.
		currentJam = rand.nextInt(jams.length);
		try {
			sequencer = MidiSystem.getSequencer();
		} catch (MidiUnavailableException e) {
			e.printStackTrace();
		}
		
	}

	public void setJam() {
		// Without a sequencer (no MIDI device) the party goes on without a song.
		if (sequencer == null)
			return;
		try (InputStream song = PartyBuddy.class.getResourceAsStream(jams[currentJam])) {
			Sequence seq = MidiSystem.getSequence(song);
			// A running sequencer is stopped and closed first so the new song replaces the old one
			// instead of failing to reopen.
			if (sequencer.isRunning()) {
				sequencer.stop();
				sequencer.close();
			}
			
		    sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
		    
		    sequencer.open();
			sequencer.setSequence(seq);
			
			sequencer.start();
		} catch (InvalidMidiDataException | IOException
				| MidiUnavailableException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Linear scan by pixel distance; a strictly smaller distance wins, so ties keep the earlier
	 * head. With no heads it returns whatever lastFace already held.
	 */
	public FacePan findClosestFace(Point p) {
		
		double bestDist = Double.MAX_VALUE;
		Iterator<FacePan> fit = faces.iterator();
		while (fit.hasNext()) {
			FacePan f = fit.next();
			double d = p.distance(f.getLoc());
			if (d < bestDist) {
				lastFace = f;
				bestDist = d;
			}
		}
		return lastFace;
	}

	private void addListeners() {
		addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent eve) {
				switch (eve.getKeyCode()) {
				case KeyEvent.VK_F:
					lastFace.flip = !lastFace.flip;
					break;
				case KeyEvent.VK_OPEN_BRACKET:
					lastFace.rot+=8;
					break;
				case KeyEvent.VK_CLOSE_BRACKET:
					lastFace.rot-=8;
					break;
				}
			}
			
		});
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent eve) {
				if (eve.isPopupTrigger())
					clickMenu.show(eve.getComponent(), eve.getX(), eve.getY());

				// Every press, popup or not, grabs the nearest head and records where on it the
				// pointer landed.
				findClosestFace(eve.getPoint()).mousePressed(eve);
			}

			@Override
			public void mouseClicked(MouseEvent eve) {
				if (eve.getClickCount() == 2) {
					addHead();
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent eve) {
				if (eve.isPopupTrigger())
					clickMenu.show(eve.getComponent(), eve.getX(), eve.getY());
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent evt) {
				lastFace.mouseDragged(evt);
			}
		});
	}

	/**
	 * Heads 1 to 4 are always faces, 5 to 9 are a face or pizza, and from 10 on any of the three
	 * sprites; from the tenth on, each head dances.
	 */
	protected void addHead() {
		FacePan nh = new FacePan();
		faces.add(nh);
		validate();
		// Only when the count reaches exactly 10 does the music start and the song-change menu
		// entry appear, so both happen once.
		if (faces.size() == 10) {
			setJam();
			MenuItem jamItem = new MenuItem();
			jamItem.setLabel("I need a fresh jam");
			jamItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Cycles through the songs and wraps, e.g. index 6 of 7 goes back to 0.
					currentJam = (currentJam + 1) % jams.length;
					setJam();
				}
			});
			clickMenu.add(jamItem);
			// lets start up the party
			Iterator<FacePan> fit = faces.iterator();
			while (fit.hasNext()) {
				FacePan f = fit.next();
				f.dance();
			}
		} else if (faces.size() > 10) {
			nh.dance();
		}
		
		if (faces.size() > 9) {
			nh.sprit = rand.nextInt(3);
		} else if (faces.size() > 4) {
			nh.sprit = rand.nextInt(2);
		}
	}

	private class FacePan {

		int fc = 0;
		boolean flip = true;
		float rot;
		float rotsped = 0;
		int sprit = 0;
		/**
		 * Position is kept in hundredths of a pixel, so velocities and gravity can be fractional;
		 * a posX of 51234 draws at x 512.
		 */
		int posX = 0, posY = 0;
		int clickX = 0, clickY = 0;
		/**
		 * Velocities in hundredths of a pixel per tick.
		 */
		int xv = 0, yv = 0;

		/**
		 * 0 leaves the head still apart from spinning; 1 makes it fall and bounce.
		 */
		int state;

		FacePan() {
			posX = rand.nextInt(screen.width*100);
			posY = rand.nextInt(screen.height*100);
		}

		public void dance() {

			// Spin of 2/3 to 11/3 degrees per tick, in a random direction; half of dancers also
			// start falling.
			rotsped = (rand.nextInt(10) + 2) / 3f;
			if (rand.nextBoolean()) {
				rotsped = -rotsped;
			}
			flip = rand.nextBoolean();
			double chance = rand.nextDouble();
			if (chance < 0.5) {
				state = 1;
			}


		}

		public void update() {
			switch (state) {
			case 1:
				// Below the bottom edge the vertical speed reverses; otherwise gravity adds 0.45
				// px per tick each tick.
				if (posY > screen.height*100) {
					yv = -yv;
				} else {
					yv += 45;
				}
				break;

			default:
				break;
			}

			rot += rotsped;
			posX += xv;
			posY += yv;
		}

		public void draw(Graphics2D g2d) {
			AffineTransform trans = new AffineTransform();
			trans.translate(-face1.getWidth() / 2, -face1.getHeight() / 2);
			trans.translate(posX/100, posY/100);
			// Rotation is about the point (160, 120) in image space, and a flip mirrors the image
			// across a 320-pixel width.
			trans.rotate(rot * Math.PI / 180, 160, 120);

			
			if (flip) {
				trans.translate(320, 0);
				trans.scale(-1, 1);
			}
			BufferedImage[] frames = { face1, face2, face3, piz1, piz2, piz3, burg1, burg2, burg3 };
			// fc runs 0 to 11, so fc/4 holds each of the three animation frames for four paints;
			// sprit picks the row, e.g. sprit 2 with fc 9 gives index 8, the third burger frame.
			g2d.drawImage(frames[(fc/4)+sprit*3], trans, null);
			fc++;
			if (fc >= 12)
				fc = 0;
		}

		public void mousePressed(MouseEvent e) {
			// Stores the grab offset in hundredths and stops the head, so a drag keeps the same
			// spot under the pointer.
			clickX = e.getX()*100 - posX;
			clickY = e.getY()*100 - posY;
			yv = 0;
			xv = 0;
		}

		public void mouseDragged(MouseEvent evt) {
			posX = -clickX+evt.getXOnScreen()*100;
			posY = -clickY+evt.getYOnScreen()*100;
		
		}

		public Point getLoc() {
			return new Point(posX/100,posY/100);
		}
	}
    
    /**
     * Vertical centre of the sign in pixels; it starts off-screen above the top edge.
     */
    int partysign = -160;
    float partyscale = 1.0f;
    
    @Override
	public void paint(Graphics g) {
		super.paint(g);

		Iterator<FacePan> fit = faces.iterator();

		while (fit.hasNext()) {
			FacePan f = fit.next();
			f.draw((Graphics2D) g);
		}
		
		// Copied under the list's lock, which the timer holds through rave, so no half set is drawn.
		Iterator<LightLine> lit = new ArrayList<LightLine>(lightshow).iterator();
		while (lit.hasNext()) {
			LightLine ll = lit.next();
			// Each beam gets its own graphics copy so its colour, stroke width and 60% opacity do
			// not leak into the sign or later frames.
			Graphics2D beam = (Graphics2D) g.create();
			ll.draw(beam);
			beam.dispose();
		}
		
		Graphics2D g2d = (Graphics2D) g.create();
		AffineTransform trans = new AffineTransform();
		trans.translate(screen.width/2, partysign);
		trans.scale(partyscale, partyscale);
		trans.translate(-sign.getWidth()/2, -sign.getHeight()/2);
		g2d.drawImage(sign, trans, null);
		g2d.dispose();
	}
	
	
	static {

		try {
			face1 = ImageIO.read(PartyBuddy.class.getResourceAsStream("face.png"));
			face2 = ImageIO.read(PartyBuddy.class.getResourceAsStream("face2.png"));
			face3 = ImageIO.read(PartyBuddy.class.getResourceAsStream("face3.png"));
			piz1 = ImageIO.read(PartyBuddy.class.getResourceAsStream("pizza1.png"));
			piz2 = ImageIO.read(PartyBuddy.class.getResourceAsStream("pizza2.png"));
			piz3 = ImageIO.read(PartyBuddy.class.getResourceAsStream("pizza3.png"));
			burg1 = ImageIO.read(PartyBuddy.class.getResourceAsStream("burg1.png"));
			burg2 = ImageIO.read(PartyBuddy.class.getResourceAsStream("burg2.png"));
			burg3 = ImageIO.read(PartyBuddy.class.getResourceAsStream("burg3.png"));
			sign = ImageIO.read(PartyBuddy.class.getResourceAsStream("partytime.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds ten beams: five from the bottom-left corner to top points between x 20 and mid-screen
	 * + 19, five from the bottom-right corner to top points between mid-screen − 20 and the right
	 * edge − 21.
	 */
	private void rave(){
		lightshow.clear();
		int sx, sy, fx, fy;
		
		int screenhalfw = screen.width / 2;
		for (int i=0; i < 5; i++) {
			sx = 0;
			sy = screen.height;
			fy = 0;
			fx = rand.nextInt(screenhalfw) + 20;
			lightshow.add(new LightLine(sx, sy, fx, fy));
		}
		for (int i= 0; i < 5; i++) {
			sx = screen.width;
			sy = screen.height;
			fy = 0;
			fx = rand.nextInt(screenhalfw) - 20 + screenhalfw;
			lightshow.add(new LightLine(sx, sy, fx, fy));
		}
	}

	private class LightLine {

		int x1, y1;
		int x2, y2;
		Color col;
		int width;
		LightLine (int xx1, int yy1, int xx2, int yy2) {
			x1 = xx1;
			x2 = xx2;
			y1 = yy1;
			y2 = yy2;
			
			// Beam width ranges over 4 to 11 pixels, with one of five hex colours picked at
			// random.
			width = rand.nextInt(8)+4;
			
			String[] cols = new String[] { "0xFF21AD", "0x31FF1E", "0x31FFFF", "0xFFE256", "0x9114FF" };
			
			col = Color.decode(cols[rand.nextInt(cols.length)]);
			
		}
		
		public void draw(Graphics2D g2d) {
			g2d.setColor(col);
			g2d.setStroke(new BasicStroke(width));
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			g2d.drawLine(x1, y1, x2, y2);
		}
	}
}
