/*
 * Plays eight-ball pool as an AWT applet. init sets up balls, images, sounds and the menu. start
 * launches a thread whose run loads ball frame data and then repeats updateGame and paintFrame
 * about every 50 ms, drawing into an offscreen image that paint copies out. Mouse and key handlers
 * aim, set power and spin, place the cue ball and call shoot; simulatePhysics then moves and
 * collides balls until checkAtRest finds them still and nextTurn applies the shot's score. In
 * single-player mode updateAim plays player one in stages. updateGame, paintFrame, paint and the
 * mouse press, drag and release handlers synchronize on the applet.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.swing.SwingUtilities;

/* Pool game applet. */
public class pool extends Applet implements Runnable, MouseListener, MouseMotionListener, KeyListener, ActionListener
{
   ///////////////////////////////////////////////////////////////////////////
   //                 definition of costants and variables                  //
   ///////////////////////////////////////////////////////////////////////////

   // coordinates and dimensions

   final Dimension appletSize=new Dimension(640,380);

   /**
    * Screen rectangle of the table picture; most layout rectangles and points below are computed
    * from it, so moving or resizing it moves the felt, score bar, button and meters with it.
    */
   final Rectangle boardBounds = new Rectangle(10,10,540,300);
   /**
    * Felt area at (29,34), 500x250. This code treats each ball's x,y as its centre measured from
    * this rectangle's corner, and the cushions sit ballRadius inside its edges.
    */
   final Rectangle tableArea = new Rectangle(boardBounds.x+19,boardBounds.y+24,500,250);
   final int cushionCount=4;
   /**
    * Counts object balls only: the balls array holds ballTotal+1 entries and the cue ball takes
    * the last one, index 15.
    */
   final short ballTotal=15;
   /**
    * The 18x18 pixel arrays and Ball masks are indexed with ballDiameter, so these sizes and the
    * mask data have to match.
    */
   final short ballRadius=9,ballDiameter=18;
   /**
    * Score bar under the board at (110,322), 340x22; potted balls roll along it and settle in
    * slots.
    */
   final Rectangle shotBarBounds = new Rectangle(boardBounds.x+100,boardBounds.y+boardBounds.height+12,boardBounds.width-200,22);
   /**
    * A sunk ball enters the bar at shotBarMinX = 128; shotBarMaxX = 430 is the first, rightmost
    * slot, and later slots follow leftwards one diameter apart.
    */
   final short shotBarMinX=(short)(shotBarBounds.x+ballDiameter),
   shotBarMaxX=(short)(shotBarBounds.x+shotBarBounds.width-ballDiameter-2);
   /**
    * Start/Stop button at (560,10), 60x28; mousePressed tests it before any other click target.
    */
   final Rectangle menuButtonBounds = new Rectangle(boardBounds.x+boardBounds.width+10,boardBounds.y,60,28);
   /**
    * Centre of the spin widget at (590,88); clicks within 15 px of it move spinPoint, and shoot
    * turns that offset into extra cue ball velocity.
    */
   final Point spinCenter = new Point(menuButtonBounds.x+menuButtonBounds.width/2,menuButtonBounds.y+menuButtonBounds.height+50);
   /**
    * Power meter at (570,132), 36x202; its height of 2*maxPower+2 lets drawPowerMeter show 2 px of
    * gradient per power unit.
    */
   final Rectangle powerMeterBounds = new Rectangle(menuButtonBounds.x+10,shotBarBounds.y+shotBarBounds.height-212,36,202);
   final Rectangle statusBarBounds = new Rectangle(1,appletSize.height-22,appletSize.width-2,20);
   /**
    * Adding (20,25), the felt corner minus ballRadius, to a ball's centre gives the top-left
    * corner of its 18x18 image on screen.
    */
   final Point tableOffset = new Point(tableArea.x-ballRadius,tableArea.y-ballRadius);
   /**
    * Corner pockets catch a ball centre within 12 px of the pocket centre; pocketSize/3 = 4 also
    * shifts the pocket drawing spots.
    */
   final short pocketSize=12;
   final Font labelFont = new Font(fontName,Font.BOLD,10);
   /**
    * Top of the first rack column, (400,89); resetState builds columns of 5, 4, 3, 2 and 1 balls
    * leftwards from here.
    */
   final Point rackStart = new Point(tableArea.width-100,(tableArea.height-90)/2+9);
   /**
    * Cue ball start, (100,125); x=100 is also the line along which the ball may be slid before a
    * shot.
    */
   final Point cueStartPoint = new Point(100,tableArea.height/2);
   final Color backgroundColor = new Color(0x8080FF);

   // ball colors
   private final int[] ballColors = {
      0xFFE0C020,0xFF2040C0,0xFFD02020,0xFF602090,0xFFE07010,0xFF108040,0xFF802020,
      0xFF101010,
      0xFFE0C020,0xFF2040C0,0xFFD02020,0xFF602090,0xFFE07010,0xFF108040,0xFF802020};

   /**
    * One degree in radians: the step of arrow-key turns and, doubled, of the computer's turn per
    * frame.
    */
   final double degreesToRadians=Math.PI/180;
   final short spinStep=72;
   /**
    * Upper limit of shotPower; the break shot doubles the applied power, so the cue ball can start
    * at 200.
    */
   final short maxPower=100;
   /**
    * maxCollisionTime is one simulation step (collisionTime ignores later contacts and advanceBall
    * uses it as a full move); restVelocity is the per-axis speed at or below which checkAtRest
    * stops a ball; epsilonTime is the root-sum threshold for overlapping balls in both contact
    * solvers.
    */
   final double maxCollisionTime=0.72,restVelocity=1.3888888888888888,epsilonTime=0.04;


   // objects and arrays
   Ball[] balls;
   /**
    * The cue ball is a Ball subtype, since it is stored in balls[ballTotal]; only it carries the
    * pending spin velocity and kick flag used by shoot and moveBall.
    */
   TileState cueBall;
   /**
    * Sample images for the player panels, built in createImages from ball 0 (a solid) and ball 10
    * (a stripe).
    */
   Ball leftPlayerBall,rightPlayerBall;
   Image spinBallImage,powerGradientImage,ballShadowImage;
   PopupMenu contextMenu;
   /**
    * Cue ball placement mode: 10 = may be slid along the start line, 20 = placeable after a potted
    * cue ball, 11/21/22 = being dragged (22 anywhere on the felt), 0 = no placement. shoot sets it
    * to 0.
    */
   byte shotMode;
   /**
    * Shot direction in radians with y pointing up: the cue ball moves along (cos, -sin) in table
    * coordinates, so 0 is towards the right cushion and PI/2 towards the top one.
    */
   double cueAngle;
   /**
    * Object ball path from computeAim in table coordinates; drawAim adds tableOffset+ballRadius to
    * draw it.
    */
   Point aimStartPoint,aimEndPoint;
   /**
    * Cue ball path to the ghost ball, stored already in screen coordinates; predictEndPoint.x == 0
    * means no line is drawn.
    */
   Point predictStartPoint,predictEndPoint;
   /**
    * Deflection mark beside the ghost ball in screen coordinates; bounceStartPoint.x == 0 means a
    * straight hit and no mark.
    */
   Point bounceStartPoint,bounceEndPoint;
   /**
    * cueShaftPolygon is the short white piece next to the ball, cueTipPolygon the long dark part;
    * both hold screen coordinates, and isInsideCue tests only the long one.
    */
   Polygon cueTipPolygon,cueShaftPolygon;

   // game related variables
   volatile boolean cueReady;
   /**
    * aimChanged makes drawCueStick rebuild the polygons and drawAim recompute the guides;
    * shotTaken stays true from shoot until checkAtRest finds the balls still; physicsPending tells
    * paintFrame the game thread moved balls this frame; ballPotted makes the score bar redraw.
    */
   boolean powerChanged,powerAdjusted,aimChanged,shotTaken,
   cuePressed,eightBallNext,breakShot,gameStarted,gameActive,loaded,powerMeterDragging,
   powerRising,cueGrabbed,singlePlayer,physicsPending,ballPotted;
   /**
    * Asks the next paintFrame for a full drawScene instead of redrawing only the cached table
    * area; paintFrame clears it when done.
    */
   public boolean repaintNeeded;
   /**
    * Options whose defaults init sets: sound on, guide lines on, free cue ball placement off.
    */
   boolean soundEnabled,showGhostLine,cueBallAnywhere,aimValid;

   // other objects and primitive data types
   int blinkTimer,pressX,pressY;
   /**
    * Text drawn by drawStatusBar; resetState in init sets it before the first drawScene reads it.
    */
   String statusText;

   /**
    * 0..maxPower; drawn as 2 px per unit on the meter and used by shoot as the cue ball's speed.
    */
   short shotPower;
   /**
    * Point picked on the spin widget; checkAtRest puts it back on spinCenter after every shot.
    */
   Point spinPoint=new Point(spinCenter.x,spinCenter.y);
   /**
    * Ghost ball centre from computeAim, in table coordinates.
    */
   int ghostBallX=0,ghostBallY=0;
   /**
    * x of the next free score bar slot: starts at 430 and drops by ballDiameter each time a ball
    * settles.
    */
   short sinkSlotX;
   /**
    * 0 = open table, 1 = player one has the solids (indexes 0-6), 2 = player one has the stripes
    * (8-14); player two always has the other group.
    */
   byte ballGroup;
   /**
    * Pocket (0-5) of the last ball potted while the eight ball was due; nextTurn compares it with
    * calledPocket.
    */
   byte lastPocketIndex;
   /**
    * Tally of the current shot built by scorePocket (+1 per counted ball, -20 cue ball, -40 eight
    * ball); shoot clears it and nextTurn reads it.
    */
   byte score;
   /**
    * Each group count starts at 7. currentPlayer is 1 or 2, or 0 before a game; nextPlayer holds
    * the winner once a game ends.
    */
   byte remainingStripes,remainingSolids,currentPlayer,nextPlayer;
   /**
    * Pocket (0-5) chosen for the eight ball by callPocket or by the computer; resetState sets it
    * to 2.
    */
   byte calledPocket;

   // left and right player variables
   final Point leftPlayerPoint=new Point(boardBounds.x+40,boardBounds.y+boardBounds.height+21),
      rightPlayerPoint=new Point(boardBounds.x+boardBounds.width-40,boardBounds.y+boardBounds.height+21);
   /**
    * Indexed by panel state % 2; init loads them from names built as prefix + index + suffix.
    */
   Image[] playerImages;
   private final int playerCount=2;
   /**
    * Each cycles 0..3 on clicks; state % 2 picks the picture and states 2 and 3 draw it mirrored.
    */
   byte leftPlayerState,rightPlayerState;

   // data stream, object frame renderer, table scene and player images
   InputStream dataStream;
   /**
    * Receives each ball's unpacked frame data from readFrame.
    */
   GlobeRenderer frameRenderer;
   /**
    * tableBuffer holds the felt plus a 4 px border, so during a shot paintFrame can wipe the ball
    * area without drawing the whole scene.
    */
   Image offscreenImage,tableImage,tableBuffer,humanIcon;
   MediaTracker mediaTracker;

   // sounds, loaded in init()
   AudioClip collisionSound=null,
             pocketSound=null;

   // miscellaneous buffers and threading
   Graphics bufferGraphics;
   /**
    * Thread running the game loop; run keeps looping only while this field still refers to the
    * thread running it.
    */
   Thread gameThread;

   // pocket positions, offsets and drawing positions
   final int[] pocketCenters = {
      5,5,
      tableArea.width-5,5,
      5,tableArea.height-5,
      tableArea.width-5,tableArea.height-5,
      tableArea.width/2,0,
      tableArea.width/2,tableArea.height};

   // the arrow's tip (20 px below ux,uy) on the pocket's centre
   final int[] pocketOffsets = {
      ballRadius,ballRadius-20,
      ballRadius,ballRadius-20,
      ballRadius,ballRadius-20,
      ballRadius,ballRadius-20,
      ballRadius,ballRadius-20,
      ballRadius,ballRadius-20};

   /**
    * Screen top-left corners (x,y pairs) where a ball in state 3 is drawn over its pocket: pocket
    * 0 at (25,30), pocket 1 at (515,30), the middle pockets at x = 279.
    */
   final int[] pocketDrawPositions = {
      tableArea.x-pocketSize/3,
      tableArea.y-pocketSize/3,
      tableArea.x+tableArea.width+pocketSize/3-18,
      tableArea.y-pocketSize/3,
      tableArea.x-pocketSize/3,
      tableArea.y+tableArea.height+pocketSize/3-18,
      tableArea.x+tableArea.width+pocketSize/3-18,
      tableArea.y+tableArea.height+pocketSize/3-18,
      tableArea.x+tableArea.width/2,
      tableArea.y-pocketSize/3,
      tableArea.x+tableArea.width/2,
      tableArea.y+tableArea.height+pocketSize/3-18};

   /**
    * cueGap is the gap in px between ball edge and cue tip; messageIndex rotates the three tip
    * messages in nextTurn.
    */
   int cueGap = 3, messageIndex = 0;
   /**
    * Stage of the computer's turn in updateAim: 0 choose the target group, 1 look for a pot, 2
    * turn the cue, 3 charge and shoot.
    */
   int aimStage = 0;
   /**
    * cueAngle as it was when the computer's turn began; restored after the pot search.
    */
   double savedCueAngle;
   /**
    * Ball range the computer plays at: 100 = all, 1 = solids, 12 = stripes, 8 = the eight ball.
    */
   int targetRange,idle;
   /**
    * Angle, in the cueAngle convention, that stage 2 turns the cue towards.
    */
   double targetAngle;
   /**
    * Pocket whose distance from the cue ball sets the computer's wanted power in stage 3.
    */
   int aimPocket;

   /**
    * Text and resource names are stored encoded; the static initializer below replaces each with
    * its decoded form before any instance code runs.
    */
   private static String fontName="\u58F1\u58C3\u58CC\u58D1\u58F1\u58C7\u58D0\u58CB\u58C4";
   private static String appInfoName="\u58F2\u58CD\u58CD\u58CE\u5898\u5882\u58C7\u58CB\u58C5\u58CA\u58D6\u588F\u58C0\u58C3\u58CE\u58CE\u5882\u58D2\u58CD\u58CD\u58CE\u5882\u58C4\u58CD\u58D0\u5882\u58CD\u58CC\u58C7\u5882\u58CD\u58D0\u5882\u58D6\u58D5\u58CD\u5882\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0\u58D1\u58A8\u58A8";
   private static String appInfoText="\u58F2\u58CD\u58D6\u5882\u58DB\u58CD\u58D7\u58D0\u5882\u58C5\u58D0\u58CD\u58D7\u58D2\u588E\u5882\u58D1\u58CD\u58CE\u58CB\u58C6\u58D1\u5882\u5893\u588F\u5895\u5882\u58CD\u58D0\u5882\u58D1\u58D6\u58D0\u58CB\u58D2\u58C7\u58D1\u5882\u589B\u588F\u5893\u5897\u588E\u5882\u58D6\u58CA\u58C7\u58CC\u5882\u58D6\u58CA\u58C7\u58A8\u58C7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u588C\u5882\u58F6\u58CA\u58C7\u5882\u58C4\u58CB\u58D0\u58D1\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6\u5882\u58C1\u58CA\u58CD\u58CD\u58D1\u58C7\u58D1\u5882\u58D6\u58CA\u58C7\u5882\u58C5\u58D0\u58CD\u58D7\u58D2\u58D1\u588C\u58A8\u58F2\u58CD\u58D6\u58D6\u58CB\u58CC\u58C5\u5882\u58D6\u58CA\u58C7\u5882\u58C1\u58D7\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C5\u58CB\u58D4\u58C7\u58D1\u5882\u58D6\u58CA\u58C7\u5882\u58D6\u58D7\u58D0\u58CC\u5882\u58C3\u58D5\u58C3\u58DB\u5899\u5882\u58D2\u58CD\u58D6\u58D6\u58CB\u58CC\u58C5\u5882\u58D6\u58CA\u58C7\u58A8\u58C7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C0\u58C7\u58C4\u58CD\u58D0\u58C7\u5882\u58DB\u58CD\u58D7\u58D0\u5882\u58C5\u58D0\u58CD\u58D7\u58D2\u5882\u58CB\u58D1\u5882\u58C1\u58CE\u58C7\u58C3\u58D0\u58C7\u58C6\u5882\u58CE\u58CD\u58D1\u58C7\u58D1\u5882\u58D6\u58CA\u58C7\u5882\u58C5\u58C3\u58CF\u58C7\u588C\u58A8\u58A8\u58F1\u58D6\u58C3\u58D0\u58D6\u5898\u5882\u58D6\u58CA\u58C7\u5882\u58F1\u58D6\u58C3\u58D0\u58D6\u5882\u58C0\u58D7\u58D6\u58D6\u58CD\u58CC\u588E\u5882\u58F1\u5882\u58CD\u58D0\u5882\u58E4\u5895\u588C\u5882\u58E7\u58CC\u58C6\u5898\u5882\u58E7\u58D1\u58C1\u588E\u5882\u58F0\u5882\u58CD\u58D0\u5882\u58E4\u589A\u588C\u58A8\u58F0\u58CB\u58C5\u58CA\u58D6\u5882\u58C1\u58CE\u58CB\u58C1\u58C9\u5898\u5882\u58D6\u58CA\u58C7\u5882\u58CF\u58C7\u58CC\u58D7\u588C\u58A8\u58E3\u58CB\u58CF\u5898\u5882\u58C3\u58D0\u58D0\u58CD\u58D5\u58D1\u5882\u58CD\u58D0\u5882\u5896\u588D\u5894\u588D\u589A\u588D\u5890\u5882\u588A\u5893\u5882\u58C6\u58C7\u58C5\u58D0\u58C7\u58C7\u588B\u588E\u5882\u58F2\u58C3\u58C5\u58C7\u58F7\u58D2\u588D\u58F2\u58C3\u58C5\u58C7\u58E6\u58CD\u58D5\u58CC\u588E\u58A8\u58C1\u58CE\u58CB\u58C1\u58C9\u5882\u58C3\u5882\u58C0\u58C3\u58CE\u58CE\u588E\u5882\u58CD\u58D0\u5882\u58C6\u58D0\u58C3\u58C5\u5882\u58D6\u58CA\u58C7\u5882\u58C1\u58D7\u58C7\u588C\u58A8\u58F1\u58CA\u58CD\u58CD\u58D6\u5898\u5882\u58CA\u58CD\u58CE\u58C6\u5882\u58F1\u58D2\u58C3\u58C1\u58C7\u5882\u58C3\u58CC\u58C6\u5882\u58D0\u58C7\u58CE\u58C7\u58C3\u58D1\u58C7\u5882\u58CB\u58D6\u5899\u5882\u58C6\u58D0\u58C3\u58C5\u5882\u58CD\u58CC\u5882\u58D6\u58CA\u58C7\u5882\u58D2\u58CD\u58D5\u58C7\u58D0\u58A8\u58CF\u58C7\u58D6\u58C7\u58D0\u5882\u58C3\u58CC\u58C6\u5882\u58D0\u58C7\u58CE\u58C7\u58C3\u58D1\u58C7\u5882\u58CD\u58CC\u5882\u58CB\u58D6\u5899\u5882\u58CD\u58D0\u5882\u58C6\u58D0\u58C3\u58C5\u5882\u58D6\u58CA\u58C7\u5882\u58C1\u58D7\u58C7\u5882\u58D5\u58CB\u58D6\u58CA\u5882\u58D6\u58CA\u58C7\u5882\u58D0\u58CB\u58C5\u58CA\u58D6\u58A8\u58C0\u58D7\u58D6\u58D6\u58CD\u58CC\u5882\u58C3\u58CC\u58C6\u5882\u58D0\u58C7\u58CE\u58C7\u58C3\u58D1\u58C7\u5882\u58CB\u58D6\u588C\u58A8\u58F1\u58D2\u58CB\u58CC\u5898\u5882\u58C1\u58CE\u58CB\u58C1\u58C9\u5882\u58CB\u58CC\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D2\u58CB\u58CC\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C0\u58C7\u58C4\u58CD\u58D0\u58C7\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58CA\u58CD\u58D6\u588C\u58A8\u58E1\u58D7\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58CB\u58CC\u5882\u58CA\u58C3\u58CC\u58C6\u5898\u5882\u58C6\u58D0\u58C3\u58C5\u5882\u58CB\u58D6\u5882\u58C3\u58CE\u58CD\u58CC\u58C5\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D6\u58C3\u58D0\u58D6\u5882\u58CE\u58CB\u58CC\u58C7\u588E\u5882\u58CD\u58D0\u58A8\u58C3\u58CC\u58DB\u58D5\u58CA\u58C7\u58D0\u58C7\u5882\u58D5\u58CB\u58D6\u58CA\u5882\u58E1\u58D6\u58D0\u58CE\u5882\u58D5\u58CA\u58C7\u58CC\u5882\u58ED\u58D2\u58D6\u58CB\u58CD\u58CC\u58D1\u5882\u58C3\u58CE\u58CE\u58CD\u58D5\u5882\u58CB\u58D6\u588C\u5882\u58E9\u58C7\u58DB\u58D1\u5898\u58A8\u58F1\u58CA\u58CB\u58C4\u58D6\u5889\u58F7\u58D2\u588D\u58E6\u58CD\u58D5\u58CC\u5882\u58C3\u58CE\u58CD\u58CC\u58C5\u5882\u58D6\u58CA\u58C7\u5882\u58CE\u58CB\u58CC\u58C7\u588E\u5882\u58E1\u58D6\u58D0\u58CE\u5889\u58C3\u58D0\u58D0\u58CD\u58D5\u58D1\u5882\u58C3\u58CC\u58DB\u58D5\u58CA\u58C7\u58D0\u58C7\u588C\u58A8\u58E7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u5898\u5882\u58C1\u58CE\u58CB\u58C1\u58C9\u5882\u58C0\u58C7\u58D1\u58CB\u58C6\u58C7\u5882\u58C3\u5882\u58D2\u58CD\u58C1\u58C9\u58C7\u58D6\u5882\u58D6\u58CD\u5882\u58C1\u58C3\u58CE\u58CE\u5882\u58CB\u58D6\u588C\u58A8\u58E1\u58CE\u58CB\u58C1\u58C9\u5882\u58C3\u5882\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0\u5885\u58D1\u5882\u58D2\u58CB\u58C1\u58D6\u58D7\u58D0\u58C7\u5882\u58D6\u58CD\u5882\u58C1\u58CA\u58C3\u58CC\u58C5\u58C7\u5882\u58CB\u58D6\u588C";
   /**
    * Resource paths; init resolves them against getDocumentBase.
    */
   private static String collisionSoundFile="\u58D1\u58CD\u58D7\u58CC\u58C6\u58D1\u588D\u58C1\u58CD\u58CE\u58CE\u58CB\u58D1\u58CB\u58CD\u58CC\u588C\u58C3\u58D7";
   private static String pocketSoundFile="\u58D1\u58CD\u58D7\u58CC\u58C6\u58D1\u588D\u58D2\u58CD\u58C1\u58C9\u58C7\u58D6\u588C\u58C3\u58D7";
   private static String tableImageFile="\u58CB\u58CF\u58C3\u58C5\u58C7\u58D1\u588D\u58D6\u58C3\u58C0\u58CE\u58C7\u588C\u58D2\u58CC\u58C5";
   private static String humanImageFile="\u58CB\u58CF\u58C3\u58C5\u58C7\u58D1\u588D\u58CA\u58D7\u58CF\u58C3\u58CC\u588C\u58D2\u58CC\u58C5";
   private static String playerImagePrefix="\u58CB\u58CF\u58C3\u58C5\u58C7\u58D1\u588D\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0";
   private static String playerImageSuffix="\u588C\u58D2\u58CC\u58C5";
   private static String ballDataFile="\u58C0\u58C3\u58CE\u58CE\u58D1\u588C\u58C6\u58C3\u58D6";
   private static String firstChoice="\u58EC\u58C7\u58D5\u5882\u58C5\u58C3\u58CF\u58C7";
   private static String otherChoice="\u58E7\u58CC\u58C6\u5882\u58C5\u58C3\u58CF\u58C7";
   private static String optionsChoice="\u58ED\u58D2\u58D6\u58CB\u58CD\u58CC\u58D1\u588C\u588C\u588C";
   private static String aboutChoice="\u58E3\u58C0\u58CD\u58D7\u58D6\u588C\u588C\u588C";
   private static String aboutStatus="\u58E3\u58C0\u58CD\u58D7\u58D6\u5882\u58D2\u58CD\u58CD\u58CE";
   private static String optionsStatus="\u58E1\u58CA\u58CD\u58CD\u58D1\u58C7\u5882\u58D6\u58CA\u58C7\u5882\u58CD\u58D2\u58D6\u58CB\u58CD\u58CC\u58D1\u5882\u58C3\u58CC\u58C6\u5882\u58D2\u58D0\u58C7\u58D1\u58D1\u5882\u58ED\u58E9";
   private static String stopMessage="\u58F1\u58D6\u58CD\u58D2";
   private static String startMessage="\u58F1\u58D6\u58C3\u58D0\u58D6";
   private static String shotLabel="\u58F2\u58CD\u58D5\u58C7\u58D0";
   private static String spinMessage="\u58F1\u58D2\u58CB\u58CC";
   private static String startStatus="\u58E5\u58C3\u58CF\u58C7\u5882\u58D1\u58D6\u58C3\u58D0\u58D6\u58C7\u58C6\u5898\u5882\u58D6\u58C3\u58C9\u58C7\u5882\u58DB\u58CD\u58D7\u58D0\u5882\u58D1\u58CA\u58CD\u58D6";
   private static String readyStatus="\u58F2\u58D0\u58C7\u58D1\u58D1\u5882\u58F1\u58D6\u58C3\u58D0\u58D6\u5882\u58CD\u58D0\u5882\u58F1\u5882\u58D6\u58CD\u5882\u58D2\u58CE\u58C3\u58DB";
   private static String errorMessage="\u58E0\u58C3\u58C6\u5882\u58D4\u58C3\u58CE\u58D7\u58C7\u5882\u58CB\u58CC\u5882\u58D6\u58CA\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C6\u58C3\u58D6\u58C3";
   private static String ballSelectMessage="\u58E0\u58C3\u58CE\u58CE\u5882";
   private static String solidMessage="\u5898\u5882\u58D1\u58CD\u58CE\u58CB\u58C6";
   private static String eightMessage="\u5898\u5882\u58D6\u58CA\u58C7\u5882\u58C7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE";
   private static String stripeMessage="\u5898\u5882\u58D1\u58D6\u58D0\u58CB\u58D2\u58C7";
   private static String solidsMessage="\u58F2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58CD\u58CC\u58C7\u5882\u58CA\u58C3\u58D1\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58CD\u58CE\u58CB\u58C6\u58D1\u588E\u5882\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58D6\u58D5\u58CD\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D6\u58D0\u58CB\u58D2\u58C7\u58D1";
   private static String stripesMessage="\u58F2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58CD\u58CC\u58C7\u5882\u58CA\u58C3\u58D1\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D6\u58D0\u58CB\u58D2\u58C7\u58D1\u588E\u5882\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58D6\u58D5\u58CD\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58CD\u58CE\u58CB\u58C6\u58D1";
   private static String foulMessage="\u58E4\u58CD\u58D7\u58CE\u5898\u5882\u58D6\u58CA\u58C7\u5882\u58C7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C3\u58CC\u58C6\u5882\u58D6\u58CA\u58C7\u5882\u58C1\u58D7\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58C3\u58D0\u58C7\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6";
   private static String eightPottedMessage="\u58F6\u58CA\u58C7\u5882\u58C7\u58CB\u58C5\u58CA\u58D6\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58CB\u58D1\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6";
   private static String missMessage="\u58E1\u58D7\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6\u5898\u5882\u58D2\u58CE\u58C3\u58C1\u58C7\u5882\u58CB\u58D6\u5882\u58CD\u58CC\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D6\u58C3\u58D0\u58D6\u5882\u58CE\u58CB\u58CC\u58C7";
   private static String missMessage1="\u58E1\u58D7\u58C7\u5882\u58C0\u58C3\u58CE\u58CE\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6\u5898\u5882\u58D2\u58CE\u58C3\u58C1\u58C7\u5882\u58CB\u58D6\u5882\u58CD\u58CC\u5882\u58D6\u58CA\u58C7\u5882\u58D1\u58D6\u58C3\u58D0\u58D6\u5882\u58CE\u58CB\u58CC\u58C7\u588E\u5882\u58CD\u58D0\u5882\u58C3\u58CC\u58DB\u58D5\u58CA\u58C7\u58D0\u58C7\u5882\u58D5\u58CB\u58D6\u58CA\u5882\u58E1\u58D6\u58D0\u58CE";
   private static String almostMessage="\u58EC\u58CD\u58D6\u58CA\u58CB\u58CC\u58C5\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6\u5898\u5882\u58D6\u58CA\u58C7\u5882\u58CD\u58D6\u58CA\u58C7\u58D0\u5882\u58D2\u58CE\u58C3\u58DB\u58C7\u58D0\u5885\u58D1\u5882\u58D6\u58D7\u58D0\u58CC";
   private static String tipMessage0="\u58E5\u58CD\u58CD\u58C6\u5882\u58D1\u58CA\u58CD\u58D6\u588E\u5882\u58D2\u58CE\u58C3\u58DB\u5882\u58C3\u58C5\u58C3\u58CB\u58CC";
   private static String tipMessage1="\u58F5\u58C7\u58CE\u58CE\u5882\u58D2\u58CD\u58D6\u58D6\u58C7\u58C6\u588E\u5882\u58DB\u58CD\u58D7\u58D0\u5882\u58D6\u58D7\u58D0\u58CC\u5882\u58C3\u58C5\u58C3\u58CB\u58CC";
   private static String tipMessage2="\u58EC\u58CB\u58C1\u58C7\u5882\u58CD\u58CC\u58C7\u588E\u5882\u58C9\u58C7\u58C7\u58D2\u5882\u58C5\u58CD\u58CB\u58CC\u58C5";
   private static String computerWinsMessage="\u58F6\u58CA\u58C7\u5882\u58C1\u58CD\u58CF\u58D2\u58D7\u58D6\u58C7\u58D0\u5882\u58D5\u58CB\u58CC\u58D1";
   private static String playerOneWinsMessage="\u58F2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58CD\u58CC\u58C7\u5882\u58D5\u58CB\u58CC\u58D1";
   private static String playerTwoWinsMessage="\u58F2\u58CE\u58C3\u58DB\u58C7\u58D0\u5882\u58D6\u58D5\u58CD\u5882\u58D5\u58CB\u58CC\u58D1";
   private static String loadingImagesMessage="\u58EE\u58CD\u58C3\u58C6\u58CB\u58CC\u58C5\u5882\u58CB\u58CF\u58C3\u58C5\u58C7\u58D1\u588C\u588C\u588C";
   private static String interruptMessage="\u58EE\u58CD\u58C3\u58C6\u58CB\u58CC\u58C5\u5882\u58CB\u58CC\u58D6\u58C7\u58D0\u58D0\u58D7\u58D2\u58D6\u58C7\u58C6";
   private static String loadingBallsMessage="\u58EE\u58CD\u58C3\u58C6\u58CB\u58CC\u58C5\u5882\u58C0\u58C3\u58CE\u58CE\u58D1\u588C\u588C\u588C";
   private static String stopStatus="\u58E5\u58C3\u58CF\u58C7\u5882\u58D1\u58D6\u58CD\u58D2\u58D2\u58C7\u58C6";

   ///////////////////////////////////////////////////////////////////////////
   //                        generic applet methods                         //
   ///////////////////////////////////////////////////////////////////////////

   // strings are stored xor-encoded
   private static String decodeString(String s)
   {
      // Each char is XORed with the low 16 bits of the constant, since the cast to char drops the
      // upper half; XOR undoes itself, so the same routine both encodes and decodes.
      int i,len=s.length();
      char[] c=new char[len];
      for(i=0;i<len;i++) c[i]=(char)(s.charAt(i) ^ 0xffff58a2);
      return new String(c);
   }
   /**
    * Runs once when the class loads, so the listed fields hold plain text before init builds the
    * menu or actionPerformed compares labels with them.
    */
   static
   {
      fontName=decodeString(fontName);
      appInfoName=decodeString(appInfoName);
      appInfoText=decodeString(appInfoText);
      collisionSoundFile=decodeString(collisionSoundFile);
      pocketSoundFile=decodeString(pocketSoundFile);
      tableImageFile=decodeString(tableImageFile);
      humanImageFile=decodeString(humanImageFile);
      playerImagePrefix=decodeString(playerImagePrefix);
      playerImageSuffix=decodeString(playerImageSuffix);
      ballDataFile=decodeString(ballDataFile);
      firstChoice=decodeString(firstChoice);
      otherChoice=decodeString(otherChoice);
      optionsChoice=decodeString(optionsChoice);
      aboutChoice=decodeString(aboutChoice);
      aboutStatus=decodeString(aboutStatus);
      optionsStatus=decodeString(optionsStatus);
      stopMessage=decodeString(stopMessage);
      startMessage=decodeString(startMessage);
      shotLabel=decodeString(shotLabel);
      spinMessage=decodeString(spinMessage);
      startStatus=decodeString(startStatus);
      readyStatus=decodeString(readyStatus);
      errorMessage=decodeString(errorMessage);
      ballSelectMessage=decodeString(ballSelectMessage);
      solidMessage=decodeString(solidMessage);
      eightMessage=decodeString(eightMessage);
      stripeMessage=decodeString(stripeMessage);
      solidsMessage=decodeString(solidsMessage);
      stripesMessage=decodeString(stripesMessage);
      foulMessage=decodeString(foulMessage);
      eightPottedMessage=decodeString(eightPottedMessage);
      missMessage=decodeString(missMessage);
      missMessage1=decodeString(missMessage1);
      almostMessage=decodeString(almostMessage);
      tipMessage0=decodeString(tipMessage0);
      tipMessage1=decodeString(tipMessage1);
      tipMessage2=decodeString(tipMessage2);
      computerWinsMessage=decodeString(computerWinsMessage);
      playerOneWinsMessage=decodeString(playerOneWinsMessage);
      playerTwoWinsMessage=decodeString(playerTwoWinsMessage);
      loadingImagesMessage=decodeString(loadingImagesMessage);
      interruptMessage=decodeString(interruptMessage);
      loadingBallsMessage=decodeString(loadingBallsMessage);
      stopStatus=decodeString(stopStatus);
   }

   //
   // Returns information about this applet.
   //
   public String getAppletInfo() { return appInfoName+appInfoText; }

   //
   // Initialize the applet.  Resize yourself if necessary,
   //
   public void init()
   {
      // creation and initialization of balls
      balls = new Ball[ballTotal+1];
      // Each object ball takes its color by index: index 7, the eight, gets the dark entry and
      // indexes 8-14 reuse the colors of 0-6.
      for(int i=0;i<ballTotal;i++) { balls[i] = new Ball(); balls[i].color=ballColors[i]; }

      // cue ball creation with initial image creation
      cueBall = new TileState();
      int shade,temp,temp1;
      for(int i=0;i<ballDiameter*ballDiameter;i++)
         if(Ball.ballMask[i]!=0)
         {
            // temp and temp1 are the pixel's row and column offsets from the centre; the grey
            // falls 10 per px of distance, from 255 at the centre to 165 at distance 9.
            temp = i/ballDiameter-ballRadius;
            temp1 = i%ballDiameter-ballRadius;
            shade=165+(ballRadius-(int)Math.sqrt(temp*temp+temp1*temp1))*10;
            cueBall.pixels[i]=(255<<24)|(shade<<16)|(shade<<8)|shade;
         }
      // Loops up to <=ballTotal therefore include the cue ball and those up to <ballTotal skip it.
      balls[ballTotal] = cueBall;

      // ball image creation
      for(int i=0;i<=ballTotal;i++)
      {
         // index is the ball's own array slot; scorePocket uses it to tell cue ball, eight ball,
         // solids and stripes apart.
         balls[i].index = (byte)i;
         balls[i].source = new MemoryImageSource(ballDiameter,ballDiameter,balls[i].pixels,0,ballDiameter);
         // An animated source lets the shading code rewrite the pixel array and call newPixels to
         // refresh the same Image, instead of creating a new Image each frame.
         balls[i].source.setAnimated(true);
         balls[i].source.setFullBufferUpdates(true);
         balls[i].image = createImage(balls[i].source);
      }

      // ball shadows creation
      int[] shadowPixels = new int[256];
      // Opaque dark grey where Ball.shadowMask is 1, transparent elsewhere, over a 13x15 grid that
      // uses 195 of the 256 entries.
      for(int i=0;i<13*15;i++) shadowPixels[i]=Ball.shadowMask[i]==1?(255<<24)|(48<<16)|(48<<8)|48:0;
      ballShadowImage = createImage(new MemoryImageSource(13,15,shadowPixels,0,13));

      // general arguments and cue stick shapes
      aimStartPoint=new Point();
      aimEndPoint=new Point();
      predictStartPoint=new Point();
      predictEndPoint=new Point();
      bounceStartPoint=new Point();
      bounceEndPoint=new Point();
      // Both polygons start with four zero points; drawCueStick writes their corners in place
      // later.
      int[] polygonXpoints,polygonYpoints;
      polygonXpoints=new int[4]; polygonYpoints=new int[4];
      cueShaftPolygon=new Polygon(polygonXpoints,polygonYpoints,4);
      polygonXpoints=new int[4]; polygonYpoints=new int[4];
      cueTipPolygon=new Polygon(polygonXpoints,polygonYpoints,4);

      // resizing
      resize(appletSize.width,appletSize.height);

      // offscreen image and graphics contexts
      offscreenImage=createImage(appletSize.width,appletSize.height);
      // All drawing goes to this offscreen image; paint only copies it to the screen.
      bufferGraphics=offscreenImage.getGraphics();
      repaintNeeded=true;

      addMouseListener(this);
      addMouseMotionListener(this);
      addKeyListener(this);

      // creating player images
       playerImages=new Image[playerCount];
      // Any exception here is printed and skips the rest of this block, so later sounds or images
      // stay unset.
      try
      {
         // get our sounds and images
         collisionSound=
            getAudioClip(getDocumentBase(),collisionSoundFile);

         pocketSound=
            getAudioClip(getDocumentBase(),pocketSoundFile);

         tableImage=
            getImage(getDocumentBase(),tableImageFile);

         humanIcon=
            getImage(getDocumentBase(),humanImageFile);

         // track the loading of the images
         mediaTracker=new MediaTracker(this);
         // Tracker ID 0 is the table and 1..playerCount the player pictures; drawLoading later
         // blocks in waitForAll until they are done. humanIcon is not tracked.
         mediaTracker.addImage(tableImage,0);
         for(int i=0;i<playerCount;i++)
         {
            playerImages[i]=
               getImage(
                  getDocumentBase(),
                  playerImagePrefix+i+playerImageSuffix);

            // tell to our "mediaTracker" that
            // has to wait about another file to load
            mediaTracker.addImage(playerImages[i], i+1);
         }
      } catch (Exception e)
      {
         System.out.println(e);
      }

      // The two panels start on different pictures, since state % 2 gives 0 and 1.
      leftPlayerState=0;
      rightPlayerState=1;

      frameRenderer=new GlobeRenderer(ballRadius,32,this);

      dataStream=null;
      try
      {
         // Opened here but read by readFrame on the game thread and closed by loadAssets; if
         // opening fails it stays null.
         dataStream=new URL(
            getDocumentBase(),
            ballDataFile).openStream();
      } catch (Exception e) { e.printStackTrace(); }

      // popup menu creation
      contextMenu = new PopupMenu();
      MenuItem item = new MenuItem(firstChoice);
      item.addActionListener(this);
      contextMenu.add(item);
      // Item 1 starts disabled; startGame and endGame swap which of items 0 and 1 is enabled.
      item = new MenuItem(otherChoice);
      item.setEnabled(false);
      item.addActionListener(this);
      contextMenu.add(item);
      contextMenu.addSeparator();
      item = new MenuItem(optionsChoice);
      item.addActionListener(this);
      contextMenu.add(item);
      contextMenu.addSeparator();
      item = new MenuItem(aboutChoice);
      item.addActionListener(this);
      contextMenu.add(item);
      add(contextMenu);

      soundEnabled=true;
      showGhostLine=true;
      cueBallAnywhere=false;
      singlePlayer=true;

      // Racks the balls and places the cue ball before the first paint; loaded = false makes run
      // call loadAssets first.
      resetState();
      loaded = false;
   }

   // action listener for menuitems
   public void actionPerformed( ActionEvent ev )
   {
      // Items are told apart by their labels, compared with the decoded menu strings.
      String command = ((MenuItem)ev.getSource()).getActionCommand();
      if(command.equals(firstChoice)) startGame();
      else if(command.equals(otherChoice)) endGame();
      else if(command.equals(aboutChoice))
      {
         new DialogWindow(getAppletInfo()).show();
         statusText=aboutStatus;
         repaintNeeded=true;
         return;
      }
      else if(command.equals(optionsChoice))
      {
         new DialogWindow(this,4).show();
         statusText=optionsStatus;
         repaintNeeded=true;
         return;
      }
   }

   //
   // Called when the applet is destroyed.
   //
   public void destroy()
   {
      getInputContext().removeNotify(this);
      removeMouseMotionListener(this);
      removeMouseListener(this);
      removeKeyListener(this);
   }

   ///////////////////////////////////////////////////////////////////////////
   //                              ending game.                             //
   ///////////////////////////////////////////////////////////////////////////

   public void endGame()
   {
      // game flow toggles
      gameStarted=false;
      gameActive=false;
      // resetState re-racks at once and also clears the game flags, so the table shows a fresh
      // rack while no game runs.
      resetState();
      // drawScene runs on the caller's thread here and draws the Start label because gameActive is
      // already false.
      drawScene();
      repaintNeeded=true;
      contextMenu.getItem(0).setEnabled(true);
      contextMenu.getItem(1).setEnabled(false);
   }

   ///////////////////////////////////////////////////////////////////////////
   //                      in-memory scene: background                      //
   ///////////////////////////////////////////////////////////////////////////

   private void drawScene()
   {
      // draw table scene
      bufferGraphics.setColor(backgroundColor);
      // Paints the static scene into the offscreen image in layers; balls, aim and cue are drawn
      // over it later by paintFrame.
      bufferGraphics.fillRect(0,0,appletSize.width,appletSize.height);
      bufferGraphics.drawImage(tableImage,boardBounds.x,boardBounds.y,boardBounds.width,boardBounds.height,this);
      drawPlayerPanels();
      drawPowerMeter();
      drawStatusBar();
      bufferGraphics.setColor(new Color(255,255,102));
      bufferGraphics.fillRoundRect(menuButtonBounds.x,menuButtonBounds.y,menuButtonBounds.width,menuButtonBounds.height,20,20);
      bufferGraphics.setColor(new Color(153,0,0));
      bufferGraphics.drawRoundRect(menuButtonBounds.x,menuButtonBounds.y,menuButtonBounds.width,menuButtonBounds.height,20,20);
      bufferGraphics.setColor(new Color(153,51,102));
      bufferGraphics.setFont(labelFont);
      // The button label follows gameActive, so it only changes once drawScene runs again after
      // the flag changes.
      bufferGraphics.drawString(gameActive?stopMessage:startMessage,menuButtonBounds.x+16,menuButtonBounds.y+20);
      drawSpinWidget();
      bufferGraphics.setColor(Color.yellow);
      bufferGraphics.drawString(shotLabel,powerMeterBounds.x,powerMeterBounds.y-4);
      bufferGraphics.drawString(spinMessage,spinCenter.x-30,spinCenter.y-30);
   }

   private void drawPowerMeter()
   {
      // draw power meter
      bufferGraphics.setColor(new Color(0x767676));
      bufferGraphics.drawRect(powerMeterBounds.x,powerMeterBounds.y,powerMeterBounds.width,powerMeterBounds.height);
      // step = 20 px for the 202 px meter; ticks every 20 px, 9 px long (width/4) on even steps
      // and 4 px (width/8) on odd ones.
      int step=powerMeterBounds.height/10,i=0;
      for(i=1;i<10;i++)
         if(i%2==0) bufferGraphics.drawLine(powerMeterBounds.x,powerMeterBounds.y+i*step,powerMeterBounds.x+powerMeterBounds.width/4,powerMeterBounds.y+i*step);
         else bufferGraphics.drawLine(powerMeterBounds.x,powerMeterBounds.y+i*step,powerMeterBounds.x+powerMeterBounds.width/8,powerMeterBounds.y+i*step);
      // The whole gradient is drawn and its top painted over, so 2*shotPower+1 px stay visible at
      // the bottom: shotPower 50 leaves 101 px showing.
      bufferGraphics.drawImage(powerGradientImage,powerMeterBounds.x+powerMeterBounds.width/4+1,powerMeterBounds.y+1,powerMeterBounds.width/2,powerMeterBounds.height,this);
      bufferGraphics.setColor(backgroundColor);
      bufferGraphics.fillRect(powerMeterBounds.x+powerMeterBounds.width/4+1,powerMeterBounds.y+1,powerMeterBounds.width/2,powerMeterBounds.height-shotPower*2-1);
   }

   public void startGame()
   {
      // turn on and activate the game
      gameStarted=true;
      gameActive=true;
      // cueReady lets the handlers and updateGame start aiming at once; the balls were already
      // racked by resetState.
      cueReady = true;

      // random first player
      if((int)(10*Math.random())%2==0) currentPlayer=2; else currentPlayer=1;

      repaintNeeded=true;
      contextMenu.getItem(0).setEnabled(false);
      contextMenu.getItem(1).setEnabled(true);
      statusText=startStatus;
   }

   public void readFrame(int index)
   {
      // nested-loop counters, buffers and temporary variables
      int i,j,k=0,count;
      byte b,bits;
      byte[] inBuf=new byte[162],outBuf=new byte[644],px = new byte[1280];

      // reset the ball's frames and pick the size of the packed data
      balls[index].reset();
      count = index<8?64:160;
      try
      {
         // readNBytes blocks until count bytes have arrived or the stream ends.
         dataStream.readNBytes(inBuf,0,count);
      } catch (IOException e) { e.printStackTrace(); return; }

      // unpack four 2-bit values from every byte
      for(i=0;i<count;i++)
      {
         b=inBuf[i];
         for(k=0;k<4;k++)
         {
            // The top two bits are taken from a signed byte, so 0x80 and 0xC0 shift to -2 and -1
            // and adding 4 turns them into 2 and 3; b <<= 2 then moves the next pair to the top,
            // the compound assignment narrowing back to byte.
            bits=(byte)((byte)(b&0xC0)>>6);
            if(bits<0) bits+=4;
            outBuf[i*4+k]=bits;
            b<<=2;
         }
      }

      // every row is followed by the mirrored opposite row
      int w=count*4,h;
      // count*4 values: 256 for balls 0-7 give rows of 16 with h = 16, and 640 for the rest give
      // rows of 32 with h = 20.
      if(index<8) { w/=16; h=16; } else { w/=20; h=20; }
      for(i=0;i<h;i++)
         for(j=0;j<w;j++)
         {
            // Output row 2i copies source row i and row 2i+1 is source row h-1-i read backwards,
            // so px holds 2h rows of w: 16x32 = 512 or 32x40 = 1280 entries, the latter filling px
            // exactly.
            px[2*i*w+j]=outBuf[i*w+j];
            px[2*i*w+w+j]=outBuf[((h-i-1)*w)+w-j-1];
         }

      // load the object frame in the object frame renderer
      frameRenderer.loadFaces(px,index);
   }

   ///////////////////////////////////////////////////////////////////////////
   //                       independent start of game

   public void resetState()
   {
      // mask marks which ball indexes already have a rack place.
      byte[] mask = new byte[ballTotal];
      int posX,num,rack,row=5;
      double rx,ry,rowY;

      // clear the score, the next shot is a break shot
      shotPower=0;
      score=0;
      ballGroup=0;
      cuePressed=false;
      breakShot = true;
      eightBallNext = false;
      // Pocket 2 is the called pocket until one is chosen.
      calledPocket=2;

      // clear and reset all toggles
      powerChanged=cueReady=gameActive=gameStarted=powerAdjusted = false;
      // Power starts rising, so the first adjustPower step goes from 0 to 4.
      powerRising = true;
      // The score bar is empty again: the next ball to settle goes to x = 430.
      sinkSlotX=shotBarMaxX;
      remainingSolids=remainingStripes=7;
      // Mode 10 lets the first shooter slide the cue ball along the start line.
      currentPlayer=0; shotMode=10;

      // clear all object masks
      for(int i=0;i<ballTotal;i++) mask[i]=0;

      // reset the cue ball position
      cueBall.x = cueStartPoint.x;
      cueBall.y = cueStartPoint.y;
      cueBall.pendingKick = false;

      // rack the balls in random order, in rows of five down to one
      posX=row;
      // Worked layout: column x = 400 gets y 89, 107, 125, 143, 161; each later column is 18 px
      // further left and 9 px lower with one place fewer (382 from y 98, 364 from 107, 346 from
      // 116, 328 at 125), 15 places in all.
      rx=rackStart.x; ry=rowY=rackStart.y;
      num=0;
      while(num<ballTotal)
      {
         // pick a random ball
         rack=(int)(Math.random()*ballTotal);
         // Random tries repeat until an unplaced index comes up; the guard keeps the index inside
         // the array.
         if(rack==ballTotal) rack--;
         if(mask[rack]==0)
         {
            // place the ball in the next free position
            mask[rack]=1; num++;
            balls[rack].x=rx;
            balls[rack].y=ry;
            ry+=ballDiameter;
            // When a column is full, the next starts half a ball lower and one diameter further
            // left, with one place fewer.
            if(--posX==0) { rowY+=ballRadius; ry=rowY; posX=--row; rx-=ballDiameter; }
         }
      }

      // swap the eight ball into the middle of the rack
      rack=0; rx=rackStart.x-2*ballDiameter; ry=rackStart.y+2*ballDiameter;
      while(rack<ballTotal)
         if(balls[rack].x==rx && balls[rack].y==ry) break;
         else rack++;
      // If ball 7 already sits there, rack is 7 and the swap leaves it where it is.
      if(rack<ballTotal)
      {
         balls[rack].x=balls[7].x;
         balls[rack].y=balls[7].y;
         balls[7].x=rx;
         balls[7].y=ry;
      }

      // stop the balls and reset their counters
      for(int i=0;i<=ballTotal;i++)
      {
         // All 16 balls, cue included, stop and go to state 1, on the table; states 2-5 trace a
         // potted ball to the score bar.
         balls[i].vx=balls[i].vy=0;
         balls[i].state=1;
         balls[i].collisions=0;
         balls[i].redraw = true;
      }

      // set a screen message and state information
      statusText=readyStatus;
      // A small nonzero start angle; aimChanged makes the first frame build the cue and guides.
      cueAngle=0.06;
      aimChanged=true;
   }

   private synchronized void paintFrame()
   {
      // Nothing is drawn unless physics ran, a full redraw was asked, or the pocket arrow may
      // blink.
      if(!physicsPending && !repaintNeeded && !eightBallNext) return;
      // The first frame after the balls stop (physicsPending still set) and the arrow-blink frames
      // get a full redraw, because the cue and guides lie outside the cached table area.
      if(cueReady && (physicsPending || eightBallNext)) repaintNeeded=true;

      // During a shot only tableBuffer is drawn, 4 px outside the felt, which wipes the previous
      // ball images.
      if(repaintNeeded) drawScene(); else
         bufferGraphics.drawImage(tableBuffer,tableArea.x-4,tableArea.y-4,this);

      // The bar background is repainted only after a pot or on a full redraw, the same cases in
      // which drawPottedBalls redraws the sunk balls.
      if(ballPotted || repaintNeeded)
      {
         // draw the scoreboard
         bufferGraphics.setColor(Color.darkGray);
         bufferGraphics.fillRoundRect(shotBarBounds.x,shotBarBounds.y,shotBarBounds.width,shotBarBounds.height,30,30);
         bufferGraphics.setColor(Color.black);
         bufferGraphics.fillOval(shotBarBounds.x+5,shotBarBounds.y+2,ballDiameter,ballDiameter);
      }

      // draw the balls
      drawBalls();

      // draw the aim and cue-stick while the players
      // are waiting their turn to shot
      if(cueReady && gameStarted)
      {
         if(gameActive) drawAim();
         // blinkTimer counts frames here: the arrow shows for 10 frames out of every 20.
         if(eightBallNext && (blinkTimer++%20)<10) drawPocketArrow();
      }

      // During a shot only the felt area with a 6 px margin, plus the score bar after a pot, is
      // sent to the screen; other frames repaint everything.
      if(!cueReady && !repaintNeeded)
      {
         repaint(tableArea.x-4-2,tableArea.y-4-2,
                  tableArea.width+8+6,
                  tableArea.height+8+6);
         if(ballPotted) repaint(shotBarBounds.x,shotBarBounds.y,shotBarBounds.width,shotBarBounds.height);
      } else repaint();
      // Both flags clear after drawing, so the next frame skips work unless a handler or
      // updateGame sets them again.
      repaintNeeded=false;
      physicsPending=false;
   }

   private void drawPocketArrow()
   {
      // arrow over the chosen pocket
      int pocket=calledPocket%6;
      // Example for pocket 0 at (5,5): ux = 5+20+9 = 34, which is tableArea.x+5, and uy = 5+25-11
      // = 19, which is 20 px above the pocket's screen y of 39.
      int ux=pocketCenters[2*pocket]+tableOffset.x+pocketOffsets[2*pocket],
          uy=pocketCenters[2*pocket+1]+tableOffset.y+pocketOffsets[2*pocket+1];
      bufferGraphics.setColor(Color.red);
      // Stem 16 px tall ending at uy; the triangle below is 16 px wide at uy.
      bufferGraphics.fillRect(ux-3,uy-16,8,16);
      int[] vx,vy;
      vx=new int[3]; vy=new int[3];
      vx[0]=ux;      vy[0]=uy+20;
      vx[1]=vx[0]-8; vy[1]=vy[0]-20;
      vx[2]=vx[0]+8; vy[2]=vy[1];
      bufferGraphics.fillPolygon(vx,vy,3);
   }

   private void callPocket(int x,int y)
   {
      // select the pocket clicked on
      int pcx,pcy;
      double dx,dy;
      for(int i=0;i<6;i++)
      {
         // The same anchor as drawPocketArrow moved 6 px down; a click within 20 px of it picks
         // that pocket, and a click near none leaves calledPocket unchanged.
         pcx = pocketCenters[2*i]+tableOffset.x+pocketOffsets[2*i];
         pcy = pocketCenters[2*i+1]+tableOffset.y+pocketOffsets[2*i+1]+6;
         dx = x-pcx;
         dy = y-pcy;
         if(Math.sqrt(dx*dx+dy*dy)<20.0)
         {
            calledPocket=(byte)i;
            break;
         }
      }
   }

   private void drawBalls()
   {
      // draw active objects
      drawActiveBalls();

      // draw inactive objects
      if(ballPotted || repaintNeeded) drawPottedBalls();
   }

   /**
    * Draws shadows, object balls and then the cue ball, and steps potted balls through their
    * states: state 2 is drawn once more at its table spot, state 3 over its pocket, and on
    * reaching 4 the ball moves to x = 128 for advanceSunkBalls to roll along the bar. Shadows
    * appear only for balls in state 1 or below whose image ends at or left of screen x 527.
    */
   private void drawActiveBalls()
   {
      // draw shadows
      for(int i=0;i<=ballTotal;i++)
         if(balls[i].state<=1 &&
               balls[i].x+tableOffset.x+ballDiameter<=tableArea.x+tableArea.width-2)
               bufferGraphics.drawImage(ballShadowImage,(int)(balls[i].x+tableOffset.x+8),(int)(balls[i].y+tableOffset.y+6),15,13,this);

      // balls creation and rendering
      for(int i=0;i<ballTotal;i++)
         if(balls[i].state<4)
         {
            // check if we want to redraw a specific object
            if(!cueReady && balls[i].redraw)
            {
               // Images are rebuilt only during a shot and only for balls advanceBall marked.
               // frameShade holds 36 frames of 324 codes; code 0 takes the eight ball's shaded
               // color, 1 the cue ball's, 2 and 3 the ball's own.
               balls[i].redraw=false;
               // create a projected sphere of the object frame
               for(int j=0;j<ballDiameter*ballDiameter;j++)
                  if(Ball.ballMask[j]==0) continue;
                  else
                     switch(balls[i].frameShade[balls[i].frame*ballDiameter*ballDiameter+j])
                     {
                        case 0: balls[i].pixels[j]=balls[7].sphereColors[j]; break;
                        case 1: balls[i].pixels[j]=cueBall.sphereColors[j]; break;
                        case 2: case 3: balls[i].pixels[j]=balls[i].sphereColors[j]; break;
                        default: System.out.println(errorMessage); break;
                     }
               // create a canvas with the projected object frame
               balls[i].source.newPixels();
            }

            // draw the ball on the table, or in its pocket
            if(balls[i].state!=3)
               bufferGraphics.drawImage(
                  balls[i].image,(int)(balls[i].x+0.5+tableOffset.x),
                  (int)(balls[i].y+0.5+tableOffset.y),ballDiameter,
                  ballDiameter,this);
            else
               bufferGraphics.drawImage(
                  balls[i].image,
                  pocketDrawPositions[2*balls[i].pocket],
                  pocketDrawPositions[2*balls[i].pocket+1],
                  ballDiameter,ballDiameter,this);

            // advance a potted ball towards the scoreboard
            if(balls[i].state>=2) balls[i].state++;
            // x = 128 is the bar entry point; on the bar drawPottedBalls uses the bar's y, not the
            // ball's.
            if(balls[i].state==4) balls[i].x=shotBarMinX;
         }

      // also draw the cue ball
      if(cueBall.state<4)
      {
         // The cue ball keeps the pixels set in init, so it has no frame rebuild.
         bufferGraphics.drawImage(
            cueBall.image,(int)(cueBall.x+0.5+tableOffset.x),
            (int)(cueBall.y+0.5+tableOffset.y),ballDiameter,
            ballDiameter,this);

         // advance a potted cue ball towards the scoreboard
         if(cueBall.state>=2) cueBall.state++;
         if(cueBall.state==4) cueBall.x=shotBarMinX;
      }
   }

   /**
    * Balls in states 4 (rolling) and 5 (settled) are drawn on the score bar, with flat colors
    * instead of the shaded sphere colors; this runs only on full redraws or after a pot.
    */
   private void drawPottedBalls()
   {
      // draw inactive (potted) objects
      for(int i=0;i<ballTotal;i++)
         if(balls[i].state>=4)
         {
            // check if we want to redraw a specific object
            if(balls[i].redraw)
            {
               balls[i].redraw=false;
               // create a projected sphere of the object frame
               for(int j=0;j<ballDiameter*ballDiameter;j++)
                  if(Ball.ballMask[j]==0) continue;
                  else
                  {
                     switch(balls[i].frameShade[balls[i].frame*ballDiameter*ballDiameter+j])
                     {
                        case 0: balls[i].pixels[j]=0xFF000000; break;
                        case 1: balls[i].pixels[j]=0xFFD0D0D0; break;
                        case 2: case 3: balls[i].pixels[j]=balls[i].color; break;
                        default: System.out.println(errorMessage); break;
                     }
                     // The shading byte is added to all three color bytes of the pixel in one sum.
                     byte value=Ball.ballShading[j];
                     balls[i].pixels[j]+=(value<<16)|(value<<8)|value;
                  }
               // create a canvas with the projected object frame
               balls[i].source.newPixels();
            }
            // draw the ball on the scoreboard
            bufferGraphics.drawImage(
               balls[i].image,(int)balls[i].x,shotBarBounds.y+3,
               ballDiameter,ballDiameter,this);
         }

      // also draw the cue ball
      if(cueBall.state>=4)
         bufferGraphics.drawImage(cueBall.image,(int)(cueBall.x),shotBarBounds.y+3,
                                         ballDiameter,ballDiameter,this);
   }

   /**
    * The grey circle of radius 15 marks the area in which clicks and drags move spinPoint (the
    * handlers test a*a+b*b < 225).
    */
   private void drawSpinWidget()
   {
      bufferGraphics.drawImage(spinBallImage,spinCenter.x-25,spinCenter.y-25,50,50,this);
      bufferGraphics.setColor(Color.gray);
      bufferGraphics.drawOval(spinCenter.x-15,spinCenter.y-15,2*15,2*15);
      bufferGraphics.setColor(Color.blue);
      bufferGraphics.drawLine(spinPoint.x-2,spinPoint.y,spinPoint.x+2,spinPoint.y);
      bufferGraphics.drawLine(spinPoint.x,spinPoint.y-2,spinPoint.x,spinPoint.y+2);
   }

   private void drawStatusBar()
   {
      Font font = new Font(fontName,Font.PLAIN,12);
      bufferGraphics.setFont(font);
      bufferGraphics.setColor(new Color(0x8080C0));
      bufferGraphics.fillRect(statusBarBounds.x,statusBarBounds.y,statusBarBounds.width,statusBarBounds.height);
      bufferGraphics.setColor(Color.white);
      bufferGraphics.drawString(statusText,boardBounds.x,statusBarBounds.y+16);
   }

   private void drawPlayerPanels()
   {
      Color color = new Color(128,0,0);
      bufferGraphics.setColor(Color.white);
      if(gameActive)
      {
         // The turn marker goes under player one's (left) panel when currentPlayer is 1, under the
         // right one otherwise.
         if(currentPlayer==1)
         {
             bufferGraphics.fillRect(leftPlayerPoint.x+20,leftPlayerPoint.y+15,10,2);
             bufferGraphics.setColor(color);
             bufferGraphics.fillRect(leftPlayerPoint.x-20,leftPlayerPoint.y+14,40,4);
         }
         else
         {
             bufferGraphics.fillRect(rightPlayerPoint.x+20,rightPlayerPoint.y+15,10,2);
             bufferGraphics.setColor(color);
             bufferGraphics.fillRect(rightPlayerPoint.x-20,rightPlayerPoint.y+14,40,4);
         }
      }
      int playerNumber;

      // player one images, mirrored in states 2 and 3
      if(singlePlayer)
      {
         playerNumber=leftPlayerState%2;
         // In single-player mode the left panel shows humanIcon, drawn plainly only in state 1;
         // the ten-argument drawImage with source x running from 30 to 0 flips it horizontally.
         if(leftPlayerState==1) bufferGraphics.drawImage(humanIcon,leftPlayerPoint.x-16,leftPlayerPoint.y-18,30,30,this);
         else bufferGraphics.drawImage(humanIcon,leftPlayerPoint.x-16,leftPlayerPoint.y-18,leftPlayerPoint.x-16+30,leftPlayerPoint.y-18+30,30,0,0,30,this);
      } else
      {
         playerNumber=leftPlayerState%2;
         if(leftPlayerState<2) bufferGraphics.drawImage(playerImages[playerNumber],leftPlayerPoint.x-16,leftPlayerPoint.y-18,30,30,this);
         else bufferGraphics.drawImage(playerImages[playerNumber],leftPlayerPoint.x-16,leftPlayerPoint.y-18,leftPlayerPoint.x-16+30,leftPlayerPoint.y-18+30,30,0,0,30,this);
      }
      // player two images
      playerNumber=rightPlayerState%2;
      // States 0 and 1 draw the picture plainly, 2 and 3 flipped the same way.
      if(rightPlayerState<2) bufferGraphics.drawImage(playerImages[playerNumber],rightPlayerPoint.x-16,rightPlayerPoint.y-18,30,30,this);
      else bufferGraphics.drawImage(playerImages[playerNumber],rightPlayerPoint.x-16,rightPlayerPoint.y-18,rightPlayerPoint.x-16+30,rightPlayerPoint.y-18+30,30,0,0,30,this);

      // player balls
      if(ballGroup==0)
      {
         bufferGraphics.setColor(Color.darkGray);
         bufferGraphics.drawImage(cueBall.image,leftPlayerPoint.x+20,leftPlayerPoint.y-10,ballDiameter,ballDiameter,this);
         bufferGraphics.drawImage(cueBall.image,rightPlayerPoint.x+20,rightPlayerPoint.y-10,ballDiameter,ballDiameter,this);
      } else
         if(ballGroup==1)
         {
            bufferGraphics.drawImage(leftPlayerBall.image,leftPlayerPoint.x+20,leftPlayerPoint.y-10,ballDiameter,ballDiameter,this);
            bufferGraphics.drawImage(rightPlayerBall.image,rightPlayerPoint.x+20,rightPlayerPoint.y-10,ballDiameter,ballDiameter,this);
         } else
         {
            bufferGraphics.drawImage(leftPlayerBall.image,rightPlayerPoint.x+20,rightPlayerPoint.y-10,ballDiameter,ballDiameter,this);
            bufferGraphics.drawImage(rightPlayerBall.image,leftPlayerPoint.x+20,leftPlayerPoint.y-10,ballDiameter,ballDiameter,this);
         }
   }

   private void drawCueStick()
   {
      // distance of the cue from the cue ball, growing with the power
      cueGap=4;
      if(powerAdjusted) cueGap=(int)(4.0+0.2*shotPower);
      // perpAngle gives the half-width offsets across the shot line.
      double perpAngle=cueAngle-Math.PI/2;

      // recalculate the cue only when the aim or the power changed
      if(aimChanged|powerAdjusted)
      {
         // short white part next to the cue ball
         double gx=(ballRadius+cueGap)*Math.cos(cueAngle);
         double gy=-(ballRadius+cueGap)*Math.sin(cueAngle);
         double dx=cueBall.x-gx, dy=cueBall.y-gy;
         double wx=2.0*Math.cos(perpAngle), wy=-2.0*Math.sin(perpAngle);
         cueShaftPolygon.xpoints[0]=(int)(dx+wx);
         cueShaftPolygon.ypoints[0]=(int)(dy+wy);
         cueShaftPolygon.xpoints[1]=(int)(dx-wx);
         cueShaftPolygon.ypoints[1]=(int)(dy-wy);
         double ex=dx-8.0*Math.cos(cueAngle), ey=dy+8.0*Math.sin(cueAngle);
         cueShaftPolygon.xpoints[2]=(int)(ex-wx);
         cueShaftPolygon.ypoints[2]=(int)(ey-wy);
         cueShaftPolygon.xpoints[3]=(int)(ex+wx);
         cueShaftPolygon.ypoints[3]=(int)(ey+wy);
         // Shifted by tableArea because cue ball positions are measured from the felt's corner.
         for(int i=0;i<4;i++) { cueShaftPolygon.xpoints[i]+=tableArea.x; cueShaftPolygon.ypoints[i]+=tableArea.y; }

         // long part of the cue, widening towards its end
         cueTipPolygon.xpoints[0]=cueShaftPolygon.xpoints[2];
         cueTipPolygon.ypoints[0]=cueShaftPolygon.ypoints[2];
         cueTipPolygon.xpoints[1]=cueShaftPolygon.xpoints[3];
         cueTipPolygon.ypoints[1]=cueShaftPolygon.ypoints[3];
         double fx=ex-180.0*Math.cos(cueAngle), fy=ey+180.0*Math.sin(cueAngle);
         double sx=3.0*Math.cos(perpAngle), sy=-3.0*Math.sin(perpAngle);
         cueTipPolygon.xpoints[2]=(int)(fx+sx);
         cueTipPolygon.ypoints[2]=(int)(fy+sy);
         cueTipPolygon.xpoints[3]=(int)(fx-sx);
         cueTipPolygon.ypoints[3]=(int)(fy-sy);
         for(int i=2;i<4;i++) { cueTipPolygon.xpoints[i]+=tableArea.x; cueTipPolygon.ypoints[i]+=tableArea.y; }
      }

      // draw the cue using the calculated polygons
      bufferGraphics.setColor(Color.white);
      bufferGraphics.fillPolygon(cueShaftPolygon);
      bufferGraphics.setColor(new Color(0x800000));
      bufferGraphics.fillPolygon(cueTipPolygon);
   }

   // time along the aim direction until the cue ball touches the given ball, or a negative code
   private double distanceAlongRay(int x,int y,Ball ballObj)
   {
      // Solves |d + t*L| = ballDiameter, with d the cue ball minus the target and L a 50 px step
      // along the aim, so t counts 50 px steps. Codes: -1 zero step, -2 the line misses, -3 it
      // grazes, -6 the target lies behind, 0 balls already overlap with t1+t2 above epsilonTime,
      // -4 other overlaps.
      double dx=x-ballObj.x, lx=50.0*Math.cos(cueAngle);
      double dy=y-ballObj.y, ly=-50.0*Math.sin(cueAngle);
      double la=lx*lx+ly*ly;

      if(la<=0.0001) return -1.0;
      double lc=dx*dx+dy*dy-ballDiameter*ballDiameter,
          lb=2.0*(dx*lx+dy*ly),
          ld=lb*lb-4.0*la*lc;
      if(ld<0.0) return -2.0;
      double le=Math.sqrt(ld);
      double t1=(-lb+le)/(2.0*la), t2=(-lb-le)/(2.0*la);
      if(Math.abs(t1-t2)<1e-10) return -3.0;
      double t=Math.min(t1,t2);
      if(t<0.0)
      {
         // Both roots share a sign when lc >= 0, so a negative smaller root means both contacts
         // lie behind the cue ball.
         if(lc>=0.0) return -6.0;
         if((t1+t2)>epsilonTime) return 0.0;
         return -4.0;
      }
      // Example: cue at (100,125), target at (400,125), angle 0: d = (-300,0), L = (50,0), roots
      // (30000 ± 1800)/5000, so t = 5.64 and the ghost ball sits 282 px to the right at x = 382.
      return t;
   }

   /**
    * Point at the given radius along aa with plain (cos, sin), i.e. in y-down table terms,
    * truncated to int; callers pass angles from atan2 of table offsets, not cueAngle.
    */
   private Point polarPoint(int x,int y,double aa,int radius)
   {
      Point p = new Point(0,0);
      int px,py;
      double dx=radius*Math.cos(aa);
      double dy=radius*Math.sin(aa);
      px=(int)(x+dx); py=(int)(y+dy);
      p.x=px; p.y=py;
      return p;
   }

   /**
    * Finds the first ball the cue ball would touch along cueAngle and fills the ghost ball, path
    * lines and deflection mark. Returns that ball's index, 100 when none, plus 50 when a nearer
    * hit replaced an earlier one during the scan, since hitTotal counts replacements.
    */
   private int computeAim()
   {
      // no impact found yet
      int bestIndex=100;

      // cache the cue ball's coordinates
      int bx=(int)(cueBall.x), by=(int)(cueBall.y);
      double bti=1000.0;
      int hitTotal=0;
      double t;

      // find the nearest ball hit along the aim
      for(int index=0;index<ballTotal;index++)
         if(balls[index].state==1)
         {
            t=distanceAlongRay(bx,by,balls[index]);
            // Only non-negative times count, so an overlapping ball returning 0 beats every other
            // candidate.
            if(!(t<0.0) && t<bti) { hitTotal++; bti=t; bestIndex=index; }
         }

      if(bestIndex<100)
      {
         // position of the cue ball at the impact
         ghostBallX=(int)(cueBall.x+50.0*Math.cos(cueAngle)*bti+0.5);
         ghostBallY=(int)(cueBall.y-50.0*Math.sin(cueAngle)*bti+0.5);

         // direction the object ball takes after the impact
         double angle=Math.atan2((int)(balls[bestIndex].y)-ghostBallY,(int)(balls[bestIndex].x)-ghostBallX);

         int a,b;

         // start of the object ball path, just outside the ball
         a=Math.abs((int)((ballRadius+2)*Math.cos(angle)));
         b=Math.abs((int)((ballRadius+2)*Math.sin(angle)));
         if(balls[bestIndex].x>ghostBallX) aimStartPoint.x=a+(int)(balls[bestIndex].x);
         else aimStartPoint.x=(int)(balls[bestIndex].x)-a;
         if(balls[bestIndex].y>ghostBallY) aimStartPoint.y=b+(int)(balls[bestIndex].y);
         else aimStartPoint.y=(int)(balls[bestIndex].y)-b;

         // end of the object ball path
         int extension=30;
         a=Math.abs((int)((ballRadius+extension)*Math.cos(angle)));
         b=Math.abs((int)((ballRadius+extension)*Math.sin(angle)));
         if(balls[bestIndex].x>ghostBallX) aimEndPoint.x=a+(int)(balls[bestIndex].x);
         else aimEndPoint.x=(int)(balls[bestIndex].x)-a;
         if(balls[bestIndex].y>ghostBallY) aimEndPoint.y=b+(int)(balls[bestIndex].y);
         else aimEndPoint.y=(int)(balls[bestIndex].y)-b;

         // path of the cue ball up to the impact
         a=Math.abs((int)(ghostBallX-cueBall.x));
         b=Math.abs((int)(ghostBallY-cueBall.y));
         int c=(int)(Math.sqrt(a*a+b*b));

         // The cue path is drawn only when the ghost ball is more than 22 px away; it runs from 13
         // px past the cue centre to 18 px short of the ghost centre.
         if(c>ballDiameter+4)
         {
            angle=Math.atan2(ghostBallY-(int)(cueBall.y),ghostBallX-(int)(cueBall.x));
            Point point = polarPoint((int)cueBall.x,(int)cueBall.y,angle,ballRadius+4);
            predictStartPoint.x=point.x+tableOffset.x+ballRadius;
            predictStartPoint.y=point.y+tableOffset.y+ballRadius;
            point = polarPoint((int)cueBall.x,(int)cueBall.y,angle,c-ballDiameter);
            predictEndPoint.x=point.x+tableOffset.x+ballRadius;
            predictEndPoint.y=point.y+tableOffset.y+ballRadius;
         } else predictEndPoint.x = 0;

         // side to which the cue ball is deflected
         double deflectionAngle=Math.atan2(cueBall.y-balls[bestIndex].y,balls[bestIndex].x-cueBall.x)-cueAngle;
         double absDeflection=Math.abs(deflectionAngle);
         if(absDeflection>Math.PI)
         {
            if(deflectionAngle<0) deflectionAngle+=2*Math.PI;
            else deflectionAngle-=2*Math.PI;
         }

         // no deflection for a straight hit
         if(absDeflection<0.01) bounceStartPoint.x = 0;
         else
         {
            // The mark starts ballRadius and ends 25 px from the ghost centre, at right angles to
            // the object ball's path.
            if(deflectionAngle>0) angle+=Math.PI/2;
            else angle-=Math.PI/2;

            Point point = polarPoint(ghostBallX,ghostBallY,angle,ballRadius);
            bounceStartPoint.x=point.x+tableOffset.x+ballRadius;
            bounceStartPoint.y=point.y+tableOffset.y+ballRadius;

            point = polarPoint(ghostBallX,ghostBallY,angle,ballRadius+16);
            bounceEndPoint.x=point.x+tableOffset.x+ballRadius;
            bounceEndPoint.y=point.y+tableOffset.y+ballRadius;
         }

         aimValid=true;
      }
      else
      {
         aimValid=false;

         // the cue ball runs into a cushion
         double dx=50.0*Math.cos(cueAngle), dy=-50.0*Math.sin(cueAngle), tx, ty;
         // Per axis, the max of the two cushion times is the one positive crossing; a near-zero
         // component gets 1000 so the other axis decides. Example: cue at (100,125), angle 0: tx =
         // (500-9-100)/50 = 7.82, ghost ball at (491,125).
         if(Math.abs(dx)>0.01) tx=Math.max((tableArea.width-ballRadius-cueBall.x)/dx,(ballRadius-cueBall.x)/dx);
         else tx=1000.0;
         if(Math.abs(dy)>0.01) ty=Math.max((tableArea.height-ballRadius-cueBall.y)/dy,(ballRadius-cueBall.y)/dy);
         else ty=1000.0;
         t=Math.min(tx,ty);
         ghostBallX = (int)(cueBall.x+dx*t+0.5);
         ghostBallY = (int)(cueBall.y+dy*t+0.5);

         int a=Math.abs((int)(ghostBallX-cueBall.x)), b=Math.abs((int)(ghostBallY-cueBall.y));
         int c=(int)(Math.sqrt(a*a+b*b));

         if(c>ballDiameter+4)
         {
            double angle=Math.atan2(ghostBallY-(int)(cueBall.y),ghostBallX-(int)(cueBall.x));
            Point point = polarPoint((int)cueBall.x,(int)cueBall.y,angle,ballRadius+4);
            predictStartPoint.x=point.x+tableOffset.x+ballRadius;
            predictStartPoint.y=point.y+tableOffset.y+ballRadius;
            point = polarPoint((int)cueBall.x,(int)cueBall.y,angle,c-ballDiameter);
            predictEndPoint.x=point.x+tableOffset.x+ballRadius;
            predictEndPoint.y=point.y+tableOffset.y+ballRadius;
         } else predictEndPoint.x = 0;
      }
      return hitTotal>1?50+bestIndex:bestIndex;
   }

   /////////////////////////////////////////////////////////////////////////
   //                           other game-related stuff                  //
   /////////////////////////////////////////////////////////////////////////

   private void drawAim()
   {
      // draw the cue stick
      drawCueStick();

      // calculate the aiming guides
      if(aimChanged) computeAim();

      // ghost ball
      bufferGraphics.setColor(new Color(0x999900));
      // Outline at the ghost ball's image corner, its centre plus tableOffset.
      bufferGraphics.drawOval(ghostBallX+tableOffset.x,ghostBallY+tableOffset.y,ballDiameter,ballDiameter);

      // prediction line
      if(predictEndPoint.x!=0) bufferGraphics.drawLine(predictStartPoint.x,predictStartPoint.y,predictEndPoint.x,predictEndPoint.y);

      // draw aiming guides
      if(aimValid) if(showGhostLine)
      {
         // aimStartPoint and aimEndPoint are table-coordinate centres, hence the added
         // tableOffset+ballRadius.
         bufferGraphics.drawLine(tableOffset.x+ballRadius+aimStartPoint.x,tableOffset.y+ballRadius+aimStartPoint.y,
                                 tableOffset.x+ballRadius+aimEndPoint.x,tableOffset.y+ballRadius+aimEndPoint.y);

         // draw the deflection of the cue ball
         if(bounceStartPoint.x!=0) bufferGraphics.drawLine(bounceStartPoint.x,bounceStartPoint.y,bounceEndPoint.x,bounceEndPoint.y);
      }

      // Cleared last, because drawCueStick and computeAim above both read it in this same call.
      aimChanged=false;
   }

   ///////////////////////////////////////////////////////////////////////////
   //                              generic applet methods                   //
   ///////////////////////////////////////////////////////////////////////////

   //
   // Paint: copy the offscreen image.
   //
   public void update(Graphics g) { paint(g); }
   /**
    * update is overridden to call paint directly, skipping AWT's default background clear, so each
    * repaint is a single copy of offscreenImage.
    */
   public synchronized void paint(Graphics graphics)
   { graphics.drawImage(offscreenImage,0,0,this); }

   ///////////////////////////////////////////////////////////////////////////
   //                          keyboard controls                            //
   ///////////////////////////////////////////////////////////////////////////

   public void keyPressed(KeyEvent ev)
   {
      int keyCode = ev.getKeyCode();
      // Any key asks for a full redraw on the next frame.
      repaintNeeded=true;
      switch(keyCode)
      {
         // end the game
         case KeyEvent.VK_ESCAPE: case KeyEvent.VK_R: case KeyEvent.VK_F8:
            // Escape, R and F8 end the game, which also re-racks.
            endGame();
         break;

         // space bar pressed
         case KeyEvent.VK_SPACE:
            // Each press event, including key repeat, moves the power by 4 and bounces it between
            // 4 and 100; keyReleased shoots.
            if(cueReady) adjustPower();
         break;

         // turn the cue in large steps
         case KeyEvent.VK_PAGE_UP:
            // 0.349 rad is 20 degrees.
            if(cueReady) { cueAngle+=0.3490658503988659; aimChanged=true; }
         break;
         case KeyEvent.VK_PAGE_DOWN:
            if(cueReady) { cueAngle-=0.3490658503988659; aimChanged=true; }
         break;

         // left and right
         case KeyEvent.VK_LEFT: case KeyEvent.VK_4:
            if(cueReady)
            {
               // In mode 20, left/right without Ctrl do nothing; with Ctrl they nudge the cue ball
               // 1 px and placeCueBall then searches vertically for a free spot.
               if(shotMode==20)
               {
                  if(ev.isControlDown()) placeCueBall((int)(cueBall.x)-1,(int)(cueBall.y));
               } else
               {
                  cueAngle+=degreesToRadians;
                  aimChanged=true;
               }
            }
         break;

         // up
         case KeyEvent.VK_UP: case KeyEvent.VK_8:
            if(cueReady) switch(shotMode)
            {
               case 10:
                  // With Shift the cue ball slides 2 px up the start line; this break leaves only
                  // the inner switch.
                  if(ev.isShiftDown()) { placeCueBall(cueStartPoint.x,(int)(cueBall.y)-2); break; }
                  cueAngle+=degreesToRadians; aimChanged=true;
               break;
               case 20:
                  if(ev.isControlDown()) placeCueBall((int)(cueBall.x),(int)(cueBall.y)-2);
                  else if(ev.isShiftDown()) placeCueBall(cueStartPoint.x,(int)(cueBall.y)-2);
                  else
                  {
                     cueAngle+=degreesToRadians; aimChanged=true;
                  }
               break;
               default:
                  cueAngle+=degreesToRadians; aimChanged=true;
               break;
            }
         break;

         case KeyEvent.VK_RIGHT: case KeyEvent.VK_6:
            if(cueReady)
            {
               if(shotMode==20)
               {
                  if(ev.isControlDown()) placeCueBall((int)(cueBall.x)+1,(int)(cueBall.y));
               } else
               {
                  cueAngle-=degreesToRadians;
                  aimChanged=true;
               }
            }
         break;

         // down
         case KeyEvent.VK_DOWN: case KeyEvent.VK_2: case KeyEvent.VK_5:
            if(cueReady) switch(shotMode)
            {
               case 10:
                  if(ev.isShiftDown()) { placeCueBall(cueStartPoint.x,(int)(cueBall.y)+2); break; }
                  cueAngle-=degreesToRadians; aimChanged=true;
               break;
               case 20:
                  if(ev.isControlDown()) placeCueBall((int)(cueBall.x),(int)(cueBall.y)+2);
                  else if(ev.isShiftDown()) placeCueBall(cueStartPoint.x,(int)(cueBall.y)+2);
                  else
                  {
                     cueAngle-=degreesToRadians; aimChanged=true;
                  }
               break;
               default:
                  cueAngle-=degreesToRadians; aimChanged=true;
               break;
            }
         break;

         // start a new game
         case KeyEvent.VK_S: case KeyEvent.VK_F7:
            // S and F7 start a game only when none is running.
            if(!gameActive) startGame();
         break;
      }
      // Keeps cueAngle within about ±2*PI after many turns.
      if(cueAngle>2*Math.PI) cueAngle-=2*Math.PI;
      if(cueAngle<-2*Math.PI) cueAngle+=2*Math.PI;
   }
   public void keyTyped(KeyEvent ev) {}
   public void keyReleased(KeyEvent ev)
   {
      // shoot on space bar release
      switch(ev.getKeyCode())
      {
         // Releasing space after charging shoots; shoot ignores power 0 or 1.
         case KeyEvent.VK_SPACE: if(cueReady) shoot(); break;
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   //                          mouse motion controls                        //
   ///////////////////////////////////////////////////////////////////////////

   public void mouseClicked(MouseEvent e) { }
   public void mouseEntered(MouseEvent event) { }
   public void mouseExited(MouseEvent event) { }

   /**
    * Sums the angles that the four corners of the long cue polygon subtend at (x,y): they add up
    * to 2*PI inside a convex polygon and to about 0 outside; 0.6 rad of slack is allowed.
    */
   private boolean isInsideCue(int x,int y)
   {
      // test if the mouse cursor is over the cue
      Polygon calledPolygon=cueTipPolygon;
      double angle[] = new double[4];
      int dx,dy;
      for(int i=0;i<4;i++)
      {
         dx = x-calledPolygon.xpoints[i];
         dy = y-calledPolygon.ypoints[i];
         angle[i] = Math.atan2(dy,dx);
      }
      double totalAngle=0,sectorAngle;
      for(int i=1;i<4;i++)
      {
         sectorAngle=Math.abs(angle[i]-angle[i-1]);
         // Each step is folded into 0..PI, so the jump of atan2 at ±PI does not spoil the sum.
         if(sectorAngle>Math.PI) sectorAngle=2*Math.PI-sectorAngle;
         totalAngle+=sectorAngle;
      }
      sectorAngle=Math.abs(angle[0]-angle[3]);
      if(sectorAngle>Math.PI) sectorAngle=2*Math.PI-sectorAngle;
      totalAngle+=sectorAngle;

      // inside when the angles add up to a full turn
      if(Math.abs(2*Math.PI-totalAngle)<0.6) return true;
      return false;
   }

   /**
    * Order matters: the menu button is checked first, then the right button, then aiming clicks;
    * only clicks not consumed above reach the player pictures.
    */
   public synchronized void mousePressed(MouseEvent ev)
   {
      int x=ev.getX(),y=ev.getY();
      // The press point is kept for powerFromDrag.
      pressX=x; pressY=y;
      Rectangle rect;

      // start or end a game
      if(menuButtonBounds.contains(x,y))
      {
         if(gameActive) endGame();
         else startGame();
         return;
      }
      if(SwingUtilities.isRightMouseButton(ev))
      {
         // right button: grab the cue or open the pop-up menu
         cueGrabbed=false;
         // A right click on the cue during a turn grabs it for drag power; outside a game or off
         // the felt it opens the menu; otherwise nothing happens.
         if(isInsideCue(x,y) && cueReady && gameActive && gameStarted) cueGrabbed=true;
         else if(!gameActive || !tableArea.contains(x,y) || !gameStarted) contextMenu.show(ev.getComponent(),x,y);
         return;
      }

      //request screen repaint
      repaintNeeded=true;

      if(cueReady)
      {
         if(isInsideCue(x,y)) { cuePressed=true; return; }
         // With the eight ball due, a click near a pocket arrow calls that pocket; the same click
         // still goes on to the table checks.
         if(eightBallNext) callPocket(x,y);
         if(tableArea.contains(x,y))
         {
            // grab the cue ball when it may be placed
            if(shotMode>0)
            {
               // ux,uy is the offset from the click to the cue ball centre; a click within
               // ballRadius picks the ball up: mode 10 becomes 11, mode 20 becomes 21, or 22 with
               // Ctrl when cueBallAnywhere is on.
               int ux=(int)(cueBall.x)-(x-tableArea.x),
                   uy=(int)(cueBall.y)-(y-tableArea.y);
               if(ux*ux+uy*uy<ballRadius*ballRadius)
                  shotMode=(byte)(shotMode>=20?(ev.isControlDown() && cueBallAnywhere?22:21):11);
            }
            // The click also aims at an object ball if it landed on one.
            aimAtBall(x,y);
            return;
         }
         if(powerMeterBounds.contains(x,y)) { powerMeterDragging = true; return; }
         int a=spinCenter.x-x, b=spinCenter.y-y;
         // Inside the 15 px spin circle the click sets the spin point.
         if(a*a+b*b<225) { spinPoint.x=x; spinPoint.y=y; return; }
      }

      // clicking a player picture changes it
      rect=new Rectangle(leftPlayerPoint.x-20,leftPlayerPoint.y-20,60,60);
      // Clicking a picture steps its panel state 0 -> 1 -> 2 -> 3 -> 0.
      if(rect.contains(x,y)) leftPlayerState=(byte)((leftPlayerState+1)%4);
      rect=new Rectangle(rightPlayerPoint.x-20,rightPlayerPoint.y-20,60,60);
      if(rect.contains(x,y)) rightPlayerState=(byte)((rightPlayerState+1)%4);
   }

   public void mouseMoved(MouseEvent event)
   {
      // in player turn
      if(gameActive)
      {
         if(cueReady)
         {
            if(shotTaken) return;
            // No hover labels while the computer, player one in single-player mode, is playing.
            if(singlePlayer && currentPlayer==1) return;

            // position of mouse cursor
            int x=event.getX(),y=event.getY();
            int number;
            double dx,dy;
            for(int i=0;i<ballTotal;i++)
            {
               // check if the cursor is over a ball
               dx = x-balls[i].x-tableArea.x;
               dy = y-balls[i].y-tableArea.y;
               if((int)Math.sqrt(dx*dx+dy*dy)>ballRadius) continue;
               // Labels use the ball number index+1: 1-7 solids, 8 the eight ball, 9-15 stripes.
               number=i+1;

               // individual labels for all the object balls
               if(number<8) statusText=ballSelectMessage+number+solidMessage;
               else if(number==8) statusText=ballSelectMessage+number+eightMessage;
               else statusText=ballSelectMessage+number+stripeMessage;

               repaintNeeded=true;
               break;
            }
         }
      }
   }

   /**
    * dragAngle is the direction from the current point back to the press point in the y-up
    * cueAngle convention, so pulling the mouse back behind the cue gives diff near 0. Power is
    * twice the drag projected on the cue line: 30 px straight back gives 60, 50 px or more gives
    * 100.
    */
   private void powerFromDrag(int x,int y)
   {
      // the power follows the drag along the cue direction
      double dx=pressX-x, dy=y-pressY, dragAngle=Math.atan2(dy,dx);
      double diff=cueAngle-dragAngle;
      // aby below 0.2 means |diff| above about 1.37 rad (78 degrees), a drag mostly across the
      // cue, which gives power 0.
      double aby=Math.PI/2-Math.abs(diff);
      if(aby>Math.PI) aby-=Math.PI;
      else if(aby<-Math.PI) aby+=2*Math.PI;

      // a drag across the cue gives no power
      if(aby<0.2) shotPower=0;
      else
      {
         shotPower=(short)(Math.abs(Math.sqrt(dx*dx+dy*dy)*Math.cos(diff))*2.0);
         if(shotPower>=maxPower) shotPower=maxPower;
      }
      powerAdjusted = true;
      repaintNeeded=true;
   }

   private void dragCue(MouseEvent e)
   {
      // Only a right-button drag that began on the cue changes the power.
      if(cueGrabbed) powerFromDrag(e.getX(),e.getY());
   }

   public synchronized void mouseDragged(MouseEvent ev)
   {
      // right button: set the power with the cue
      if(SwingUtilities.isRightMouseButton(ev)) { dragCue(ev); return; }
      repaintNeeded=true;
      int x=ev.getX(),y=ev.getY();

      // drag the cue ball on the felt
      if(tableArea.contains(x,y) && shotMode>0)
         switch(shotMode)
         {
            // along the starting line only
            case 11:
               // placeCueBall keeps x at 100 here and searches along y for a spot clear of the
               // other balls.
               placeCueBall(cueStartPoint.x,y-tableArea.y);
            break;
            case 21:
               // Pressing Ctrl during the drag switches to free placement, which takes effect from
               // the next drag event.
               if(!ev.isControlDown()) placeCueBall(cueStartPoint.x,y-tableArea.y);
               else shotMode=22;
            break;
            // anywhere on the table
            case 22:
               // Releasing Ctrl, or free placement being off, drops back to dragging along the
               // line.
               if(ev.isControlDown() && cueBallAnywhere) placeCueBall(x-tableArea.x,y-tableArea.y);
               else shotMode=21;
            break;
         }

      // turn the cue or move the spin point
      if(cueReady)
      {
         // After pressing on the cue, dragging turns it to follow the pointer.
         if(cuePressed) aimAtPoint(x,y);
         else
         {
            int a=spinCenter.x-x, b=spinCenter.y-y;
            if(a*a+b*b<225) { spinPoint.x=x; spinPoint.y=y; return; }
         }
      }
   }

   /**
    * Sets cueAngle to the direction from (x,y) through the cue ball centre, so the ball would be
    * shot away from the pointer as the cue's butt is moved.
    */
   private void aimAtPoint(int x,int y)
   {
      // heading to a point (x,y) as opposed to an object
      double l=cueBall.x+tableArea.x-x;

      // set the aim angle in function of point (x,y)
      cueAngle=Math.atan2(y-(cueBall.y+tableArea.y),l);
      aimChanged=true;
   }

   // aims the cue ball at the ball under the cursor
   private void aimAtBall(int x,int y)
   {
      // Only a click within ballRadius of an object ball aims, and then at the click point itself
      // rather than the ball centre; the y difference is negated for the y-up angle.
      for(int i=0; i<ballTotal;i++)
      {
         // test if the cursor is above a ball
         double a=x-balls[i].x-tableArea.x;
         double b=y-balls[i].y-tableArea.y;
         if((int)(Math.sqrt(a*a+b*b))>ballRadius) continue;

         double aa=x-tableArea.x-cueBall.x,bb=-(y-tableArea.y-cueBall.y);
         cueAngle=Math.atan2(bb,aa);
         aimChanged=true;
         return;
      }
   }

   // moves the power up and down between 4 and the maximum
   private void adjustPower()
   {
       // Sequence from 0: 4, 8, ..., 100, then 104 is clamped to 100 and the direction flips: 96,
       // ..., 4, and it flips again. Called once per key event, or once per frame while the meter
       // is held.
       if(powerRising) shotPower += 4;
       else shotPower -= 4;
       if(shotPower > maxPower)
       {
           powerRising = false;
           shotPower = maxPower;
       }
       if(shotPower <= 4)
       {
           powerRising = true;
           shotPower = 4;
       }
       powerChanged = powerAdjusted = true;
   }

   private void releaseCue(MouseEvent e)
   {
      // shoot when the cue is released
      if(cueReady && cueGrabbed) { cueGrabbed=false; shoot(); }

      powerMeterDragging = false;
   }

   public synchronized void mouseReleased(MouseEvent ev)
   {
      if(SwingUtilities.isRightMouseButton(ev)) { releaseCue(ev); return; }
      repaintNeeded=true;
      int x=ev.getX(),y=ev.getY();
      // Ending any press clears the power-adjust, cue-press and meter-drag states.
      powerAdjusted = cuePressed = powerMeterDragging = false;
      // A cue ball pickup ends here: 21 and 22 go back to 20 and 11 to 10, so the ball stays
      // placeable until the shot.
      if(shotMode==22 || shotMode==21) { shotMode=20; cueReady=true; aimChanged=true; }
      else if(shotMode==11) { shotMode=10; cueReady=true; aimChanged=true; }
      // Releasing over the power meter shoots with the current power.
      if(powerMeterBounds.contains(x,y) && cueReady) shoot();
   }

   ///////////////////////////////////////////////////////////////////////////
   //                         hit control                                   //
   ///////////////////////////////////////////////////////////////////////////

   private void shoot()
   {
      // Power 0 or 1 does nothing, so a click with no power set is ignored.
      if(shotPower<=1) return;

      // the break shot gets double power
      int power;
      // Break example: shotPower 100 gives power 200, the cue ball's starting speed along the aim.
      if(breakShot) power=shotPower*2; else power=shotPower;

      // Clearing cueReady hands control to updateGame, which calls simulatePhysics while shotTaken
      // is set; score restarts at 0 for this shot.
      shotMode=0;
      powerChanged=cueReady=false;
      shotTaken=true;
      cueGrabbed=false;
      score=0;

      // velocity of the cue ball
      cueBall.vx=1.0*power*Math.cos(cueAngle);
      cueBall.vy=-1.0*power*Math.sin(cueAngle);

      // extra velocity from the point chosen on the spin widget,
      // added to the cue ball at its first collision
      double a=Math.atan2(spinPoint.y-spinCenter.y,spinPoint.x-spinCenter.x);
      a=Math.PI/2+cueAngle-a; double interactionLevel=0.4;
      cueBall.pendingVx=-power*interactionLevel*Math.cos(a);
      cueBall.pendingVy=power*interactionLevel*Math.sin(a);
      a=spinPoint.y-spinCenter.y;
      double a2=spinPoint.x-spinCenter.x;
      a=Math.sqrt(a*a+a2*a2);
      if(a>1) cueBall.pendingKick=true;
      a2=a/15.0;
      cueBall.pendingVx*=a2;
      cueBall.pendingVy*=a2;

      repaintNeeded=true;
      ballPotted=powerAdjusted=false;
   }

   /**
    * Placement always searches straight up and down from the requested point, keeping x.
    */
   private void placeCueBall(int x,int y) { findFreeSpot(x,y,true); }

   /**
    * Tries up to 2000 candidates; one is taken when no object ball on the table is closer than
    * ballDiameter. Along y it steps 2 px down until 240 (height-ballRadius-1), then turns up. If
    * nothing is free, the cue ball stays at the first requested point.
    */
   private void findFreeSpot(int x,int y,boolean straight)
   {
      // initial coordinates and search directions
      int dx,dy,ds=1,dr=1, counter=0;
      boolean obstacle;
      cueBall.x=x;
      cueBall.y=y;

      do
      {
         // is the spot free of other balls?
         obstacle=true;
         for(int i=0;i<ballTotal;i++)
            if(balls[i].state==1)
            {
               dx=(int)(balls[i].x)-x;
               dy=(int)(balls[i].y)-y;
               if(dx*dx+dy*dy>=ballDiameter*ballDiameter) continue;
               obstacle=false;
               break;
            }

         // here we place the ball
         if(obstacle)
         {
            cueBall.x=x; cueBall.y=y; return;
         }

         // move up and down along the line
         if(straight)
         {
            if(ds!=0)
            {
               y+=2; if(y>=tableArea.height-ballRadius-1) { ds=0; y-=4; }
            }
            else
            {
               y-=2;
               if(y<ballRadius) { ds=1; y+=2; }
            }
         }
         else // move left and right
         {
            if(dr!=0)
            {
               x+=2;
               if(x>tableArea.width-ballRadius-1) { dr=0; x-=4; }
            }
            else
            {
               x-=2;
               if(x<ballRadius) { dr=1; x+=4; }
            }
         }
      }
      while(++counter<2000);
   }

   /**
    * Used for the cue ball's first contact while a spin kick is pending: after the normal
    * collision it adds the pending velocity once and clears it, so later contacts are plain.
    */
   private void moveBall(Ball obj)
   {
      collideBalls(cueBall,obj);
      cueBall.vx+=cueBall.pendingVx;
      cueBall.vy+=cueBall.pendingVy;
      cueBall.pendingVx=cueBall.pendingVy=0;
      cueBall.pendingKick=false;
   }

   /**
    * Turns both velocities into a frame along the line of centres; each ball keeps its own
    * tangential part and takes the other's normal part, an elastic hit of equal masses. Math.atan
    * gives the frame only up to half a turn, which flips both normal parts alike and leaves the
    * result unchanged.
    */
   private void collideBalls(Ball ba,Ball bb)
   {
      double angleA=Math.atan2(ba.vy,ba.vx),
          angleB=Math.atan2(bb.vy,bb.vx),
          xo=bb.x-ba.x, yo=bb.y-ba.y, interactionAngle;
      if(xo==0)
      {
         if(yo>0) interactionAngle=Math.PI/2; else
             if(yo<0) interactionAngle=-Math.PI/2; else interactionAngle=0;
      }
      else interactionAngle=Math.atan(yo/xo);
      angleA-=interactionAngle;
      angleB-=interactionAngle;

      // speeds of both balls
      double la=Math.sqrt(ba.vx*ba.vx+ba.vy*ba.vy),
          lb=Math.sqrt(bb.vx*bb.vx+bb.vy*bb.vy);

      // ba keeps its tangential part and takes the normal part of bb
      xo=lb*Math.cos(angleB);
      // Example: ba at speed 10 along +x heading straight at a resting bb gets normal 0 and
      // tangent 0 and stops, while bb leaves at 10 along +x.
      yo=la*Math.sin(angleA);
      double lc=Math.sqrt(xo*xo+yo*yo);
      double angleC=Math.atan2(yo,xo)+interactionAngle;
      ba.vx=lc*Math.cos(angleC);
      ba.vy=lc*Math.sin(angleC);

      // bb keeps its tangential part and takes the normal part of ba
      xo=lb*Math.sin(angleB);
      yo=la*Math.cos(angleA);
      lc=Math.sqrt(xo*xo+yo*yo);
      angleC=Math.atan2(xo,yo)+interactionAngle;
      bb.vx=lc*Math.cos(angleC);
      bb.vy=lc*Math.sin(angleC);
   }

   // calculates the distance between balls `ba` and `bb`
   public double distance(Ball ba, Ball bb)
   {
      double dx=ba.x-bb.x,dy=ba.y-bb.y;
      return Math.sqrt(dx*dx+dy*dy);
   }

   /**
    * Same quadratic as distanceAlongRay but with relative velocity, so t counts simulation steps;
    * contacts later than one step (maxCollisionTime) return -5 and are left to a later frame.
    */
   public double collisionTime(Ball ba,Ball bb)
   {
      // time until the balls `ba` and `bb` touch, or a negative code
      double dx=ba.x-bb.x, dvx=ba.vx-bb.vx;
      double dy=ba.y-bb.y, dvy=ba.vy-bb.vy;
      double dv=dvx*dvx+dvy*dvy;
      if(dv<=0.0001) return -1.0;

      // roots of the second-degree equation
      double c=dx*dx+dy*dy-ballDiameter*ballDiameter;
      double d=2.0*(dx*dvx+dy*dvy), d2=d*d-4.0*dv*c;
      if(d2<0.0) return -2.0;
      double le=Math.sqrt(d2), t1=(-d+le)/(2.0*dv), t2=(-d-le)/(2.0*dv);
      if(Math.abs(t1-t2)<1e-10) return -3.0;
      double t=Math.min(t1,t2);
      if(t<0.0)
      {
         if(c>=0.0) return -6.0;
         if((t1+t2)>epsilonTime) return 0.0;
         return -4.0;
      }
      // Example: 50 px apart closing at 20 per step gives roots 3.4 and 1.6, so -5; closing at 50
      // per step gives t = (50-18)/50 = 0.64.
      if(t>maxCollisionTime) return -5.0;
      return t;
   }

   ///////////////////////////////////////////////////////////////////////////
   //                            physics simulation                         //
   ///////////////////////////////////////////////////////////////////////////

   public void simulatePhysics()
   {
      int idx1,idx2,beepToggle=0;
      double t1,t2,t3;
      boolean keepLooping;

      // reset the hit count for each ball
      for(int i=0;i<=ballTotal;i++) balls[i].collisions=0;

      do
      {
         keepLooping=false;
         // Scans balls from the cue ball (15) down; a ball slower than 1.29 on both axes is
         // skipped in this pass.
         for(int i=ballTotal;i>=0;i--)
            if(balls[i].state==1)
            {
               t1=Math.abs(balls[i].vx);
               t2=Math.abs(balls[i].vy);
               if(t1<1.2888888888888888 && t2<1.2888888888888888) continue;

               // nearest collision, and a second one at the same time
               idx1=100;
               idx2=100;
               t1=100.0;
               t2=100.0;
               for(int j=ballTotal;j>=0;j--)
                  if(balls[j].state!=1 || j==i) continue;
                  else if(!((t3=collisionTime(balls[i],balls[j]))<0.0))
                  {
                     // Any contact found makes the whole scan repeat, so chains of hits resolve
                     // within the same frame until no pair still touches within the step.
                     keepLooping=true;
                     if(t1>t3) { idx1=j; t1=t3; }
                     else if(Math.abs(t1-t3)<1e-08) { idx2=j; t2=t3; }
                  }

               if(idx1<100)
               {
                  // The hit sound plays at most once per call.
                  if(beepToggle==0)
                  {
                     if(soundEnabled) collisionSound.play();
                     beepToggle=1;
                  }
                  // collisions counts events per ball in this call; a ball moves only while it is
                  // 0, so each ball moves at most once per frame, up to the contact time, and the
                  // rest of that step is dropped.
                  if(balls[i].collisions==0) advanceBall(balls[i],t1);
                  if(balls[idx1].collisions==0) advanceBall(balls[idx1],t1);
                  if(Math.abs(t1-t2)<1e-08 && idx2<90)
                  {
                     // two balls hit at the same time
                     if(balls[idx2].collisions==0) advanceBall(balls[idx2],t1);
                     // Double hit: the shooter's velocity is saved and it collides with each
                     // target from the same start; each target keeps half of its result, and the
                     // shooter ends with a quarter of the sum of its two outcomes.
                     double bx=balls[i].vx, by=balls[i].vy, cx, cy;
                     if(i==ballTotal && cueBall.pendingKick)
                        moveBall(balls[idx1]);
                     else collideBalls(balls[i],balls[idx1]);
                     balls[idx1].vx/=2; balls[idx1].vy/=2;
                     balls[idx1].collisions++;
                     cx=balls[i].vx; balls[i].vx=bx;
                     cy=balls[i].vy; balls[i].vy=by;
                     if(i==ballTotal && cueBall.pendingKick)
                        moveBall(balls[idx2]);
                     else collideBalls(balls[i],balls[idx2]);
                     balls[idx2].vx/=2;
                     balls[idx2].vy/=2;
                     balls[idx2].collisions++;
                     balls[i].vx=(balls[i].vx+cx)/4;
                     balls[i].vy=(balls[i].vy+cy)/4;
                     // The frame set and roll direction follow the new velocities.
                     updateBallDirection(balls[idx1]);
                     updateBallDirection(balls[i]);
                     updateBallDirection(balls[idx2]);
                  }
                  else
                  {
                     // normal
                     if(i==ballTotal && cueBall.pendingKick)
                        moveBall(balls[idx1]);
                     else collideBalls(balls[i],balls[idx1]);
                     balls[idx1].collisions++;
                     updateBallDirection(balls[idx1]);
                     updateBallDirection(balls[i]);
                  }
               }
               else
               {
                  // No contact: the ball moves a full step, with cushion bounces and the pocket
                  // check inside advanceBall.
                  if(balls[i].collisions==0) advanceBall(balls[i],maxCollisionTime);
               }
               balls[i].collisions++;
            }
      }
      while(keepLooping);
      checkAtRest();
   }

   /**
    * Moves a ball dt steps but stops at the first cushion reached: tx and ty are the times to the
    * x and y cushions, ballRadius inside the felt; the shorter is used and that component flips,
    * and any time left after a bounce is dropped. Friction then scales the speed by 1 - t/14.4 for
    * the time t actually moved: a full 0.72 step keeps 95%.
    */
   private void advanceBall(Ball ball,double dt)
   {
      if(dt<=0) return;
      // The rolling picture advances one of 36 frames per move, forwards or backwards by
      // rollForward.
      if(ball.rollForward) ball.frame=(ball.frame+1)%36;
      else ball.frame=(36+ball.frame-1)%36;
      ball.redraw=true;
      double tx=dt, ty=dt, xa=ball.vx*dt, ya=ball.vy*dt, xb, yb;
      boolean ky=false, kx=false;

      // possible collision in x
      xb=ball.x+xa;
      if(xb<ballRadius) { tx=(ballRadius-ball.x)/ball.vx; kx=true; }
      else if(xb>tableArea.width-ballRadius-1.0)
         { tx=(tableArea.width-ballRadius-1.0-ball.x)/ball.vx; kx=true; }

      // possible collision in y
      yb=ball.y+ya;
      if(yb<ballRadius) { ky=true; ty=(ballRadius-ball.y)/ball.vy; }
      else if(yb>tableArea.height-ballRadius-1.0)
         { ky=true; ty=(tableArea.height-ballRadius-1.0-ball.y)/ball.vy; }

      // bounce on the cushions
      if((kx || ky))
      {
         // After this, tx == ty means the y cushion was reached first or together, so vy flips;
         // otherwise the x cushion came first and vx flips.
         tx=Math.min(tx,ty);
         ball.x+=tx*ball.vx; ball.y+=tx*ball.vy;
         // double collision in x,y
         if(kx && ky)
         {
            if(tx==ty) ball.vy=-ball.vy; else ball.vx=-ball.vx;
         }
         else
         {
            // single collision in x
            if(kx) ball.vx=-ball.vx;
            // single collision in y
            if(ky) ball.vy=-ball.vy;
         }
         // A bounce reverses a velocity component, so the roll direction is chosen again.
         updateSpinDirection(ball);
      } else { ball.x=xb; ball.y=yb; }

      // possible collision with pockets
      checkPocket(ball);

      // friction
      ty=1.0-(tx/14.399999999999999); ball.vx*=ty; ball.vy*=ty;
   }

   // check if we are over a pocket
   private void checkPocket(Ball ball)
   {
      // corner pockets
      int i,dx,dy;
      // Corner pockets catch a ball whose int centre lies within 12 px of the pocket centre:
      // (13,13) is 11.3 px from (5,5) and falls in.
      boolean isInside=false;
      for(i=0;i<4;i++)
      {
         dx=(int)(ball.x)-pocketCenters[2*i];
         dy=(int)(ball.y)-pocketCenters[2*i+1];
         if(dx*dx+dy*dy<=pocketSize*pocketSize) { isInside=true; break; }
      }

      // middle pockets, entered only when moving towards them
      if(!isInside)
         for(i=4;i<6;i++)
         {
            // Middle pockets need |x-250| <= 12 and the centre within ballRadius+1 of the rail
            // line. advanceBall has already reversed the velocity on a bounce, so vy > 0 at the
            // top pocket means the ball has just come off that cushion, and vy < 0 likewise at the
            // bottom.
            if(Math.abs((int)(ball.x)-pocketCenters[2*i])>ballRadius+3) continue;
            if(Math.abs((int)(ball.y)-pocketCenters[2*i+1])>ballRadius+1) continue;
            if(i==4)
            {
               if(ball.vy>0) { isInside=true; break; }
            } else
               if(ball.vy<0) { isInside=true; break; }
         }

      // the ball falls into the pocket
      if(isInside)
      {
         // i is the pocket index left by whichever loop broke: 0-3 corners, 4 top middle, 5 bottom
         // middle.
         ball.pocket=(byte)i;
         if(soundEnabled) pocketSound.play();
         // State 2 starts the fall; drawActiveBalls then moves the ball to its pocket image and on
         // to the score bar.
         ball.state=2;

         // record the pocket used
         if(eightBallNext) lastPocketIndex=(byte)i;

         scorePocket(ball);

         ballPotted=true;
      }
   }

   // score the potted ball
   private void scorePocket(Ball o)
   {
      // Examples: an own ball +1, the cue ball -20, the eight ball -40, so the cue ball plus one
      // own ball gives -19.
      if((o.index)==ballTotal) score-=20;
      else if((o.index)==7) score-=40;
      else
      {
         if((o.index)<7) remainingSolids--; else remainingStripes--;
         // On an open table the first ball potted decides: player one potting a solid, or player
         // two a stripe, sets 1 (player one solids); the other two cases set 2.
         if(ballGroup==0)
         {
            score++;
            if((o.index)<7)
            {
               if(currentPlayer==1) ballGroup=1; else ballGroup=2;
            } else
            {
               if(currentPlayer==1) ballGroup=2; else ballGroup=1;
            }
            if(ballGroup==1) statusText=solidsMessage; else statusText=stripesMessage;
         } else
            if((o.index)<7)
            {
               // Once groups are set, a solid counts only for the player whose number equals
               // ballGroup and a stripe only for the other, matching the assignment above.
               if(currentPlayer==ballGroup) score++;
            } else
            {
               if(currentPlayer!=ballGroup) score++;
            }
      }
   }

   private void checkAtRest()
   {
      // Called once per simulatePhysics call; the turn ends only when every ball on the table is
      // at rest and no potted ball is still in states 2-4.
      boolean keepLooping=false;
      int i;

      // stop the slow balls
      for(i=0;i<=ballTotal;i++)
         if(balls[i].state==1)
         {
            // restVelocity, 1.39, is above the 1.29 threshold at which simulatePhysics skips a
            // ball, so any ball slow enough to be skipped there is stopped here.
            if(Math.abs(balls[i].vx)<=restVelocity && Math.abs(balls[i].vy)<=restVelocity) balls[i].vx=balls[i].vy=0;
            else keepLooping=true;
         }

      // move the potted balls along the scoreboard
      boolean goOn=advanceSunkBalls();

      // all balls stopped: next turn
      if(!keepLooping && goOn)
      {
         spinPoint.x=spinCenter.x;
         spinPoint.y=spinCenter.y;
         shotTaken=false;
         // A potted cue ball starts a 20-frame delay that updateGame counts down before calling
         // beginPlacement, about one second at 50 ms per frame; shotTaken is already false, so no
         // physics runs meanwhile.
         if(cueBall.state!=1) { blinkTimer=20; }
         else { cueReady=true; aimChanged=true; nextTurn(); }
      }
   }

   /**
    * Takes the cue ball back from the score bar: its slot becomes sinkSlotX so shiftSunkBalls can
    * close the gap, then it is placed on the start line in mode 20 and the turn passes through
    * nextTurn.
    */
   synchronized private void beginPlacement()
   {
      // bring back the potted cue ball
      sinkSlotX=(short)(cueBall.x);
      cueBall.vx=cueBall.vy=0;
      cueBall.pendingKick=false;
      shiftSunkBalls();
      shotMode=20;

      // reset the cue ball
      placeCueBall(cueStartPoint.x,cueStartPoint.y);
      cueBall.state=1;
      cueReady=true;
      nextTurn();
      aimChanged=true;
   }

   private void updateSpinDirection(Ball b)
   {
      // frameShade is compared by reference, so each test asks which of the ball's frame sets it
      // currently is; anything else falls to the last branch. The velocity tests choose whether
      // the 36 frames run forwards.
      if(b.frameShade==b.dirVertical)
      {
         if( b.vy<0 ) b.rollForward=true; else b.rollForward=false;
      }
      else if(b.frameShade==b.dirHorizontal)
      {
         if(b.vx>1) b.rollForward=true; else b.rollForward=false;
      }
      else if(b.frameShade==b.dirDiagonalUp)
      {
         if(b.vy<0 && b.vx>0) b.rollForward=true; else b.rollForward=false;
      }
      else
      {
         if(b.vy>1 && b.vx>0) b.rollForward=true; else b.rollForward=false;
      }
   }

   private void updateBallDirection(Ball b)
   {
      // q > 2 (steeper than about 63 degrees) picks the vertical frames, q <= 0.5 the horizontal
      // ones; in between the signs pick a diagonal set, e.g. vx = 3, vy = -4 gives q = 1.33 and
      // dirDiagonalUp.
      if(b.vx!=0)
      {
         double q=Math.abs(b.vy/b.vx);

         // pick the frames for the travel direction
         if(q>2) { b.frameShade=b.dirVertical; }
         else if(q<=1.0/2) { b.frameShade=b.dirHorizontal; }
         else if(b.vx<0) { if(b.vy>=0) { b.frameShade=b.dirDiagonalUp; } else { b.frameShade=b.dirDiagonalDown; } }
         else { if(b.vy>=0) { b.frameShade=b.dirDiagonalDown; } else { b.frameShade=b.dirDiagonalUp; } } }
      else b.frameShade=b.dirVertical;
      updateSpinDirection(b);
   }

   private void nextTurn()
   {
      // after the shot reset the power
      shotPower=0;

      // Thresholds: cue and eight together give -60 plus own balls, below -50; the eight alone
      // gives -40 plus own balls, below -30; the cue ball alone gives -20 plus own balls, at most
      // -13, so the turn passes.
      if(score<-50) // eight ball and cue ball potted
      {
         statusText=foulMessage; gameStarted=false;
         // nextPlayer holds the winner: after this foul it is the opponent.
         if(currentPlayer==1) nextPlayer=2; else nextPlayer=1;
      } else if(score<-30) // eight ball potted
      {
         statusText=eightPottedMessage; gameStarted=false;
         if(eightBallNext)
         {
            // Potting the eight into the called pocket when it was due, or on the break, wins for
            // the shooter; otherwise the opponent wins.
            if(lastPocketIndex==calledPocket) nextPlayer=currentPlayer;
            else if(currentPlayer==1) nextPlayer=2; else nextPlayer=1;
         }
         else if(breakShot) { nextPlayer=currentPlayer; }
         else if(currentPlayer==1) nextPlayer=2; else nextPlayer=1;
      }
      else if(score<=0) // the other player's turn
      {
         // -10 or below means the cue ball went in; otherwise score is 0, nothing counted for the
         // shooter.
         if(score<=-10)
         {
            if(!cueBallAnywhere) statusText=missMessage;
            else statusText=missMessage1;
         }
         else statusText=almostMessage;
         if(currentPlayer==1) currentPlayer=2; else currentPlayer=1;
      } else // score>0
      switch(messageIndex++%3)
      {
         case 0: statusText=tipMessage0; break;
         case 1: statusText=tipMessage1; break;
         case 2: statusText=tipMessage2; break;
      }

      if(!gameStarted)
      {
         // game over message
         String s;
         // nextPlayer 1 is reported as the computer's win in single-player mode.
         if(nextPlayer==1)
         {
            if(singlePlayer) { s=computerWinsMessage; }
            else s=playerOneWinsMessage;
         }
         else s=playerTwoWinsMessage;
         new DialogWindow(this,s).show();
      }
      else
      {
         // After any turn change, eightBallNext is set for the player now at the table once their
         // group is cleared: player one counts solids for ballGroup 1, player two counts stripes.
         if(ballGroup>0)
         {
            // balls left in the group of the current player
            byte r;
            if(currentPlayer==1)
            {
               if(ballGroup==1) r=remainingSolids;
               else r=remainingStripes;
            } else
            {
               if(ballGroup==1) r=remainingStripes;
               else r=remainingSolids;
            }

            // the eight ball is next: a pocket has to be chosen
            if(r==0) eightBallNext=true; else eightBallNext=false;
         }

         // the computer plays as player one
         if(currentPlayer==1 && singlePlayer)
         {
            // aimStage 0 makes updateAim start a new computer turn on the next frame.
            aimStage=0;
         }
      }

      if(breakShot) breakShot=false;
   }

   /////////////////////////////////////////////////////////////////////////
   //                          sunk balls                                 //
   /////////////////////////////////////////////////////////////////////////

   public boolean advanceSunkBalls()
   {
      // Rolls balls in state 4 one diameter per call along the bar; on reaching sinkSlotX a ball
      // settles there in state 5 and the slot moves 18 px left. From 128 the first ball needs 17
      // calls (to 434) and settles at 430; the next settles at 412.
      boolean result=true;

      // check if no other ball is falling
      for(int i=0;i<=ballTotal;i++)
      {
         // The result stays false while any ball, cue ball included, is in states 2-4.
         if(balls[i].state>=2 && balls[i].state<5) result=false;
         // roll the ball along the scoreboard
         if(balls[i].state==4)
         {
            balls[i].x+=ballDiameter;
            balls[i].frame=(balls[i].frame+1)%36;
            balls[i].redraw=true;
            if(balls[i].x>=sinkSlotX)
            {
               balls[i].state=5;
               balls[i].x=sinkSlotX;
               sinkSlotX-=ballDiameter;
            }
         }
      }
      return result;
   }

   private void shiftSunkBalls()
   {
      // Balls that settled after the cue ball lie left of its slot; each moves one diameter right
      // and sinkSlotX drops by as many diameters. Example: cue at 412, later balls at 394 and 376
      // move to 412 and 394, and the next slot is 376.
      int m=0;

      // close the gap left by the cue ball on the scoreboard
      for(int i=0;i<ballTotal;i++)
         if(balls[i].state==5)
            if(balls[i].x<sinkSlotX)
            {
               balls[i].x+=ballDiameter;
               m++;
            }
      sinkSlotX-=m*ballDiameter;
   }

   /////////////////////////////////////////////////////////////////////////
   //                                game loop                            //
   /////////////////////////////////////////////////////////////////////////

   public synchronized void updateGame()
   {
      // Runs every frame before paintFrame; nothing happens until startGame sets gameStarted.
      if(!gameStarted) return;

      if(!cueReady)
      {
         // physicsPending makes paintFrame draw this frame even without a requested redraw.
         physicsPending=true;
         // shot in progress
         if(shotTaken) simulatePhysics();
         else
            if(cueBall.state!=1)
            {
               blinkTimer--;
               if(blinkTimer<=0) beginPlacement();
            }
      }
      else
      {
         // computer turn
         if(currentPlayer==1 && singlePlayer) { updateAim(); }
         // Holding the mouse on the power meter steps the power by 4 per frame, from 4 to 100 in
         // 24 frames, about 1.2 s.
         if (powerMeterDragging)
         {
            repaintNeeded=true;
            adjustPower();
         }
      }
   }

   private void updateAim()
   {
      int aperture,begin,end;
      double dx,dy;

      switch(aimStage)
      {
         case 0:
            // Stage 0 ends any cue ball placement and picks the target range; the break skips
            // aiming and goes straight to charging.
            savedCueAngle=cueAngle;
            if(shotMode>0) shotMode=0;
            targetAngle=Math.PI/30;

            // choose the group of balls to play
            if(ballGroup==0) targetRange=100; else
            if(ballGroup==1)
            {
               // The computer is player one, so ballGroup 1 means it plays solids and 2 stripes,
               // switching to the eight ball once its group is cleared.
               if(remainingSolids>0) targetRange=1; else targetRange=8;
            } else
            {
               if(remainingStripes>0) targetRange=12;
               else targetRange=8;
            }

            aimStage++;
            // the break shot needs no aiming
            if(breakShot) aimStage=3;
         break;
         case 1:
         {
            begin=0;
            end=ballTotal;

            // all balls
            if(targetRange==100) { begin=0; end=ballTotal; }
            // solid balls
            if(targetRange==1) { begin=0; end=7; }
            // stripe balls
            if(targetRange==12) { begin=8; end=ballTotal; }
            // 8-ball
            if(targetRange==8) { begin=7; end=8; }
            double ghostX=0.0, ghostY=0.0;
            boolean potFound=false;
            for(int i=begin;i<end;i++)
            {
               // Off-table balls are skipped, and so is the eight ball unless it is the target.
               if(balls[i].state!=1 || (i==7 && end!=8)) continue;

               if((int)Math.abs(balls[i].x-tableArea.width/2)<tableArea.width/8)
                  aperture=balls[i].y>tableArea.height/2?6:5;
               else if(balls[i].x>tableArea.width/2)
                  aperture=balls[i].y>tableArea.height/2?4:2;
               else aperture=balls[i].y>tableArea.height/2?3:1;
               aperture=balls[i].y>tableArea.height/2?6:5;
               // the pockets are always tried in the same order
               aperture=5;
               // Starting from 3 and stepping before each use, the pockets are tried in the order
               // 4, 5, 0, 1, 2, 3.
               aperture-=2;
               for(int j=0;j<6;j++)
               {
                  aperture=(aperture+1)%6;
                  dx=balls[i].x-pocketCenters[2*aperture];
                  dy=balls[i].y-pocketCenters[2*aperture+1];
                  double impactAngle=Math.atan2(dy,-dx);

                  // is another ball in the way from the ball to the pocket?
                  boolean blocked=false;
                  // A pocket is blocked when another table ball lies ahead of the candidate
                  // towards the pocket, within one diameter of that line measured as |o|*sin(da).
                  for(int k=0;k<ballTotal;k++)
                  {
                     if(balls[k].state!=1 || k==i) continue;
                     double ox=balls[i].x-balls[k].x, oy=balls[i].y-balls[k].y;
                     double da=Math.atan2(oy,-ox)-impactAngle;
                     if(Math.abs(da)>=Math.PI/2) continue;
                     if(!(Math.abs(Math.sqrt(ox*ox+oy*oy)*Math.sin(da))<=ballDiameter)) { aimPocket=aperture; continue; }
                     blocked=true;
                     break;
                  }
                  if(blocked) continue;

                  // ghost ball: one diameter behind the ball, away from the pocket
                  double reach=Math.sqrt(dx*dx+dy*dy)+ballDiameter;
                  double c=Math.abs(reach*Math.cos(impactAngle));
                  if(dx<=0.0) ghostX=balls[i].x-(c+dx); else ghostX=balls[i].x+(c-dx);
                  double s=Math.abs(reach*Math.sin(impactAngle));
                  if(dy<=0.0) ghostY=balls[i].y-(s+dy); else ghostY=balls[i].y+(s-dy);

                  // the ghost ball has to be nearer to the cue ball than the ball itself
                  double gx=ghostX-cueBall.x, gy=ghostY-cueBall.y;
                  double bx=balls[i].x-cueBall.x, by=balls[i].y-cueBall.y;
                  // Rejects ghost spots farther from the cue ball than the candidate itself.
                  if(gx*gx+gy*gy>=by*by+bx*bx) continue;

                  // is the way of the cue ball to the ghost ball free?
                  double px=cueBall.x-ghostX, py=cueBall.y-ghostY, pathLength=px*px+py*py;
                  int k;
                  // The path is blocked by a ball lying ahead of the cue ball on both axes, within
                  // one diameter of the path and nearer than the ghost ball; k then stops short of
                  // ballTotal.
                  for(k=0;k<ballTotal;k++)
                  {
                     if(balls[k].state!=1) continue;
                     double ox=cueBall.x-balls[k].x, oy=cueBall.y-balls[k].y;
                     if(ox*px<0.0 || oy*py<0.0) continue;
                     double da=Math.atan2(oy,-ox)-Math.atan2(py,-px);
                     if(Math.abs(da)>=Math.PI/2) continue;
                     double dist=ox*ox+oy*oy;
                     if(!(Math.abs(Math.sqrt(dist)*Math.sin(da))<=ballDiameter) || !(pathLength>dist)) continue;
                     break;
                  }
                  if(k!=ballTotal) continue;

                  // the ghost ball must not lie behind the cue ball on both axes
                  double ux=balls[i].x-cueBall.x, uy=balls[i].y-cueBall.y;
                  double vx=ghostX-cueBall.x, vy=ghostY-cueBall.y;
                  // Rejects a ghost ball that lies on the opposite side of the cue ball from the
                  // candidate on both axes.
                  if(!(vx*ux>=0.0) && !(vy*uy>=0.0)) continue;
                  potFound=true;
                  break;
               }

               // a pot has been found
               if(potFound)
               {
                  // When the eight ball is due, the pocket found also becomes the called pocket.
                  if(eightBallNext) { calledPocket=(byte)aperture; }
                  // Angle from the cue ball centre to the ghost ball in the y-up cueAngle
                  // convention.
                  targetAngle=Math.atan2(cueBall.y-ghostY,ghostX-cueBall.x);
                  break;
               }
            }
            if(!potFound)
            {
               // no pot found: aim at the first ball of the group
               if(targetRange==100) { begin=0; end=ballTotal; }
               if(targetRange==1) { begin=0; end=7; }
               if(targetRange==12) { begin=8; end=ballTotal; }
               if(targetRange==8) { begin=7; end=8; }
               for(;begin<end;begin++) if(balls[begin].state==1) break;
               // Without a pot, the cue aims straight at the first ball of the range that is still
               // on the table.
               targetAngle=Math.atan2(cueBall.y-balls[begin].y,balls[begin].x-cueBall.x);
            }
            // cueAngle goes back to the saved value; stage 2 turns it from there.
            cueAngle=savedCueAngle;

            aimStage++;
         }
         break;

         // turn the cue towards the target
         case 2:
            // Turns 2 degrees per frame and snaps to the target once within 4 degrees; the angle
            // is kept within -PI..PI after each step.
            if(Math.abs(targetAngle-cueAngle)<=4*degreesToRadians)
            {
               cueAngle=targetAngle;
               aimChanged=true;
               repaintNeeded=true;
               aimStage++;
               break;
            }
            if(cueAngle>targetAngle) cueAngle-=2*degreesToRadians;
            else cueAngle+=2*degreesToRadians;
            if(cueAngle>Math.PI) cueAngle-=2*Math.PI;
            if(cueAngle<-Math.PI) cueAngle+=2*Math.PI;
            aimChanged=true;
            repaintNeeded=true;
         break;

         // charge and shoot
         case 3:
         {
            // dist is the cue ball's distance from aimPocket's centre.
            int px=(int)(cueBall.x-pocketCenters[2*aimPocket]);
            int py=(int)(cueBall.y-pocketCenters[2*aimPocket+1]);
            int dist=(int)(Math.sqrt(px*px+py*py));

            // power wanted for the shot
            int wantedPower;
            if(breakShot) wantedPower=maxPower; else
            {
               // Integer arithmetic: 2*dist/500 is 0 below 250 px, 1 up to 499 and 2 beyond, so
               // the value is 0, 90 or 180 before clamping to 40..100; dist 300 gives 90.
               wantedPower=2*dist/tableArea.width*90;
               if(wantedPower<40) wantedPower=40;
               if(wantedPower>maxPower) wantedPower=maxPower;
            }
            // Power moves 4 per frame as with the mouse, and the shot goes off once within 5 of
            // the wanted value: for 40 it fires at 36.
            adjustPower();
            aperture=Math.abs(shotPower-wantedPower);

            repaintNeeded=true;

            if(aperture<6) shoot();
         }
         break;
      }
   }

   /////////////////////////////////////////////////////////////////////////
   //                          loading                                    //
   /////////////////////////////////////////////////////////////////////////

   private void loadAssets()
   {
      // object frames preload
      int i=0;
      // Runs on the game thread before the loop: drawLoading(0) waits for the tracked images,
      // readFrame reads the 15 frame records in index order from one stream, then createImages
      // builds the remaining images and drawScene the first scene.
      drawLoading(i);
      for(i=0;i<ballTotal;i++) { drawLoading(i); readFrame(i); }
      try { if(dataStream!=null) dataStream.close(); } catch (Exception ignore) {}

      // images creation
      drawLoading(i);
      createImages();

      // scene view
      drawScene();
      pocketSound.play();
      collisionSound.play();
      // From now on run skips loading if it starts again.
      loaded=true;
   }

   private void drawLoading(int i)
   {
      // Draws straight to the screen through getGraphics, since the offscreen scene is not ready
      // yet; calls with i 0 and 1 clear the applet to black.
      Graphics g = getGraphics();
      // clear applet background and set black
      if(i==0 || i==1) { g.setColor(Color.black); g.fillRect(0,0,appletSize.width,appletSize.height); }
      if(i==0)
      {
         // wait for all the images
         g.setColor(Color.yellow);
         g.drawString(loadingImagesMessage,200,200);
         // waitForAll blocks the game thread until every tracked image has loaded or failed; an
         // interrupt only prints a message.
         try { mediaTracker.waitForAll(); }
         catch (InterruptedException ignore) { System.out.println(interruptMessage); }
         return;
      }

      //  progress bar
      g.setColor(Color.yellow); g.drawString(loadingBallsMessage,200,200);
      g.setColor(Color.orange); g.drawRect(100,240,300,20);
      // Progress is 20 px per ball in a 300 px frame.
      g.setColor(Color.green); g.fillRect(100,240,i*20,20);
   }

   private void createImages()
   {
      // balls shown next to the players once the groups are chosen
      leftPlayerBall = new Ball();
      rightPlayerBall = new Ball();

      for(int i=0;i<ballDiameter*ballDiameter;i++)
         if(Ball.ballMask[i]!=0)
         {
            // The sample balls use the first vertical frame of ball 0 and ball 10 with flat
            // colors: code 0 becomes black, 1 light grey, 2 and 3 the ball's color.
            switch(balls[0].dirVertical[i])
            {
               case 0: leftPlayerBall.pixels[i]=0xFF000000; break;
               case 1: leftPlayerBall.pixels[i]=0xFFD0D0D0; break;
               case 2: case 3: leftPlayerBall.pixels[i]=balls[0].color; break;
               default: System.out.println(errorMessage); break;
            }
            switch(balls[10].dirVertical[i])
            {
               case 0: rightPlayerBall.pixels[i]=0xFF000000; break;
               case 1: rightPlayerBall.pixels[i]=0xFFD0D0D0; break;
               case 2: case 3: rightPlayerBall.pixels[i]=balls[10].color; break;
               default: System.out.println(errorMessage); break;
            }
         }

      leftPlayerBall.source = new MemoryImageSource(ballDiameter,ballDiameter,leftPlayerBall.pixels,0,ballDiameter);
      rightPlayerBall.source = new MemoryImageSource(ballDiameter,ballDiameter,rightPlayerBall.pixels,0,ballDiameter);
      leftPlayerBall.image = createImage(leftPlayerBall.source);
      rightPlayerBall.image = createImage(rightPlayerBall.source);

      // shaded ball of the spin widget
      int[] c = new int[2500]; int bw=50,bh=50;
      int x,y;
      for(y=0;y<bh;y++)
         for(x=0;x<bw;x++)
            if((y-bh/2)*(y-bh/2)+(x-bw/2)*(x-bw/2)>25*25) c[y*bw+x]=0;
            else
            {
               int shade=165+(25-(int)(Math.sqrt((y-bh/2)*(y-bh/2)+(x-bw/2)*(x-bw/2))))*3;
	       c[y*bw+x]=(255<<24)|(shade<<16)|(shade<<8)|shade;
            }
      spinBallImage = createImage(new MemoryImageSource(bw,bh,c,0,bw));

      // power meter gradient
      double step=(double)255/powerMeterBounds.height;
      double step1=(double)128/powerMeterBounds.height;
      int sr=0,sg=128,sb=128;
      // 20 spare entries beyond the 18x202 gradient.
      int [] gradientPixels = new int[(powerMeterBounds.width/2)*powerMeterBounds.height+20];
      for(int j=0;j<powerMeterBounds.height;j++)
      {
         for(int i=0;i<(powerMeterBounds.width/2);i++)
            gradientPixels[j*(powerMeterBounds.width/2)+i]=(255<<24)+((sr)<<16)+((sg)<<8)+sb;
         // red, green, blue shifts
         sr=255-(int)(j*step);
         sg=(int)(j*step1);
         sb=sg;
      }
      powerGradientImage = createImage(new MemoryImageSource(powerMeterBounds.width/2,powerMeterBounds.height,gradientPixels,0,powerMeterBounds.width/2));

      // shaded colors of all balls
      buildBallImages();

      // cache the table around the playing area
      tableBuffer=createImage(tableArea.width+8,tableArea.height+8);
      // Copies the table picture from 4 px outside the felt, starting at (15,20) within the board
      // image, so paintFrame can paint it at (25,30).
      Graphics g=tableBuffer.getGraphics();
      g.drawImage(tableImage,-(tableArea.x-boardBounds.x-4),-(tableArea.y-boardBounds.y-4),this);
      g.dispose();
   }

   /**
    * Returns a when alpha is 1 and b when it is 0, e.g. lerp(224,255,0) = 255.
    */
   private final int lerp(int a,int b,double alpha) { return (int)(b+(a-b)*alpha); }
   /**
    * Shades every ball color, object balls then the cue ball, from a light spot outwards into
    * sphereColors.
    */
   private void buildBallImages()
   {
      // distance of every pixel from the light spot
      int xt=4,yt=7;
      byte[] frame=new byte[324];
      int mi=0;
      for(int y=18;--y>=0;)
      {
         // e is the half-width of row y on a disc of radius 9, so each row fills columns 9-e to
         // 9+e-1.
         int e=(int)(Math.sqrt(81-(y-9)*(y-9))+0.5);
         int index=y*18+9-e;
         for(int x=-e;x<e;x++)
         {
            int lx=x+xt, ly=y-9+yt;
            int trsp=(int)(Math.sqrt(lx*lx+ly*ly)+0.5);
            if(trsp>mi) mi=trsp;
            // A distance of 0 is stored as 1.
            frame[index++]=trsp<=0?(byte)1:(byte)trsp;
         }
      }

      // shade every ball color from the light spot outwards
      for(int i=0;i<16;i++)
      {
         int cr,cg,cb;
         // object balls, then the cue ball
         if(i<ballTotal)
         {
            int rgb=ballColors[i];
            cb=rgb&0xff; cg=(rgb>>8)&0xff; cr=(rgb>>16)&0xff;
         } else cr=cg=cb=0xe6;

         for(int dy=0;dy<18;dy++)
            for(int dx=0;dx<18;dx++)
            {
               int index=dy*18+dx;
               if(Ball.ballMask[index]==0) { balls[i].sphereColors[index]=0x00000000; continue; }
               // t is the distance relative to the farthest pixel. For ball 0 (red 224) at t =
               // 0.5: t2 = 0.969 gives (int)(255-31*0.969) = 224, and t1 = 0.984 gives
               // (int)(224*0.984) = 220. At t = 0 a pixel is white, at t = 1 it becomes (0,128,0).
               double t=frame[index]*1.0/mi;
               double t1=1.0-Math.pow(t,6), t2=1.0-Math.pow(1.0-t,5);
               int red=lerp(lerp(cr,255,t2),0,t1);
               int green=lerp(lerp(cg,255,t2),128,t1);
               int blue=lerp(lerp(cb,255,t2),0,t1);

               balls[i].sphereColors[index]=(255<<24)|(red<<16)|(green<<8)|blue;
            }
      }
   }

   //
   // This is the run method.
   //
   public void run()
   {
      // Assets load on this thread the first time run starts, so init returns before the frame
      // data is read.
      if(!loaded) { loadAssets(); }

      // main game loop
      Thread me = Thread.currentThread();
      // The loop ends when gameThread no longer refers to this thread or the sleep is interrupted.
      while(gameThread == me)
      {
         // get the time
         long curTime = System.currentTimeMillis();
         try
         {
            // update and repaint, then sleep for the right
            // time period to update the game at a maximum of 20fps
            updateGame();
            paintFrame();
            // Each frame takes at least 50 ms: one that took 12 ms sleeps 38, a slower one does
            // not sleep.
            Thread.sleep(Math.max(0, curTime + 50 - System.currentTimeMillis()));
         }
         catch (InterruptedException e)
         { showStatus(stopStatus); break; }
      }
   }

   //
   // Starts the game thread.
   //
   public void start()
   {
      // A thread is created only when none exists, so a second start call does not launch another
      // loop.
      if(gameThread == null)
         { gameThread = new Thread(this); gameThread.start(); }
   }
}
