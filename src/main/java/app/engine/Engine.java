package app.engine;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Engine {

  // Private variables
  private boolean debugEnabled = false,                    // Enable Debugging

                  looping = false,                         // Is it in a loop
                  initialised = false,                     // Has it been initialised
                  licenseOk = true,                        // Licence ok
                  licenseChecked = true,                   // Licence checked
                  matchSuffix = false,                     // Match suffix
                  noSleep = false,                         // no sleep
                  appletMode = false,                      // Running without applet services
                  statusQuiet = false,                     // quiet status mode
                  busy = false,                            // is it busy
                  microsoftVm = false,                     // is a MS VM
                  spritesDirty = true,                     // Sprites dirty
                  ready = true;                            // Engine ready

  private int     loopCounter,                             // loop counter
                  menuIndex = 0,                           // menu index

                  defaultCursor = Frame.DEFAULT_CURSOR,    // Default cursor
                  gapSize = 3,                             // gap size
                  lineGap = 12,                            // line gap

                  startX = 0,                              // Initial start x position
                  startY = 0,                              // Initial start y positions
                  drawMode = 0,                            // Draw mode
                  maxAlpha = 255,                          // Maximum Alpha
                  fillAlpha = 255,                         // next Fill Alpha level
                  clipMode = 0;                            // default clip mode

  public  boolean shaking = false;                        // screen is being shaken
  public  boolean suspended = false;                      // Suspended mode

  public PostService postService = null;            // score post service

  private final int frameHistorySize = 10;                 // size of the frame time history
  /**
   * Ring of the last frameHistorySize step times. frameIndex points at the oldest entry, which
   * frameStep overwrites next.
   */
  private long[] frameTimes = new long[frameHistorySize];  // frame time in milliseconds

  private int   animMode = 0,                              // animation mode
                fpsEstimate,                               // fps estimated
                frameIndex,                                // frame index
                sleepCount;                                // sleeping counter

  private float speedScale = 1.0f;                        // default speed scale

  public JegConsoleApplet applet;                       // current console applet
  public String  title;                                 // console title

  private String  loadingText = null,                   // loading text
                  loadingBackup = null,                 // loading text Backup
                  loadingCopy,                          // loading text copy
                  licenseMessage = "xxx",               // license required msg
                  licenseContact = "licensing@studio.example"; // contact details

  public int     frameRate; // last frame rate

  private int     screenX,                               // screen x
                  screenY,                               // screen y
                  screenWidth,                           // screen width
                  screenHeight,                          // screen height
                  cursorType;                            // cursor type

  private int     cursorSaved  = 0;                      // cursor type saved

  private long    startMs,                              // start in ms
                  frameIntervalMs,                      // interval in ms
                  lastFrameMs = -1;                     // last frame in ms

  public long    frameCount,                           // number of frames updated
                  frameDelayMs;                         // milliseconds delays to pause loops

  private boolean stopped = false,                      // is it stopped
                  restartable = true,                   // is it restartable
                  frozen = false;                       // is it frozen

  public boolean showFps,                               // Show frame rate
                  interactive,                          // Can it interact with user
                  keysBlocked = false,                  // Are keys blocked
                  drawDisabled = false;                 // is draw disabled

  public int     width,                                 // console width
                  height;                                // console height


  private Thread mainThread = null;                   // main thread used

  private final String hexDigits = "0123456789ABCDEF";

  public  Frame   frame = null;

  // Override controls help messages
  private String  helpText,                             // help text
                  quitText;                             // exit text


  private Color   bgColor       = Color.black;         // default background

  private RepaintThread animThread = null;             // animation thread

  private boolean loadingFlag = false,                 // loading screen flag
                  autoFlush = true;                    // has auto flush enabled

  private int     hotkeyIndex = -1;                    // index of hotkey

  private FocusCycler focusCycler = null;              // focus handler

  // Loading screen variables
  public String  imageBufferKey = "__gfx_b__";          // Key of Image to use as a Buffer
  private String labelBufferKey = "__gfx_lb__";         // Key of image to use as a Label buffer

  private int     imageSlots,                         // Number of Image slots to allocate
                  bufferWidthPad,                     // Amount to Pad Buffer Width by from Screen Width
                  bufferHeightPad,                    // Amount to Pad Buffer Height by from Screen Width
                  labelWidth = 200,                   // Label Buffer width
                  labelHeight = 16,                   // Label Buffer height
                  labelSize = 12;                     // Label Buffer text
  public  String  loadingGifName = "loading.gif";       // Loading Screen Graphic Name


  // GFX Buffers
  private boolean[] imageFlags;                       // Buffer state flags

  private boolean[] imageUsed;                        // Buffer Used flags
  private Vector imageStack;                          // Buffer Image Name Stack
  public Image[] images;                              // Image array
  private Image backImage;                            // or Back Buffer
  public String[] imageNames;                         // Image Names Array
  /**
   * imageNext doubles as the free slot list. Each free slot holds the next free id, -1 ends the
   * list, and imageFreeHead is its start.
   */
  public int[] imageWidths,                           // Image Widths Array
                imageHeights,                         // Image Height Array
                imageRefs,                            // image References Array
                imageRefCounts,                       // Image reference count
                imageNext;                            // Image Next Array

  private int   imageLast,                            // Last Image Loaded

                imageTotal,                           // GFX Total Number of GFXs
                imageCursor,                          // Image cursor
                imageFreeHead,                        // GFX Buffer Free Head ID
                shakeAmount,                          // shake Amount  (0=NoShake, +/-N=Range)

                shakeSlot,                            // currently shaking buffer key if any
                backBufferSlot;                       // backbuffer ID

  public boolean[] imageReady;                        // Is GFX Ready to be used or not

  public boolean printEnabled = false;

  private boolean displayLoadingScreen = true,          // Display loading screen Flag
                  imagesReady,                          // GFX Buffers ready
                  spritesReady,                         // Sprites All ready
                  soundsReady;                          // sounds are ready

  private MediaTracker tracker = null;                // GFX Media Tracker

  // Graphics
  public Graphics screenGraphics,                     // Local copy of Applets #0 graphics engine
                  backGraphics;                      // Local Copy of Back Buffer graphics engine

  private Color fillColor;                            // Current Fill Colour

  // Used by Menu Systems
  private Graphics[] imageGraphics;                   // Graphics for each GFX Buffer for Menus etc

  // Constant for String conversion of Sprite numbers
  private final String zeroPad = "000";

  // Sprite Subsystem Variables
  private int     spriteSlots,                       // Number of Sprite Slots
                  priorityHead,                      // Priority Head Index
                  priorityTail;                      // Priority Tail Index

  private String[] spriteNames,                       // Sprite Names Array
                    spriteText,                        // Sprite Text Array
                    spriteTags,                        // Sprite Tags Array
                    spriteAux1,                        // Auxillary Array 1
                    spriteAux2,                        // Auxillary Array 2
                    spriteAux3,                        // Auxillary Array 3
                    spriteAux4;                        // Auxillary Array 4

  /**
   * priorityPrev and priorityNext link the priority chain, and freeSpriteNext links the free
   * sprite list. Both use -1 as the end.
   */
  private int[] spriteX,                              // Sprite X Array
          spriteY,                                    // Sprite Y Array
          spritePriority,                             // Sprite Priority Array
          spriteExtra,                                // Sprite Depth Array
          spriteImageIndex,                           // Sprite Image ID Reference Array
                priorityPrev,                         // Sprite Previous Priority
                priorityNext,                         // Sprite Next Priority
                spriteType,                           // Sprite Type Array
                spriteFrame,                          // Sprite Frame Array
                spriteFrameCount,                     // Sprite Frame Counter
                spriteRepeat,                         // Sprite repeat array
                freeSpriteNext,                       // Sprite next of free list

                spriteFlags,                          // Sprite Flag Array
                spriteDepth,                          // Sprite depth
                spriteMisc,                           // Sprite miscellaneous value
                keyCodeMap,                           // Key code map
                keyCodeMapAlt,                        // Alternate key code map
                charMap;                              // Character map

  private int freeSpriteHead;                         // Sprite free head

  private int keyMapSize, keyMapIndex;                // size of keyboard maps

  private float[] spriteAngle,                        // Sprite Angle Array (Rotation)
                    spriteFadeA,                        // Sprite fader Array
                    spriteFadeB,                        // Sprite fader Array
                    spriteZoom;                         // Sprite zoom Array

  private Rectangle[] spriteBounds;                   // Sprite bounds

  private PixelBuffer[] spriteBuffers;                // spritebuffers

  private Color[] spriteColors;

  private ColorBuffers[] spriteColorBuffers;          // sprite colour buffers

  public int selectedSprite = -1,                    // current selected rotator
             hoverSprite = -1;                      // currently clicked sprite

  public boolean drawSprites = true;                  // toggle bit to allow/disable sprite drawing

  // Timer Subsystem
  private Vector timers = null;                     // timers vector list


  // Callbacks
  private Vector callbacks = null;                    // callbacks


  // Sound Management variables
  public String  loadingAudioName = "loading.au";     // Intro Sound

  private boolean soundEnabled,                         // Sound on/off
                  soundOn,                              // Sound effect on/off
                  musicOn,                              // Music on/off
                  controlsEnabled;

  private String  musicName,                            // Music track name
                  statusText,                           // status text
                  soundOnText, musicOnText,             // status on/off names
                  onText, offText;                      // status named on/off

  private String  statusOn     = null,                  // status on
                  statusOff    = null,                  // status off
                  statusOnAlt  = null,                  // alternate status on
                  statusOffAlt = null;                  // alt status off

  private boolean useLabels = true,                     // use labels?
                  altToggle = false,                    // toggle alt status
                  muteFlag  = false;                    // allow mute

  private boolean lockKeys = false,                    // currently locked keys
                  handledKey  = false;                 // has handled key

  private boolean stickySound = false,                 // sticky sound
                  soundDefault = true;                 // Default Sound state

  private int     soundSlots,                          // current sound slots
                  soundKeyUpper = 'S',                 // default sound key
                  soundKeyLower = 's',                 // sound key
                  musicKeyUpper = 'M',                 // default music key
                  musicKeyLower = 'm';                 // music key

  private long    statusUntil;                         // time until the status line is shown

  private AudioClip[] audioClips;                      // Audio Clip

  private String[]  audioNames;                        // audio name strings

  private boolean[] audioLooping,                      // audio looping flags
                    audioPending;                      // pending audio loops

  private Vector audioStack;                           // Sound Stack


  private Color   accentColor   = Color.blue,          // accent colour
                  foreColor  = Color.white,            // screen foreground colour
                  backColor = Color.white;             // screen background colour

  private AudioClip  backgroundClip = null;             // background sound

  // Logging Screen
  private int     logIndex,                             // Log index location
                  logFontSize = 12,                     // Log font size
                  logFontStyle = Font.BOLD,             // Log font style
                  fpsSamples,                           // samples
                  logSkip;                              // Log disable mode

  private String logLines[],                          // Lines of log file
                  logFontFamily = "Helvetica";          // Log font name

  private Color logFontColor = Color.white;           // Log font colour

  private Font    logFont      = null;                  // Log Display Font
  private FontMetrics logFontMetrics = null;            // Log Display Metrics

  private boolean logEnabled = false,                   // Should log messages also go to the console?
                  timersReady = false,                // Done Timers
                  logReady,                             // Is Screen Logging enabled
                  debugLogEnabled;                      // Is Outut logging enabled

  private long    timerSamples[],
                  lastTimerMs;


  private String  fontFamily    = "Helvetica",          // font family
                  fontList[];                           // list of fonts

  private int     fontSize      = 25,                   // font size
                  fontStyle     = Font.BOLD;            // font style

  private Color fontColor     = Color.white;            // font colour

  private Font  font          = null;                   // Display Font

  private FontMetrics fontMetrics = null;               // Display Metrics



  // Loading control
  private String loadingFontFamily = "Helvetica";       // Loading font Family
  private int    loadingFontSize   = 25,                // Loading font size
                  loadingFontStyle  = Font.BOLD;        // Loading font style
  private Color  loadingFontColor  = Color.white;      // Loading font colour

  // Key states
  private Hashtable keyStates;                           // Key states

  private Vector widgets = null;
  private ScoreTable menuHandler;

  public boolean menuReady,
          menuOpen;

  public boolean acceptingInput = false;               // a name is being entered

  private Image textImage;
  private Graphics textGraphics;
  private Font textFont;
  private FontMetrics textFontMetrics;
  private boolean textReady;

  private boolean pendingKeyActive;
  private boolean pendingKeyRepeat;
  private boolean pendingKeyHeld;
  private String pendingKeyName;
  private String pendingKeyValue;


  // Socket subsystem options
  private int netMethod = 1,
              resolveMode = 1;

  // Language control
  private ConfigLoader languageReader;
  private String languageFile, languageSection;

  // INI Configuration loader
  private ConfigLoader iniReader;


  private boolean iniLoaded = false;


  private int     textMode;
  private String placeholderText;

  private int     offsetX,
                  offsetY;

  private int     pendingSprite = -1,
                  activeSprite = -1;

  private Color   colorPrimary,
                  colorSecondary,
                  colorTertiary;

  private Font    defaultFont = null;

  private long    keyDownMs,
                  keyRepeatMs,
                  delayMs,
                  repeatMs;


  // Object constructor
  public Engine(JegConsoleApplet appletRef, int gfxBuffers,
               int sprites, int sounds, String title, long framePauseMilliseconds,
               Thread thread, Rectangle clipRef) {

    // Trigger Main variables before pExit
    this.stopped = false;
    this.initialised = false;

    // At least one slot, since initImages puts the back buffer in slot 0.
    this.imageSlots = RandomUtil.clamp(gfxBuffers, 1, Integer.MAX_VALUE);

    this.spriteSlots = sprites;
    this.soundSlots = sounds;

    // Object initial construct
    this.applet = appletRef;
    this.title = title;
    this.mainThread = thread;

    // Trigger Default Main Loop Components to Defaults
    this.showFps = false;
    this.interactive = false;

    // Loop Counter for unlimited loop mode
    this.loopCounter = 0;

    // Milliseconds intervals allowed between frame events
    this.frameDelayMs = RandomUtil.clampLong(framePauseMilliseconds, 1, 200);  // normalise between 1-200 ms
    this.frameRate = -1;

    // Set Default Screen Sizes
    this.bufferWidthPad = screenWidth;
    this.bufferHeightPad = screenHeight;

    // Clear down size (for window autosize)
    this.width = this.height = 0;

    // Set Defaults for controls
    this.menuReady = false;

    // Loading Control
    this.imagesReady = false;
    // Clear sprites - all disabled to start
    this.spritesReady = false;

    // Set Application mode
    this.appletMode = (GameText.window != null);

    postService = new PostService(this);


    // Check the screen size etc
    if (clipRef == null) {
        // fetch dimensions from screen Applet
        Rectangle r = applet.bounds();
        // Without a clip rectangle, the whole applet area at its origin is used.
        screenX = 0;
        screenY = 0;
        screenWidth = r.width;
        screenHeight = r.height;
    } else {
        // Get screen location, size etc from users clip
        screenX = clipRef.x;
        screenY = clipRef.y;
        screenWidth = clipRef.width;
        screenHeight = clipRef.height;
    }

    // Fetch java.awt.Frame parent (Frame of actual window)
    Component c = applet.getParent();
    // Climb the container tree to the enclosing Frame. frame stays null when there is none, and
    // setCursorType then does nothing.
    while (c != null && !(c instanceof Frame)) {
        c = c.getParent();
    }
    frame = (Frame) c;
    // Set meters label width
    labelWidth = RandomUtil.clamp(labelWidth, 1, screenWidth - 8);

    // Trigger Focus if Applet
    applet.requestFocus();

    // Set up Component objects for Engine Copy
    initText();
    // Order matters. The screen bounds above size the back buffer made by initImages, and
    // showLoading needs that buffer's graphics through setFont. initLanguage relies on appletMode
    // being set above.
    initLanguage();
    initKeys();
    initImages();
    initSprites();
    initSounds();
    initFontList();
    initBuffers();
    initTimerList();
    initWidgets();
    initCallbacks();
    initInput();
    initDefaults();
    showLoading();
    // cursorType starts at 0, the value of Frame.DEFAULT_CURSOR. So with the default cursor this
    // call matches the cached value and does not touch the frame.
    setCursorType(defaultCursor);

    // decide if a MicroSoft jview
    microsoftVm = (GameText.systemProperty("java.vendor.url").indexOf(".microsoft.") > 0);

    // Set Default Loading Font
    setLoadingFont("Helvetica", 25, Font.BOLD, Color.white);

    try {
        // Any failure here, a missing os.name included, is ignored and no clip is started.
        // shutdown stops the clip if one was made.
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        // On older Windows versions keep a silent clip looping
        if (operatingSystem.startsWith("win") &&
                !operatingSystem.startsWith("windows nt") &&
                !operatingSystem.startsWith("windows 2000") &&
                !operatingSystem.startsWith("windows xp")) {
            backgroundClip = applet.getAudioClip(codeBase(), "sounds/blank.au");
            backgroundClip.loop();
        }
    } catch (Exception ex) {
    }


    // LOAD INI DATA NOW - retry up to 5 times before failing completely
    iniReader = new ConfigLoader(this);

    // Up to five load attempts, with i running 0 to 4. Without the INI, checkLegality keeps the
    // legals argument it was given.
    int i = 0;
    iniLoaded = false;
    while (i++ < 5 && !iniLoaded) iniLoaded = iniReader.load(codeBase(), "JEG.ini");
    if (!iniLoaded) printMessage("INI Load Failed : JEG.ini");

    // Success!
    this.initialised = true;

  }

  // Active destructor
  public void shutdown() {

    // Kill threads and display components
    this.initialised = false;
    // initialised goes false first, so key events and renderFrame return early while resources are
    // freed.
    this.stopAnimation();
    freeFont();
    freeCallbacks();
    freeWidgets();
    freeTimers();

    // Flush components from memory
    this.freeSounds();
    // freeImages runs before freeSprites. Releasing an image may delete the pending key sprite by
    // name, which needs the sprite arrays.
    this.freeImages();
    this.freeSprites();

    // free up fonts
    resetFont();

    // free up buffers
    freeBuffers();
    freeKeys();
    freeLanguage();
    freeText();

    // Perform garbage collection a few times to ensure total cleaup
    collectGarbageLoops(64);

    // Done
    if (postService != null) postService.reset();

    if (backgroundClip != null) backgroundClip.stop();

    this.printMessage(title + " has finished with JEG V" + getVersion());

  }

  /*
   =====================================================
    Graphics Routines -
   =====================================================
   */

  private void initImages() {

    this.imageFlags = new boolean[3];

    // Create Buffers
    this.images = new Image[this.imageSlots];

    // Set Image Names Buffer
    this.imageNames = new String[this.imageSlots];

    // Set Image Width Buffer
    this.imageWidths = new int[this.imageSlots];

    // Set Image Heights Buffer
    this.imageHeights = new int[this.imageSlots];

    // Set Flags Buffer
    this.imageReady = new boolean[this.imageSlots];


    // Trigger Last Loaded GFX to -1 (nothing loaded)
    this.imageLast = -1;

    // Trigger the cursor for gfx subsystem
    this.imageCursor = 0;

    // Set screen graphics
    this.screenGraphics = applet.getGraphics();

    // Reset the GFX Buffers counter
    this.imageTotal = 0;

    // Create GFX Buffers / Engine Reference Counts
    this.imageRefs = new int[this.imageSlots];

    // Buffer currently being shaken (if any)
    this.shakeSlot = -1;

    // Engine gfx free head
    this.imageFreeHead = 0;

    // Create GFX references count
    this.imageRefCounts = new int[this.imageSlots];

    // Set up image linked list
    this.imageNext = new int[this.imageSlots];

    // Set fill colour
    this.fillColor = Color.black;

    // Disabled the shake effect
    this.shakeAmount = 0;

    // Create Graphics Structs for Buffers for Menus etc
    this.imageGraphics = new Graphics[this.imageSlots];

    // Clear sounds ready flag
    this.soundsReady = false;

    // Clear 'used' fields for resource allocation logic
    this.imageUsed = new boolean[this.imageSlots];

    // Clear all buffers to ready for creating
    for (int loop = 0; loop < this.imageSlots; loop++) {
        this.images[loop] = null;
        this.imageNames[loop] = null;
        this.imageReady[loop] = false;
        // Chain every slot into the free list in index order. The last link is set to -1 below.
        this.imageNext[loop] = loop + 1;
        this.imageGraphics[loop] = null;
    }

    // Make last one -1
    if (this.imageSlots > 0) this.imageNext[this.imageSlots - 1] = -1;

    // Initialise the Image Stack and put a special image entry on top of stack
    this.imageStack = new Vector(this.imageSlots);
    this.imageStack.insertElementAt("#", 0);

    // Create the back buffer
    this.backBufferSlot = createImageBuffer(this.imageBufferKey, this.screenWidth, this.screenHeight);
    this.backImage = this.images[this.backBufferSlot];
    this.backGraphics = this.imageGraphics[this.backBufferSlot];

  }

  private void freeImages() {

    // Flush graphics
    for (int loop = 0; loop < this.imageSlots; loop++) {
        // Every slot is released, back buffer included, which also disposes the Graphics that
        // backGraphics refers to.
        releaseImage(loop, false);
    }

    // Clear images
    this.imageFlags = null;

    this.images = null;
    this.imageNames = null;
    this.imageWidths = null;
    this.imageHeights = null;
    this.imageReady = null;

    // Flush graphics irefs
    this.imageRefs = null;

    // Flush graphics refcoutns
    this.imageRefCounts = null;

    // Flush next links
    this.imageNext = null;

    // Flush graphics
    this.imageGraphics = null;

    // Clear used flags
    this.imageUsed = null;

    // Flush screen graphics
    this.screenGraphics.dispose();
    this.screenGraphics = null;

    // Clear stack
    this.imageStack.removeAllElements();
    this.imageStack = null;

  }

  public void releaseImage(int id, boolean flush) {

    // Only slots that hold an image are touched, so releasing twice does nothing. With flush true
    // the image is dropped, but the slot keeps its name and stays off the free list.
    if (this.images[id] != null) {
        if (this.imageGraphics[id] != null) {
            this.imageGraphics[id].dispose();
            this.imageGraphics[id] = null;
        }

        this.images[id].flush();

        // Remove from references
        this.images[id] = null;
        this.imageReady[id] = false;

        if (!flush) {
            // This check needs the name, so it runs before the name is cleared. A match also
            // deletes the sprite named by pendingKeyName.
            if (pendingKeyActive && this.imageNames[id].equals(pendingKeyName)) {
                pendingKeyActive = false;
                clearPendingKey();
            }
            this.imageNames[id] = null;
            this.imageNext[id] = imageFreeHead == -1 ? -1 : imageFreeHead;
            this.imageFreeHead = id;
        }
    }
  }

  // Get next available resource index
  public int nextFreeImageSlot() {
    // Pops the head of the free list. -1 means every slot is in use.
    if (imageFreeHead == -1) return -1;

    int freeId = imageFreeHead;
    imageFreeHead = imageNext[imageFreeHead];
    return freeId;
  }

  private int createImageBuffer(String bufferName, int bufferWidth, int bufferHeight) {
    int id = nextFreeImageSlot();
    // With no free slot, -1 is returned and nothing is created.
    if (id >= 0) {
        this.images[id] = applet.createImage(bufferWidth,bufferHeight);
        this.imageNames[id] = bufferName;
        this.imageWidths[id] = bufferWidth;
        this.imageHeights[id] = bufferHeight;
        this.imageReady[id] = false;    // Buffer not drawable until done
        this.imageGraphics[id] = this.images[id].getGraphics();
    }
    return id;
  }

  // gets a region of another image
  public Image createImageFrom(Image fromImage, int fromX, int fromY, int width, int height) {
    Image newImage = null;
    // One int per pixel with rows width apart; the grab and the new image share this layout.
    int [] buffer = new int[width * height];
    PixelGrabber grabber = new PixelGrabber(
            fromImage, fromX, fromY, width, height, buffer, 0, width);

    try {
        // grabPixels returns false when the grab was aborted or failed. Then, as on interruption,
        // null is returned.
        if (grabber.grabPixels()) {
            MemoryImageSource source = new MemoryImageSource(width, height, buffer, 0, width);
            newImage = applet.createImage(source);

            // Dispose of buffer to be garbage collected
            buffer = null;
        }

    } catch (InterruptedException e) {
        if (debugEnabled) appendLog("GFX_createImageFrom : " + e.toString());
    }

    // Clear objects
    buffer = null;
    grabber = null;
    return newImage;
  }

  // Locate the image id for the imagename
  public int findImage(String imageName, boolean nullCorrect) {
    for (int id = 0; id < this.imageSlots; id++) {
        if (this.images[id] != null) {
            // Names are compared only in slots that hold an image, so a slot released with flush
            // true is not found by name.
            if (this.imageNames[id].equals(imageName)) return id;
        }
    }
    try {
        // The exception is thrown and caught at once only to print a stack trace showing the
        // caller, and only in debug mode.
        if (debugEnabled) throw (new Exception("Can't find GFX : " + imageName));
    } catch (Exception e) {
        e.printStackTrace();
    }

    // Slot 0 holds the back buffer (see initImages). So with nullCorrect, a missing name resolves
    // to the back buffer.
    return (nullCorrect ? 0 : -1);    // return id #0, or return -1 (safety image if no returned image)
  }


  // Locate the image id for the imagename
  public int findImage(String imageName) {
     return findImage(imageName, true);
  }

  // Shake screen by set ammount
  public synchronized void renderFrame(boolean mode) {

    // Don't Render if rendering has stopped
    if (!this.initialised) return;
    if (this.stopped) return;

    // Only if shaker active
    if (this.shakeAmount != 0 && mode && !this.shaking) {

        // Offsets are drawn by RandomUtil between -half and half; with shakeAmount 6 that is
        // -3..3. A zero offset is bumped to 1, so both offsets are non-zero and one of the copy
        // branches below always runs. With shakeAmount 1, half is 0 and both offsets become 1.
        int half = this.shakeAmount / 2;

        // Calculate shake ammounts
        int mx = RandomUtil.randomInt(-half, half);
        int my = RandomUtil.randomInt(-half, half);
        if (mx == 0) mx++;
        if (my == 0) my++;

        this.backGraphics.setColor(Color.black);
        this.backGraphics.setPaintMode();

        // Copy the area to back buffer canvas
        if (mx < 0) {
            // copyArea moves the back buffer by (mx, my), and the strips left uncovered are filled
            // black. For mx -3 and my -2 on a 320x200 screen, the area from (3,2) of size 317x198
            // moves to (0,0). Then the strip 3 wide at x 317 and the strip 2 high at y 198 are
            // filled.
            if (my < 0) {
                this.backGraphics.copyArea(-mx, -my, this.screenWidth + mx, this.screenHeight + my, mx, my);
                this.backGraphics.fillRect(this.screenWidth + mx, 0, -mx, this.screenHeight + my);
                this.backGraphics.fillRect(0, this.screenHeight + my, this.screenWidth, -my);
            } else if (my > 0) {
                this.backGraphics.copyArea(-mx, 0, this.screenWidth + mx, this.screenHeight + my, mx, my);
                this.backGraphics.fillRect(0, 0, this.screenWidth, my);
                this.backGraphics.fillRect(this.screenWidth + mx, my, -mx, this.screenHeight - my);
            }
        } else if (mx > 0) {
            if (my < 0) {
                this.backGraphics.copyArea(0, -my, this.screenWidth - mx, this.screenHeight + my, mx, my);
                this.backGraphics.fillRect(0, 0, mx, this.screenHeight);
                this.backGraphics.fillRect(mx, this.screenHeight + my, this.screenWidth, -my);
            } else if (my > 0) {
                this.backGraphics.copyArea(0, 0, this.screenWidth - mx, this.screenHeight - my, mx, my);
                this.backGraphics.fillRect(0, 0, this.screenWidth, my);
                this.backGraphics.fillRect(0, my, mx, this.screenHeight - my);
            }
        }

    }

    // The blit runs with or without a shake; mode false only skips the shake.
    drawImageAt(screenGraphics, backImage, this.screenX, this.screenY);

  }

  // Draw backbuffer
  public void drawImageAt(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, null);
  }


//**************************************************
//**************************************************
//***********     Sprites Management   *************
//**************************************************
//**************************************************


  private void initSprites() {

    // Create Buffer Arrays for sprites
    this.spriteNames = new String[this.spriteSlots];
    this.spriteText = new String[this.spriteSlots];
    this.spriteX = new int[this.spriteSlots];
    this.spriteY = new int[this.spriteSlots];
    this.spriteType = new int[this.spriteSlots];
    this.spriteImageIndex = new int[this.spriteSlots];
    this.spriteAngle = new float[this.spriteSlots];
    this.spriteTags = new String[this.spriteSlots];
    this.spriteFadeA = new float[this.spriteSlots];
    this.spriteFadeB = new float[this.spriteSlots];
    this.spriteExtra = new int[this.spriteSlots];
    // Default priority
    this.spritePriority = new int[this.spriteSlots];

    // Default cursor sprite ID to none
    this.selectedSprite = -1;
    this.hoverSprite = -1;


    // Clear priority linked list
    this.priorityHead = -1;
    this.priorityTail = -1;
    this.priorityPrev = new int[this.spriteSlots];
    this.priorityNext = new int[this.spriteSlots];

    // Triggre sprite colours
    this.spriteColors = new Color[this.spriteSlots];
    this.spriteZoom = new float[this.spriteSlots];
    this.spriteRepeat = new int[this.spriteSlots];

    // Clear Free Sprites linked list
    this.freeSpriteHead = 0;
    this.freeSpriteNext = new int[this.spriteSlots];

    // Triggre sprite colours
    this.spriteColorBuffers = new ColorBuffers[this.spriteSlots];
    this.spriteBounds = new Rectangle[this.spriteSlots];

    // Clear sprite pixel buffers
    this.spriteBuffers = new PixelBuffer[this.spriteSlots];

    // Clear sprite aux Arrays
    this.spriteAux1 = new String[this.spriteSlots];
    this.spriteAux2 = new String[this.spriteSlots];
    this.spriteAux3 = new String[this.spriteSlots];
    this.spriteFlags = new int[this.spriteSlots];
    this.spriteDepth = new int[this.spriteSlots];

    // Clear Key Mapping Buffer
    this.keyCodeMap = new int[256];
    this.keyCodeMapAlt = new int[256];

    // Clear Character Cannonicals Buffer
    this.charMap = new int[128];

    // Reset the keyboard maps
    this.keyMapSize = 0;
    this.keyMapIndex = 0;

    // Sprite frames
    this.spriteFrame = new int[this.spriteSlots];
    this.spriteFrameCount = new int[this.spriteSlots];

    // Buffers and aux data
    this.spriteAux4 = new String[this.spriteSlots];
    this.spriteMisc = new int[this.spriteSlots];

    // Clear all sprites data
    for (int loop = 0; loop < this.spriteSlots; loop++) {
        this.spriteNames[loop] = null;
        this.spriteText[loop] = null;
        this.spriteColorBuffers[loop] = null;
        this.spriteBounds[loop] = null;
        this.spriteAux1[loop] = null;
        this.spriteAux4[loop] = null;
        this.freeSpriteNext[loop] = loop + 1;
        this.spriteFlags[loop] = 0;
    }

    // Make last one none
    if (this.spriteSlots > 0) this.freeSpriteNext[this.spriteSlots - 1] = -1;

  }

  private void freeSprites() {
      spriteNames = null;
      spriteText = null;
      spriteX = null;
      spriteY = null;
      spriteType = null;
      spriteImageIndex = null;
      spriteAngle = null;
      spriteTags = null;
      spriteFadeA = null;
      spriteFadeB = null;
      spriteExtra = null;

      // Sprite Priority management
      priorityPrev = null;
      priorityNext = null;

      // Key mapping
      keyCodeMap = null;
      keyCodeMapAlt = null;
      charMap = null;

      // Sprite frames
      spriteFrame = null;
      spriteFrameCount = null;

      // Colouring
      spriteColors = null;
      spriteZoom = null;

      // Priorities
      spritePriority = null;

      spriteRepeat = null;

      // Free sprites
      freeSpriteNext = null;

      // Colour buffers
      spriteColorBuffers = null;
      spriteBounds = null;
      // Pixel buffers
      spriteBuffers = null;

      spriteAux1 = null;
      spriteAux2 = null;
      spriteAux3 = null;
      spriteFlags = null;
      spriteDepth = null;

      spriteAux4 = null;
      spriteMisc = null;
  }

  // Set Flag of a sprite using the ON Command
  public void setSpriteFlag(int sprite, int flag) {
    // flag is a bit mask. Bits used in this class are 1 for priority mode, 32 for linked into the
    // priority chain and 256 for enabled. Out-of-range sprites are ignored.
    if (sprite >= 0 && sprite < spriteSlots) spriteFlags[sprite] |= flag;
  }

  // Set Flag State of a sprite using the ON/OFF Command
  public void setSpriteFlagState(int sprite, int flag, boolean state) {
    if (state) setSpriteFlag(sprite, flag);
    else clearSpriteFlag(sprite, flag);
  }

  // Clear Flag of a sprite using the OFF Command
  public void clearSpriteFlag(int sprite, int flag) {
    if (sprite >= 0 && sprite < spriteSlots) spriteFlags[sprite] &= (~flag);
  }

  // Test Sprite Flag, used to see if the bit in the spriteFlags
  // is set or not
  public boolean testSpriteFlag(int sprite, int flag) {
    // True if any bit of flag is set; false for an out-of-range sprite.
    return (sprite >= 0 && sprite < spriteSlots) && (spriteFlags[sprite] & flag) != 0;
  }

  // Clear next free slot using the linked list
  private int allocSprite(String spriteName, int x, int y, boolean hasPriority, int priority) {
    // Pops the head of the free list; -1 means all slots are in use, and -1 is returned. The
    // priority argument carries the sprite type code. The chain priority itself starts at 50000 in
    // addToPriority.
    int allocIndex = this.freeSpriteHead;
    if (allocIndex >= 0) {

        // Get next free sprite head
        this.freeSpriteHead = this.freeSpriteNext[allocIndex];

        // Store sprite name and default specs
        this.spriteNames[allocIndex] = spriteName;
        this.spriteX[allocIndex] = x;
        this.spriteY[allocIndex] = y;
        // The name is stored first and the flags are cleared before addToPriority. It skips
        // sprites that are unnamed or already carry link bit 32.
        this.spriteFlags[allocIndex] = 0;

        // Sprite priority mode and priority set
        setSpriteFlagState(allocIndex, 1, hasPriority);

        // Set the enabled flag
        setSpriteFlag(allocIndex, 256);

        // Set Sprite Type
        this.spriteType[allocIndex] = priority;

        // Clear buffer pointers
        this.spriteAux3[allocIndex] = null;

        // Add to priority chain
        addToPriority(allocIndex);

    } else if (debugEnabled) {
        appendLog("Unable to create SPRITE : " + spriteName);
    }

    // Marked dirty even when no slot was free.
    this.spritesDirty = true;
    return allocIndex;
  }

  // create a sprite of the given type code
  public int createSpriteOfType(String spriteName, int x, int y, String spriteLabel, boolean hasPriority, int spriteType) {
    // Types 1 and 5 drop the label's first character, the prefix createSprite reads the type from,
    // so their label must not be empty. Types 2, 4, 6 and 7 do not read the label.
    int id = this.allocSprite(spriteName, x, y, hasPriority, spriteType);
    if (id >= 0) {
        switch (spriteType) {
            case 1 :
                this.spriteText[id] = spriteLabel.substring(1);
                break;
            case 2 :
                this.spriteAngle[id] = 0;
                this.spriteColors[id] = Color.white;
                this.spriteZoom[id] = 1;
                break;
            case 4 :
                this.spriteAngle[id] = 0;
                this.spriteColors[id] = Color.white;
                this.spriteZoom[id] = 1;
                break;
            case 5 :
                // The image name follows the prefix; a missing image resolves to slot 0.
                this.spriteImageIndex[id] = this.findImage(spriteLabel.substring(1));
                this.spriteZoom[id] = 1;
                this.spriteRepeat[id] = 0;
                break;
            case 6 :
            case 7 :
                break;
            default :
                // Any other type, 0 included, uses the whole label as an image name. A missing
                // image resolves to slot 0.
                this.spriteImageIndex[id] = this.findImage(spriteLabel);
                break;
        }
        return id;
    }
    return -1;
  }

  // Create a sprite, the type is taken from the label's leading character
  public int createSprite(String spriteName, int x, int y, String spriteLabel, boolean hasPriority) {
          debugLog("SPRITE_create() is deprecated in this form !");
          // Type 0, a plain image, is used for any other leading character. The label must not be
          // empty, as charAt(0) throws then.
          int type = 0;    // image is no prefix letter
          // Determine sprite type from leading character
          switch (spriteLabel.charAt(0)) {
              case '#' :
                  type = 4;
                  break;
              case '$' :
                  type = 2;
                  break;
              case '*' :
                  type = 5;
                  break;
              case '@' :
                  type = 1;
                  break;
              case '~' :
                  type = 6;
                  break;
          }
          return createSpriteOfType(spriteName, x, y, spriteLabel, hasPriority, type);
  }

  public int deleteSprites(int minSprite, int maxSprite) {
    int count = 0;
    // A range that is out of bounds or reversed deletes nothing and returns 0. So does -1 from a
    // failed findSprite through deleteSpriteByName. Empty slots in a valid range are cleared again
    // but not counted.
    if (minSprite >= 0 && maxSprite >= minSprite && maxSprite < this.spriteSlots) {
        for (int loop = minSprite; loop <= maxSprite; loop++) {
            // Reset counters if deleting the pending sprite
            if (pendingSprite == loop) resetFrameCounters();

            // Flush sprite if not already flushed
            if (spriteNames[loop] != null) {
                // Return the sprites resource to the available list
                freeSpriteNext[loop] = freeSpriteHead == -1 ? -1 : freeSpriteHead;
                freeSpriteHead = loop;
                // This must run before spriteNames is cleared below, as removeFromPriority ignores
                // unnamed sprites. Only named slots are pushed, so a slot never sits on the free
                // list twice.
                removeFromPriority(loop);
                count++;
            }

            // Switch out names, etc
            spriteNames[loop] = null;
            spriteText[loop] = null;
            spriteColorBuffers[loop] = null;
            spriteAux1[loop] = null;
            spriteAux3[loop] = null;

            // Disable the sprite
            spriteFlags[loop] = 0;

            // Only the status line is cleared; selectedSprite keeps its value.
            if (selectedSprite == loop) showStatus("");

        }
        spritesDirty = true;
    }

    return count;
  }

  public int deleteSprite(int sprite) {
    return deleteSprites(sprite, sprite);
  }

  // Delete sprite by sprite name
  public int deleteSpriteByName(String spriteName) {
    return deleteSprite(findSprite(spriteName));
  }


  // Add a sprite to priority management
  private void addToPriority(int sprite) {
    // The chain runs from priorityTail to priorityHead by priorityNext, and priority values never
    // rise along the way. priorityPrev points back towards the tail, so the tail has prev -1 and
    // the head has next -1.
    if (sprite < 0 || sprite >= spriteSlots) return;

    // Check we have a sprite that is not yet linked
    if (spriteNames[sprite] != null && !testSpriteFlag(sprite, 32)) {

        // Default priority
        spritePriority[sprite] = 50000;

        // Set the flag indicating it is linked
        setSpriteFlag(sprite, 32);

        // Every newly linked sprite starts at priority 50000. An empty chain is recognised by
        // priorityHead alone.
        if (priorityHead == -1) {
            // No sprites in chain
            priorityPrev[sprite] = -1;		// not used
            priorityNext[sprite] = -1;		// not used

            priorityHead = sprite;
            priorityTail = sprite;
        } else {
            // Pointers for traversing priorities
            int j = -1;
            // Walk from the tail past every sprite ranked above 50000. j ends on the last of them,
            // or stays -1 if the tail itself is 50000 or lower. With tail-to-head priorities
            // 80000, 60000, 50000, 20000, j stops on 60000 and the new sprite goes between 60000
            // and 50000. So a new sprite sits on the tail side of existing sprites of equal
            // priority.
            int i = priorityTail;
            while (i != -1 && spritePriority[i] > 50000) {
                j = i;
                i = priorityNext[j];
            }

            // Every sprite outranks the new one, so it becomes the head. This is tested before j
            // == -1, and the head is never -1 here.
            if (priorityHead == j) {
                // Belongs to head of list
                priorityPrev[sprite] = priorityHead;
                priorityNext[sprite] = -1;
                priorityNext[priorityHead] = sprite;
                priorityHead = sprite;
            } else if (j == -1) {
                // Belongs to tail of list
                priorityPrev[sprite] = -1;
                priorityNext[sprite] = priorityTail;
                priorityPrev[priorityTail] = sprite;
                priorityTail = sprite;

            } else {
                // Splice in between j and the sprite that followed it towards the head.
                priorityPrev[sprite] = j;
                priorityNext[sprite] = priorityNext[j];
                priorityPrev[priorityNext[j]] = sprite;
                priorityNext[j] = sprite;
            }
        }
    }
  }

  // Remove sprite from priority linked list
  private void removeFromPriority(int sprite) {
        // Check we have a sprite that is linked

        if (spriteNames[sprite] != null && testSpriteFlag(sprite, 32)) {
            // Only sprites that still have a name and carry link bit 32 are unlinked, so callers
            // must unlink before clearing spriteNames. The index is not range-checked here. The
            // removed sprite's own prev and next are left as they were. A prev of -1 means this
            // sprite is the tail.
            if (priorityPrev[sprite] == -1) {
                if (priorityNext[sprite] == -1) {
                    // The last sprite is gone. Only priorityHead is reset, which is what
                    // addToPriority tests for an empty chain.
                    priorityHead = -1; // Empty list
                } else {
                    // Just switch next link to prev link
                    priorityPrev[priorityNext[sprite]] = -1;
                    priorityTail = priorityNext[sprite];
                }
            } else {
                // A next of -1 means this sprite is the head.
                if (priorityNext[sprite] == -1) {
                    // Change the list head to prev
                    priorityHead = priorityPrev[sprite];
                    priorityNext[priorityHead] = -1;
                } else {
                    // Link from previous to next
                    priorityNext[priorityPrev[sprite]] = priorityNext[sprite];
                    priorityPrev[priorityNext[sprite]] = priorityPrev[sprite];
                }
            }
        // Mark as unlinked
        clearSpriteFlag(sprite, 32);
        }
  }

  // Set Sprite Priority in Range 0 to 100000
  // High for ground
  // Low for top
  public void setSpritePriority(int sprite, int priority) {

    // Only sprites linked into the chain (bit 32) can be reprioritised. Out-of-range ids fail the
    // flag test and are ignored.
    if (testSpriteFlag(sprite, 32)) {

        // Ensure safe range
        int safePriority = RandomUtil.clamp(priority, 0, 100000);

        // return if no priority
        if (safePriority == spritePriority[sprite]) return;

        // Update to new Priority
        spritePriority[sprite] = safePriority;


        // Nothing to do if only one sprite
        if (priorityHead == sprite && priorityTail == sprite) return;

        // The sprite only ever moves one way. It first moves towards the head, past neighbours
        // ranked above the new value. If there are none, it moves towards the tail, past
        // neighbours ranked below it. Neighbours with an equal value stay where they are. With
        // tail-to-head 90000, 70000, sprite, 60000, 30000 and a new value of 40000, it passes
        // 60000 and is relinked between 60000 and 30000.
        int prevI = priorityPrev[sprite];
        int nextI = priorityNext[sprite];
        int j = sprite;
        boolean reordered = false;

        // Move from current position to its right place
        int i = nextI;

        // 1st scans towards head of list
        while (i != -1 && spritePriority[i] > safePriority) {
            j = i;
            i = priorityNext[j];
            reordered = true;
        }

        if (reordered) {
            if (j != sprite) {
                // removeFromPriority clears bit 32, so the bit is set again once the sprite is
                // relinked.
                removeFromPriority(sprite);
                // j is the head, so every sprite on the head side outranked the new value.
                if (priorityHead == j) {
                    // Make head of list
                    priorityPrev[sprite] = priorityHead;
                    priorityNext[sprite] = -1;
                    priorityNext[priorityHead] = sprite;
                    priorityHead = sprite;
                } else {
                        // Link from previous to next
                    priorityPrev[sprite] = j;
                    priorityNext[sprite] = priorityNext[j];
                    priorityPrev[priorityNext[j]] = sprite;
                    priorityNext[j] = sprite;
                }
                setSpriteFlag(sprite, 32);
            }
        } else {

            // Not in 1st pass - check 2nd pass towards tail links
            i = prevI;
            // Second pass: walk towards the tail past sprites ranked below the new value. j ends
            // on the last one passed.
            while (i != -1 && spritePriority[i] < safePriority) {
                j = i;
                i = priorityPrev[j];
            }
            if (j != sprite) {
                removeFromPriority(sprite);
                // j is the tail, so the sprite becomes the new tail.
                if (priorityTail == j) {
                    // Add to end of list
                    priorityPrev[sprite] = -1;
                    priorityNext[sprite] = priorityTail;
                    priorityPrev[priorityTail] = sprite;
                    priorityTail = sprite;
                } else {
                    // Splice in on the tail side of j.
                    priorityPrev[sprite] = priorityPrev[j];
                    priorityNext[sprite] = j;
                    priorityNext[priorityPrev[j]] = sprite;
                    priorityPrev[j] = sprite;
                }
                setSpriteFlag(sprite, 32);
            }
        }
    }
  }

  // Try to find the id of a sprite by name
  public int findSprite(String spriteName) {
      for (int id = 0; id < this.spriteSlots; id++) {
          if (this.spriteNames[id] != null && this.spriteNames[id].equals(spriteName)) return id;
      }
     return -1;
  }

  /*
   =====================================================
    Sound Routines -
   =====================================================
   */
  // Initialise the sound subsystem
  private void initSounds() {
    this.audioClips = new AudioClip[this.soundSlots];
    this.audioNames = new String[this.soundSlots];
    this.audioLooping = new boolean[this.soundSlots];
    this.audioPending = new boolean[this.soundSlots];

    this.audioStack = new Vector(this.soundSlots);

    // Set sound defaults
    this.soundEnabled = true;
    this.soundOn = true;
    this.musicOn = true;
    this.controlsEnabled = false;
    this.musicName = "";
    this.statusUntil = 0;

    // Initialise the sound stack
    this.audioStack.insertElementAt("#", 0);

    // Clear all Audio Slots
    for (int loop = 0; loop < this.soundSlots; loop++) {
        this.audioClips[loop] = null;
        this.audioNames[loop] = null;
        this.audioLooping[loop] = false;
    }

  }

  private void freeSounds() {

    // Stop and flush sounds
    for (int loop = 0; loop < this.soundSlots; loop++) {
        stopSound(loop);
        this.audioClips[loop] = null;
        this.audioNames[loop] = null;
    }
    this.audioClips = null;
    this.audioNames = null;
    this.audioLooping = null;
    this.audioPending = null;

    this.audioStack.removeAllElements();
    this.audioStack = null;

  }

  // Find the slot of a named sound
  public int findSound(String soundName) {
    for (int id = 0; id < this.soundSlots; id++) {
        if (this.audioClips[id] != null) {
            if (this.audioNames[id] != null && this.audioNames[id].equals(soundName)) return id;
        }
    }
    return -1;

  }

  // Play audio clip
  public void playSound(int id, boolean looping) {

    // Ids out of range are ignored, so -1 from findSound does nothing.
    if (!this.soundEnabled || id < 0 || id >= this.soundSlots) return;

    if (this.audioClips[id] != null) {
        if (looping) {
            // A clip already marked looping is not restarted. A clip whose name equals musicName
            // is music. It loops whatever soundOn is and is never played as a one-shot, while
            // other looping clips wait in audioPending while sound is off.
            if (!this.audioLooping[id]) {
                if (this.audioNames[id].equals(this.musicName)) {
                    // playing music
                    this.audioClips[id].loop();
                } else {
                    if (this.soundOn)
                        // Check if its sound or music
                        this.audioClips[id].loop();
                    else
                    // made pending if only for sound
                        this.audioPending[id] = true;
                }
            }
        } // music is never played non-looping
        else if (!this.audioNames[id].equals(this.musicName)) {
            if (this.soundOn)
                this.audioClips[id].play();
        }
        // The looping mark is set even when the clip was only made pending, or when a non-looping
        // call skipped music.
        this.audioLooping[id] = looping;
    }
  }

  // Play audio clip
  public void playSoundByName(String soundName, boolean looping) {
      playSound(findSound(soundName), looping);
  }

  // Stop audio clip
  public void stopSound(int id) {
    
    // Both the looping and pending marks are cleared, so toggleSound will not restart this clip.
    if (id >= 0 && id < this.soundSlots && audioClips[id] != null) {
        this.audioClips[id].stop();
        this.audioLooping[id] = false;
        this.audioPending[id] = false;
    }
    
  }

  public void stopSoundByName(String soundName) {
    stopSound(findSound(soundName));
  }

  // Replay music
  private void replayMusic() {
     // An empty musicName means no music was chosen.
     if (!this.musicName.equals("")) playSoundByName(this.musicName, true);
  }

  // Show status line
  public void setStatus(boolean sound, boolean toggleMute, boolean stickyStatus) {
    // The first argument picks the Alt pair of strings; toggleMusic passes true and toggleSound
    // false.
    if (sound) this.statusText = (toggleMute ? statusOnAlt : statusOffAlt);
    else this.statusText = (toggleMute ? statusOn : statusOff);
    // The status shows for 2 seconds. In quiet mode statusUntil keeps its old value.
    if (!statusQuiet) this.statusUntil = currentTimeMillis() + 2000;
  }


  // Show status line
  public void setStatusText(String soundName, boolean toggleMute, boolean stickyStatus) {
    this.statusText = soundName + " : " + (toggleMute ? onText : offText);
    if (!statusQuiet) this.statusUntil = currentTimeMillis() + 2000;
  }

  // toggle sound
  public void toggleSound(boolean stickyStatus) {
    this.soundOn = !this.soundOn;
    if (!this.soundOn) {
        for (int loop = 0; loop < this.soundSlots; loop++) {
            if (audioClips[loop] != null && !audioNames[loop].equals(musicName)) {
                // store for loop in non music loops
                boolean isLooping = this.audioLooping[loop];
                // stopSound clears audioPending, so the looping state read above is written back
                // after it.
                stopSound(loop);
                // pending now
                this.audioPending[loop] = isLooping;
            }
        }
    } else {
        // restart pending loops (not music!)
        for (int loop = 0; loop < this.soundSlots; loop++) {
            if (audioClips[loop] != null && !audioNames[loop].equals(musicName) && this.audioPending[loop]) {
                // Cleared first so playSound's already-looping check lets the clip start again.
                this.audioLooping[loop] = false;
                playSound(loop, true);
                this.audioPending[loop] = false;
            }
        }
    }

    if (useLabels) this.setStatusText(soundOnText, this.soundOn, stickyStatus);
    else this.setStatus(false, this.soundOn, stickyStatus);
  }


  // toggle music
  public void toggleMusic(boolean stickyStatus) {
      musicOn = !musicOn;
      if (!musicOn) this.stopSoundByName(this.musicName);
      else replayMusic();
      if (useLabels) setStatusText(musicOnText, musicOn, stickyStatus);
      else setStatus(true, musicOn, stickyStatus);
  }


  /*
   =====================================================
    text Subsystem Routines -
   =====================================================
   */

    // Initialise the text subsystem
    private void initText() {

        this.logLines = new String[96];

        // Reset the FPS Timers
        timersReady = false;
        timerSamples = null;

        // Reset line skipping
        this.logSkip = 0;

        // Log to screen and ready for use
        this.debugLogEnabled = true;
        this.logReady = true;
        this.clearLog();        // Create the log

        // Create Log Display Font
        createFont();
        initTimers();

    }

// Public object clearLog()
  public void clearLog() {

  	// Lines are reset to empty strings, not null.
  	this.logIndex = 0;

    // Clear all the log lines
    for (int loop = 0; loop < 96; loop++)  this.logLines[loop] = "";

  }

  // Free up memory used up by the text subsystem
  private void freeText() {

    this.logLines = null;
    this.logFont = null;

  }

  // Create Log Font
  private void createFont() {

    // Create the default log font
    this.logFont = null;

    // Create font with specifics
    this.logFont = new Font(this.logFontFamily, this.logFontStyle, this.logFontSize);

    // Create font measurements
    this.logFontMetrics = applet.getFontMetrics(logFont);

  }

  // Print a message to the Java tools Console
    public void printMessage(String message) {
        System.out.println(message);
    }

    // Public method to use to send debug messages
    public void debugLog(String message) {
        if (debugEnabled && this.debugLogEnabled) appendLog(message);
    }

    // Public object to set if its using the debug log
    public void setLogEnabled(boolean mode) {
        this.debugLogEnabled = mode;
    }

    // Append a new log message to Log Screen, chop it up into lines
    // so it displays nicely
    public void appendLog(String message) {

    if (debugEnabled) {

        // Take substring of log message for logging
        int ptr = 0;
        // Messages are cut into 64-character lines in a ring of 96, and every line but the last
        // ends with " _". A 150-character message takes lines of 64, 64 and 22 characters. An
        // empty message adds no line, and message must not be null.
        int length = message.length();

        // Append message
        while (length > 0) {

            int	nowLength = (length > 64 ? 64 : length);

            // Copy next N characters in loop to screen
            this.logLines[this.logIndex] = message.substring(ptr, ptr + nowLength) + (length > 64 ? " _" : "");

            // Increment Log Sets
            logIndex = (logIndex + 1) % 96;

            length -= nowLength;
            ptr += 64;

        }

        // With logEnabled, the whole message also goes to the console once.
        if (this.logEnabled) printMessage(message);

    }
  }

  // Method to swap logging on/off
  public boolean swapLogEnabled(boolean mode) {
  	boolean oldMode = this.logEnabled;
    this.logEnabled = mode;
    return oldMode;
  }

  // Set Debugging mode ?
  public void setDebugEnabled(boolean mode) {
    debugEnabled = mode;
  }

  // Initialise timers
  public void initTimers() {

  // Runs once until initText clears timersReady; all 50 samples start at 10000.
  if (!timersReady) {

    // Done timers
    timersReady = true;

    // Array for timer samples
    timerSamples = null;
    timerSamples = new long[50];

    // Timer in milliseconds
    lastTimerMs = currentTimeMillis();

    // Sample Count current position
    fpsSamples = 0;

    // Set to default by default
    for (int loop = 0; loop < 50; loop++)  timerSamples[loop] = 10000;
  }

  }

  // Log an exception with the class and method it came from
  // usage: logException (this, "doTimers", any_exception);
  public void logException(Object o, String method, Exception e) {

      // Always printed to the console. appendLog keeps it on the screen log only in debug mode,
      // and prints it again when logEnabled is set.
      String message = o.getClass().getName() +
          (method != null ? ("." + method + "()") : "") + " : " + e.toString();

          appendLog(message);
          printMessage(message);

  }

  // Pick the default font family from the system font list
  private void initFontList() {
    try {
        fontList = Toolkit.getDefaultToolkit().getFontList();
        // Helvetica wins and ends the scan. SansSerif is taken, but the scan goes on in case
        // Helvetica comes later. With neither, or if the list cannot be read, the Helvetica
        // default stays.
        for (int loop = 0; loop < fontList.length; loop++) {
            if (fontList[loop].equalsIgnoreCase("Helvetica")) {
                fontFamily = fontList[loop];
                break;
            } else if (fontList[loop].equalsIgnoreCase("SansSerif")) {
                fontFamily = fontList[loop];
            }
        }
    } catch (Exception ex) {
         if (debugEnabled) appendLog("FONT_systemOpen() : Unable to getFontList()");
    }
    rebuildFont();
  }

  // Free a font from memory
  private void resetFont() {
    font = null;
    fontMetrics = null;
  }

  // Fetch the font reference
  public Font getFont() {
    return font;
  }

  // Internal method to rebuild the font specifics
  private void rebuildFont() {
    resetFont();
    font = null;
    font = new Font(fontFamily, fontStyle, fontSize);
    fontMetrics = applet.getFontMetrics(font);
  }

  // Set the font specifics
  public void setFont(String family, int fontSize, int fontStyle, Color fontColor) {

    // The font and colour go to the back buffer at once, so initImages must have run. Each
    // single-attribute setter below goes through here and rebuilds the whole font.
    this.fontFamily = family;
    this.fontSize = fontSize;
    this.fontStyle = fontStyle;
    this.fontColor = fontColor;
    this.rebuildFont();
    this.backGraphics.setFont(this.font);
    this.backGraphics.setColor(this.fontColor);

  }

  // Set up the font from a Font object
  public void setFontObject(Font font, Color fontColor) {
    setFont(font.getName(), font.getSize(), font.getStyle(), fontColor);
  }

  // Set the font style
  public void setFontStyle(int style) {
    setFont(fontFamily, fontSize, style, fontColor);
  }

  // Set the new font size
  public void setFontSize(int fontSize) {
    setFont(fontFamily, fontSize, fontStyle, fontColor);
  }

  // Set font colour
  public void setFontColor(Color color) {
    setFont(fontFamily, fontSize, fontStyle, color);
  }

  // Set the gap between lines of text
  public void setSpacing(int gap) {
    this.gapSize = gap;
  }

  // Get String Width
  public int stringWidth(String text) {
    // The metrics come from the last rebuildFont and are null after resetFont.
    return fontMetrics.stringWidth(text);
  }


  // Get Font Height
  public int fontHeight() {
    return fontMetrics.getHeight();
  }

  // Get Maximum Font Ascent
  public int fontAscent() {
    return fontMetrics.getMaxAscent();
  }

  // Get Maximum Font Descent
  public int fontDescent() {
    return fontMetrics.getMaxDescent();
  }



   // Initialise Buffer Interfaces
  private void initBuffers()  {

  	textReady = false;
    clearBuffers();

  }

  // Free up buffers and clear the memory
  private void freeBuffers() {

    if (textGraphics != null) {
        // Free Menu Control Graphics
        textGraphics.dispose();
    }

    if (textImage != null) {
        // Flush Menu Control Objects
        textImage.flush();
    }

    // Free up any resources
    clearBuffers();

  }

  // Clear buffers
  private void clearBuffers() {

    textGraphics = null;
    textImage = null;
    textFont = null;
    textFontMetrics = null;

  }

  // Simple function to contact a server script
  // and read the lines of text sent back
  public boolean callServer( String server, String command ) {

  String   prefix = "NET_callPerlScript : ";

  // Define server list variables
  String protocol = "http";
  String host;
  int port = 80;

  BufferedReader servletReader = null;
  URLConnection servletConnection;
  URL servlet;

  // Flag if success or not
  boolean success = true;

  String commandLine;

  // Catch Server exceptions
  Socket socket = null;
  OutputStream outputStream = null;
  DataOutputStream dataOut = null;
  DataInputStream dataIn = null;
  InputStream inputStream = null;
  int op = 0;

  if (debugEnabled) printMessage(prefix + "enter");

  try {

        // Trigger the NET mode
  switch (netMethod) {


    case 1 :     // ****  URLConnection  ****
      // command is appended right after the port, so it must start with the path's slash.
      host = protocol + "://" + server + ":" + port + command;

      if (debugEnabled) printMessage(prefix + "using URLConnection");

      if (debugEnabled) printMessage(prefix + "opening URLConnection to : " + host);

      servlet = new URL(host);
      servletConnection = null;
      servletConnection = servlet.openConnection ();

      // Log if can't establish URLConnection
      try {
          servletReader = new BufferedReader (new InputStreamReader (servletConnection.getInputStream ()));
          if (debugEnabled) printMessage(prefix + "URLConnection established to " + servletConnection.toString ());
      } catch (NullPointerException npe) {
          if (debugEnabled) printMessage (prefix + "could not establish URLConnection to " + servletConnection.toString ());
          throw (npe);
      }

      // read the response from the script
      String result;
      // The reply is read to the end and discarded; it is only echoed in debug mode.
      while ((result = servletReader.readLine ()) != null) {
          if (debugEnabled) printMessage (prefix + "received : " + result);
      }
      servletReader.close ();

      // Successful exit
      servletConnection = null;
      servlet = null;

    break;

    case 0 :    // ****  SOCKETS  ****
      host = server;
      if (debugEnabled) printMessage (prefix + "using Sockets");


      // Initialise the Socket on port 80
      socket = new Socket(host, port);

      // Set up the streams
      outputStream = socket.getOutputStream ();
      dataOut = new DataOutputStream (outputStream);

      inputStream = socket.getInputStream ();
      dataIn = new DataInputStream (inputStream);

      // Allow 20 seconds for socket to timeout
      socket.setSoTimeout (20000);

      // Create the command line to send
      commandLine = "GET " + command + "\n";

      if (debugEnabled) {
          printMessage (prefix + "enter: hostServer=" + host + "    commandLine=" + commandLine);
          printMessage (prefix + "socket : " + socket);
      }

      // Sends one request line, with no protocol version or headers, and reads back one line. The
      // 20 second timeout set above bounds that read.
      dataOut.writeBytes (commandLine);
      dataOut.flush();

      // Attempt to read in 1 line of data
      dataIn.readLine ();

      // Close the input and output streams
      dataOut.close ();
      dataIn.close ();
      outputStream.close ();
      inputStream.close ();

      // Close the socket
      socket.close ();

      // Nulled so the finally block does not close the socket again.
      socket = null;
      outputStream = null;
      dataOut = null;
      inputStream = null;
      dataIn = null;

      break;

    default :

      // Any other netMethod sends nothing, and success stays true.
      printMessage(prefix + "PERL_METHOD_TEST is not currently implemented!");

      break;

    }

  } catch (Exception e) {
         if (debugEnabled) {
            printMessage (prefix + "threw " + e.toString () + " op=" + op);
         }
         // success only reports that no exception was thrown; the reply's content is never
         // checked.
         success = false;
  } finally {
         // release the connection on the failed path too
         try {
             // Closes whatever an exception left open.
             if (servletReader != null) servletReader.close ();
             if (socket != null) socket.close ();
         } catch (Exception e) {}
  }

  // Done exit
  if (debugEnabled) printMessage (prefix + "exit : " + success);

  return success;
  }


  // Return a host in the format www.hostname.xx
  public String resolveHost( String specificName ) {

    String host = specificName;

    // Only an empty name is resolved, and only when appletMode is false. The HI_HOST parameter is
    // tried first, then the code base (resolveMode 1) or the document base.
    if (isEmpty(host) && !appletMode) {

        // Try to get host from parameters
        host = getParameter("HI_HOST");
        if (isEmpty(host)) {
            // Get host from current location
            String sloc = null;
            switch (resolveMode) {
                case 1 :
                    sloc = codeBase().toString();
                    break;
                default :
                    sloc = documentBase().toString();
                break;
            }
            if (sloc != null) host = sloc.substring(sloc.indexOf("://") + 3, sloc.indexOf("/", sloc.indexOf("://") + 3));
        }
    }

    // Return the host found
    return host;

  }

  // Fetch the applet code base
  public URL codeBase() {
    return (appletMode ? null : this.applet.getCodeBase());
  }

  // Fetch the applet document base
  public URL documentBase() {
    return (appletMode ? null : this.applet.getDocumentBase());
  }



  public String repeatString(int repeats, String text) {
      if (repeats == 0) return "";
      StringBuffer blockBuffer = new StringBuffer (repeats * text.length ());
      for (int x = 0; x < repeats; x++) blockBuffer.append (text);
      String reString = blockBuffer.toString ();
      blockBuffer = null;
      return reString;
  }

  //***************  Text to number conversions *****************

  // Pad number and return padded string
  public String padNumber(long num, int places, String repeatChar) {
      // Pads on the left and keeps the last places characters. padNumber(7, 3, "0") gives "007",
      // and padNumber(12345, 3, "0") gives "345".
      String s1 =  repeatString(places, repeatChar) + num;
      return s1.substring(s1.length()-places);
  }

  // Is the string empty
  public boolean isEmpty(String s) {
    if (s == null) return true;
    if (s.equals("")) return true;
    return false;
  }

  // Encode-decode functions to make url parameters safe
  // c is the escape character, followed by the 4 digit character code
  public String encodeString(String s) {
      String s1 = "";
      if (!isEmpty(s)) {
          for (int x = 0; x < s.length(); x++)  {
              char t = s.charAt(x);
              // Letters and digits pass through, except 'c', which is the escape. Any other
              // character becomes 'c' followed by its four-digit decimal code, so a space becomes
              // c0032 and 'c' itself c0099.
              s1 += ((t != 'c') && Character.isLetterOrDigit (t) ? "" + t: "c" + padNumber(t, 4, "0"));
          }
      }
      return s1;
  }

  // Decodes parts of strings enccoded by encodeString()
  public String decodeString(String s) {
      String s1 = "";
      if (!isEmpty(s)) {
          for (int x = 0; x < s.length(); x++)  {
              char t = s.charAt(x);
              if (t == 'c')  {
                  // Every 'c' must be followed by four decimal digits, as encodeString writes
                  // them, or parsing throws.
                  s1 += (char) Integer.parseInt (s.substring (x + 1,x + 5));
                  x += 4;
              } else
                  s1 += t;
          }
        }
      return s1;
  }


  public boolean isInteger(String s) {
     try {
        // A null string, or a number outside the int range, also gives false.
        Integer.parseInt(s);
        return true;
     } catch (Exception e) {
        return false;
     }
  }



  /*
   =====================================================
    Loading & frame Animation Routines -
   =====================================================
   */

  // Set the loading text
  public void setLoadingText(String text) {
    this.loadingText = text;
    loadingCopy = loadingText;
    setFont(loadingFontFamily, loadingFontSize, loadingFontStyle, loadingFontColor);
  }

  // Set loading format
  public void setLoadingFont(String family, int fontSize,int fontStyle, Color fontColor)  {
    this.loadingFontFamily = family;
    this.loadingFontSize =  fontSize;
    this.loadingFontStyle =  fontStyle;
    this.loadingFontColor =  fontColor;
  }

  // Set the default loading text
  public void showLoading() {

    setLoadingText("Loading "+this.title);

  }

  // Fetch current time in milliseconds
  public long currentTimeMillis() {
    return  System.currentTimeMillis();
  }

  // Milliseconds in ms delay sleeping
  public void sleepFrame(long ms) {
    // Sleeps in 10 ms steps until ms have passed, so 25 ms comes out at about 30 ms. Thread.sleep
    // and Thread.yield are static and act on the calling thread. mainThread only decides whether
    // any waiting happens.
    if (noSleep || ms <= 0 || mainThread == null || applet.paused)  return;
    long start = currentTimeMillis();
    long count = 0;
    while (currentTimeMillis() - start < ms) {
        try {
            mainThread.sleep(10);
        } catch (Exception e) {
            if (debugEnabled) appendLog(e.toString());
        }

        // Yield every few iterations
        if (++count > 5)  {
            count = 0;
            mainThread.yield();
        }
    }
  }

  // Get a parameter from applet calling
  public String getParameter(String name) {
      return (appletMode ? null : this.applet.getParameter(name));
  }

  // Get a parameter from applet calling, and check if it's these parameters
  public boolean hasParameter(String name, String parms) {
    if (appletMode) return false;
    String paramValue = this.applet.getParameter(name);
    if (paramValue != null && paramValue.equals(parms)) return true;
    return false;
  }

  // GIVEN A STRING on tokens, find the nth one
  public String nthToken(String text, String tokens, int index) {
    String t = null;
    StringTokenizer s = new StringTokenizer(text, tokens);
    // index is zero based, and an index past the last token or a negative one gives null. Empty
    // fields are skipped, so in "a,,b" index 1 is "b".
    if (index < s.countTokens()) {
        for (int loop = 0; loop <= index; loop++) t = s.nextToken();
    }
    s = null;
    return t;
  }

  // Count tokens
  public int countTokens(String text, String tokens) {
    StringTokenizer s = new StringTokenizer(text,tokens);
    int count = -1;
    count = s.countTokens();
    s = null;
    return count;
  }

  // Integer version on tokens
  public int nthInt(String text,String tokens,int index) {
    String t = nthToken(text,tokens,index);
    // A missing token gives 0; a token that is not a number throws NumberFormatException.
    return (t != null ? Integer.parseInt(t) : 0);
  }

  // Long version on tokens
  public long nthLong(String text,String tokens,int index) {
    String t = nthToken(text,tokens,index);
    return (t != null ? Long.parseLong(t) : 0);
  }


  // Fetch version
  public String getVersion() {
    return "2.22.3";
  }


  // About text
  public String getAboutText() {
    return title + " is powered by JEG V" + getVersion() +  "" +
         "\r\nJEG is (c) 1999-2002 Example Author & Example Studio Ltd \r\nauthor@studio.example / www.studio.example\r\n" +
         (this.applet.message != null ? this.applet.message : "");
  }

  // Start the main loop
  public void startLoop(boolean loop) {
    // frameDelayMs acts as a rate here: 20 gives an interval of 50 ms. The constructor clamps it
    // to 1..200, so the divisor is never zero and the interval runs from 5 to 1000 ms. Only
    // animMode 1 uses the frame history, which initFrameTimes fills before taking a first step.
    frameIntervalMs = 1000 / this.frameDelayMs;
    startMs = currentTimeMillis();
    frameCount = 0;

    // Initialises the loop
    looping = loop;

    lastTimerMs = startMs;
    loopCounter = 0;

    // initialise frame history timing data if using mode 1
    if (animMode == 1) initFrameTimes();

  }

  // Initialise elapsed frame history
  private void initFrameTimes() {

      // get the current time for filling the historical array
      long mark = currentTimeMillis();

      // fill the history array with the the current time
      for (int i = 0; i < frameHistorySize; i++) frameTimes[i] = mark;

      // reset the index and sleep count
      frameIndex = 0;
      sleepCount = 0;

      // perform the first frame step
      frameStep();

  }

  // Animate a frame step if necessary
  public void frameStep() {

      // check the last few frames differences and adjust accordingly
      long sleepMillis = 1;
      // 300 is above the 256 cap. So when no time has passed since the oldest entry, as on the
      // first step after initFrameTimes, the step sleeps a whole interval.
      fpsEstimate = 300;

      long msNow = currentTimeMillis();

      // if there has been time elapsed estimate the fps
      if (msNow > this.frameTimes[this.frameIndex]) {
          // frameTimes[frameIndex] is the oldest stored time, so this compares ten steps against
          // ten intervals, and 256 means on pace. With an interval of 50 ms, 500 ms for ten steps
          // gives 256*10*50/500 = 256, and 1000 ms gives 128.
          fpsEstimate = (int) (256 * frameHistorySize * frameIntervalMs / (msNow - this.frameTimes[this.frameIndex]));
      }

      // normalise the estimate
      if (fpsEstimate < 25) fpsEstimate = 25;
      // Above 256 the loop is ahead of pace, so it sleeps the interval less a tenth of the time
      // the last ten steps took. An interval of 50 ms and 250 ms for ten steps gives 512, capped
      // to 256, and a 25 ms sleep. Behind pace only the 1 ms minimum is slept.
      if (fpsEstimate > 256) {
          fpsEstimate = 256;
          sleepMillis = (int) (this.frameIntervalMs - (msNow - this.frameTimes[this.frameIndex]) / 10);
          if (sleepMillis < 1) sleepMillis = 1;
      }

      // sleep if required
      sleepFrame(sleepMillis);

      // store the time of this step
      frameTimes[frameIndex] = msNow;

      // increase the array index for next frame
      frameIndex = (frameIndex + 1) % frameHistorySize;

      // shift the historical data by the time slept
      if (sleepMillis > 1) {
          // Move every stored time forward by the sleep, so the sleep is not counted as frame time
          // in later estimates.
          for (int i = 0; i < frameHistorySize; i++) frameTimes[i] = frameTimes[i] + sleepMillis;
      }

  }

  // public object sets the current engine animation mode
  public void setAnimMode(int animationMode) {
      animMode = animationMode;
      speedScale = 1.0f;
  }


  //*****************************************************************************
  public void setLicenseFailure(String failureMsg) {
      this.licenseMessage = failureMsg;
      this.licenseOk = false;
  }

  // public object returns the status of the current license
  public boolean isLicensed() {
      return licenseOk;
  }


  //*****************************************************************************
  // Marks the licence as failed unless the given URL (or its inet address) contains
  // any of the comma-delimited strings in legals
  private void checkLegality(String strName, URL doc, String legals, boolean hostCheck) {

      // Without a URL, as in appletMode where documentBase returns null, the check is skipped and
      // the licence state is left unchanged.
      if (doc == null) return;

      // Use the encoded domain list from the INI file if present
      if (iniLoaded) {
          // When the INI is loaded and has a [DOMAINS] entry, its value, decoded and decrypted
          // through Cipher, replaces the legals argument.
          String strDomains = iniReader.getValue("[DOMAINS]",0);
          if (strDomains != null) {
           Cipher decoder = new Cipher(this);
           legals = decoder.rc4 (decoder.decode (strDomains, true), "MyValidDomains");
          }
      }

      String match = doc.toString().toLowerCase();
      if (hostCheck) {
          try {
              InetAddress hostMap = InetAddress.getByName(doc.getHost());
              // InetAddress.toString gives hostname/address, so a plain match can hit either part.
              // If the lookup fails, the full lowercased URL is used.
              match = hostMap.toString();
          } catch (Exception e) {
              logException(this, "MISC_checkLegality", e);
          }
      }

      // Suffix mode strips the protocol and path, leaving the host and any port for endsWith.
      if (this.matchSuffix) {
          // Cut out the protocol and path
          int i;
          if ((i = match.indexOf("//")) >= 0) match = match.substring(i + 2);
          if ((i = match.indexOf("/")) > 0) match = match.substring(0,i);
      }

      // See if any legal entry matches
      StringTokenizer st = null;
      st = new StringTokenizer(legals, ",");
      boolean hit = false;
      // legals is comma separated and compared in lower case, and one hit is enough. An empty list
      // has no entries and always fails.
      while (st.hasMoreTokens()) {
          String s = st.nextToken().toLowerCase();
          if (this.matchSuffix) {
              if (match.endsWith(s)) hit = true;
          } else {
              if (match.indexOf(s) >= 0) hit = true;
          }
      }

      // Only failures are recorded here; nothing in this class sets licenseOk back to true.
      if (!hit) setLicenseFailure("an unlicensed");
      st = null;

  }

  // Check the license against the document base
  public void checkLicense(String strName, String legals, boolean hostCheck) {
    checkLegality (strName, documentBase (), legals, hostCheck);
  }

  // Check license without host lookup
  public void checkLicense(String strName, String legals) {
     checkLicense (strName, legals, false);
  }


  // Run the garbage collection N times (forcing a full run)
  public void collectGarbageLoops(int count) {
    for (int loop = 0; loop < count; loop++) {
        System.runFinalization();
        System.gc();
    }
  }

  // Collect garbage
  public void collectGarbage() {
    this.collectGarbageLoops(1);
  }

  // Show a status message
  public void showStatus(String statusMessage) {
    if (!appletMode) this.applet.showStatus(statusMessage);
  }

  //*****************************************************************************
  // TIMER Subsystem

  // Initialise Timer list
  private void initTimerList() {

    // Create the timers vector
    timers = new Vector(0,1);

  }


  // Free Up the vector list
  private void freeTimers() {
    // Every element must be a ColorBuffers, or the cast throws; each is released before the list
    // is dropped.
    Enumeration e = timers.elements();
    while (e.hasMoreElements()) ((ColorBuffers) e.nextElement()).release();
    timers.removeAllElements();
    timers = null;
  }

  //*****************************************************************************
  // Widget Subsystem

  // Initialise Widget list
  private void initWidgets() {

    // Create the Menu Handler Vector
    widgets = new Vector(0,1);

    // Not ready yet
    menuReady = false;
    menuOpen = false;

  }


  // Free Up the vector list
  private void freeWidgets() {

    // Every element must be a ScoreTable, or the cast throws.
    Enumeration e = widgets.elements();
    while (e.hasMoreElements()) ((ScoreTable) e.nextElement()).release();
    widgets.removeAllElements();
    widgets = null;

  }

public ScoreTable createWidget(int display, boolean fCtrl, int highScores, String context) {
    ScoreTable menu = new ScoreTable(this, display, fCtrl, highScores, context);
    widgets.addElement(menu);
    // The newest widget becomes the one keyUp sends keys to while a menu is open.
    menuHandler = menu;
    return menu;
}

  //*****************************************************************************
  // input Subsystem

  // Initialise key lists
  private void initKeys() {
    // Keys are Integer codes folded by toKeyCode, and values are StateFlags.
    keyStates = new Hashtable(32, 0.5f);
    keyStates.clear();
  }


  // Free up any enabled keys
  private void freeKeys() {
    if (keyStates != null) {
        keyStates.clear();
        keyStates = null;
    }
  }

  // Private method to set the key state
private void setKeyState(int code, boolean state) {
    // A press is ignored while the key is marked consumed, and only a release clears both down and
    // consumed. So a key eaten by checkKey must be let go before it counts again.
    if (keyStates == null) return;
    // Locked on keyStates like checkKey and setKeyEnabled, so updates and checks of one key never
    // interleave.
    synchronized (keyStates) {
        Integer key = toKeyCode(code);
        if (keyStates.containsKey(key)) {
            StateFlags flags = (StateFlags) keyStates.get(key);
            if (state) {
                if (!flags.consumed) flags.down = true;
            } else {
                flags.down = false;
                flags.consumed = false;
            }
            flags = null;
        } else {
            StateFlags flags = new StateFlags(state);
            keyStates.put(key, flags);
            flags = null;
        }
        key = null;
    }
}

  // Method to set when a key is down on keyboard
  public void keyDown(int code) {
    if (!this.initialised) return;
    setKeyState(code,true);
    if (focusCycler != null) focusCycler.dispatch(code);
  }

  // Method to set when a key is up on keyboard
  public void keyUp(int code) {

    // Ignored until the constructor finishes and again once shutdown starts. The focus cycler
    // takes the key first, then an open menu, and only then the sound and music toggles.
    if (!this.initialised) return;
    setKeyState(code, false);

    if (focusCycler != null) {
      // Handle advancing to next control entity
      focusCycler.advanceFocus(code);
    } else if (menuOpen) {
      // menuHandler is the widget most recently made by createWidget.
      menuHandler.handleKey(code);
    } else if (controlsEnabled) {
      // Sound and music keys are blocked only while lockKeys and shaking are both set.
      if ((code == this.soundKeyLower || code == this.soundKeyUpper) && (!lockKeys  || !shaking)) toggleSound(true);
      if ((code == this.musicKeyLower || code == this.musicKeyUpper) && (!lockKeys  || !shaking))
         toggleMusic(!altToggle);
    }

  }

  // Private object to retrieve key status
  private boolean checkKey(int code, boolean eatKey) {
    if (keyStates == null) return false;
    synchronized (keyStates) {
        Integer key = toKeyCode(code);
        // Keys never pressed or set have no entry and read false in both modes.
        if (!keyStates.containsKey(key)) return false;
        StateFlags ref = (StateFlags) keyStates.get(key);
        // Eating an enabled key that is down clears down and marks it consumed, so it reads as
        // down once per press. A disabled key reads as down on every check while it is held.
        if (eatKey) {
            if (ref.down) {
                if (ref.enabled) {
                     ref.down = false;
                     ref.consumed = true;
                }
                return true;
            }
            return false;
        } else {
            // Without eating, the result is true when the key is up.
            return !ref.down;
        }
    }
}

  // Check if any key in string is down
  public boolean isAnyKeyDown(String keys) {
    int lsize = keys.length();
    int x = 0;
    while (x < lsize) {
        // Stops at the first key found down, so later keys in the string are not eaten on this
        // call.
        if (checkKey(keys.charAt(x++), true)) return true;
    }
    return false;
  }

  // Convert lower case letters to upper case key codes
  private Integer toKeyCode(int keyCode) {
        // Folds 'a'..'z' onto the upper-case codes, so 'a' (97) becomes 65 and both cases share
        // one entry.
        return new Integer(keyCode>= 'a' && keyCode <= 'z' ? keyCode - 32: keyCode);
  }

  // Public method to set key state
  public void setKeyEnabled(int code, boolean enabled) {
    if (keyStates == null) return;
    synchronized (keyStates) {
        Integer key = toKeyCode(code);
        StateFlags ref;
        if (keyStates.containsKey(key)) {
            ref = (StateFlags) keyStates.get(key);
            ref.enabled = enabled;
            // Disabling also clears consumed, so the next press registers.
            if(!enabled) ref.consumed = false;
            ref = null;
        } else {
            // An unseen key gets an entry that is not down.
            ref = new StateFlags(false);
            ref.enabled = enabled;
            keyStates.put(key, ref);
            ref = null;
        }
        key = null;
    }
}

  // Key set enabled from string
  public void setKeysEnabled(String keys, boolean enabled) {
    int lsize = keys.length();
    int x = 0;
    while (x < lsize) {
        setKeyEnabled(keys.charAt(x++), enabled);
    }
  }

  //*****************************************************************************
  // Callback handler


  // Initialise callback list
  private void initCallbacks() {

    // Create the callbacks vector
    callbacks = new Vector(0,1);

  }


  // Free up any allocated buffer Arrays
  private void freeCallbacks() {
    // Every element must be a PixelBuffer, or the cast throws.
    Enumeration e = callbacks.elements();
    while (e.hasMoreElements()) ((PixelBuffer) e.nextElement()).release();
    callbacks.removeAllElements();
    callbacks = null;
  }


  /*
   =====================================================
    Graphical & Text Rendering Routines -
   =====================================================
   */


  // let the applet draw the console, then show the back buffer
  public synchronized void present() {
    // drawConsole draws into the back buffer and renderFrame then shows it. Both hold the engine
    // lock that renderFrame also takes, so two callers cannot interleave drawing and showing.
    applet.drawConsole (this, this.backGraphics, this.frameRate);
    this.renderFrame(true);
  }

  // stop animation thread
  public void stopAnimation() {
     if (this.animThread != null) this.animThread.stop();
     this.animThread = null;

  }


  /*
   =====================================================
    Input handling  -
   =====================================================
   */

  // Set up the pending key state
    private void initInput() {
        pendingKeyActive = false;
        pendingKeyRepeat = false;
        pendingKeyValue = "";
        pendingKeyHeld = false;
    }

  // Delete the sprite of the pending key
  private void clearPendingKey() {
      if (pendingKeyName != null) {
          deleteSpriteByName(pendingKeyName);
      }
  }


  /*
   =====================================================
    Language helper routines  -
   =====================================================
   */
  // set up the engine languages
    
  private void initLanguage() {

        // See if can map to INI data for language support
        languageSection = getParameter("LANGUAGE_SPC");
        languageFile = getParameter("LANGUAGE_FSP");
        // Both parameters are needed, and the section name is wrapped in brackets to match INI
        // section headers. A failed load drops the reader, so localText returns the defaults.
        if (languageFile != null && languageSection != null) {
            languageSection = "[" + languageSection + "]";
            languageReader = new ConfigLoader(this);
            if (!languageReader.load(codeBase(), languageFile)) freeLanguage();
        }
        loadStrings();
    }
  
  // Free Up Strings
  private void freeLanguage() {
    if (languageReader != null) {
        languageReader.clear();
        languageReader = null;
    }
  }

  // Load strings
  private void loadStrings() {
    helpText = getText(0);
    quitText = getText(1);
    soundOnText = getText(2);
    musicOnText = getText(3);
    onText = getText(4);
    offText = getText(5);
  }

  // Locate local string
  public String localText(int textId, String defaultString) {
    if (languageReader == null) return defaultString;
    String value = languageReader.getValue(languageSection, textId);
    if (value == null)  return defaultString;
    return value;
  }

  // public object to get string
  public String getText(int pos) {
    // Ids in range fall back to GameText.messages when no language entry exists; other ids give
    // UNKNOWN.
    if (RandomUtil.inRange(pos,0,25)) return localText(pos,GameText.messages[pos]);
    return "UNKNOWN";
  }

  // Set the cursor frame type (Crosshair, Hand, Default etc)
  public void setCursorType(int cursorType) {
    // The cached cursorType skips repeat calls for the same cursor, and it only changes when a
    // frame exists.
    if ((this.cursorType != cursorType) && (this.frame != null)) {
        this.frame.setCursor(cursorType);
        this.cursorType = cursorType;
    }
  }

  //*****************************************************************************
  //**                     S  e  t  t  i  n  g  s                              **
  //*****************************************************************************

  // reset text default settings
  private void initDefaults() {
    placeholderText = "DUMMY";
    setTextMode(2);
    setColors(Color.black, Color.yellow, Color.black);
    setOffset(4,4);
    setIntervals(1000, 4000);
    setDefaultFont("Helvetica", Font.PLAIN, 12);
    resetFrameCounters();

  }


  // Free Fonts up from memory
  private void freeFont() {
    defaultFont = null;
  }

  // Reset state counters
  private void resetFrameCounters() {
    this.keyDownMs = this.keyRepeatMs = 0;
    // Sprites need redrawing if a sprite was active
    this.spritesDirty = spritesDirty || (activeSprite != -1);
    this.activeSprite = -1;
  }

  // public object sets the default font
  public void setDefaultFont(String fontName, int fontStyle, int fontSize) {
    defaultFont = null;
    defaultFont = new Font(fontName, fontStyle, fontSize);
  }

  // public object determines default mode
  public void setTextMode(int textMode) {
    this.textMode = textMode;
  }

  // Public object determines default colours
  public void setColors(Color textColor, Color borderColor, Color defaultColor) {
    this.colorPrimary = textColor;
    this.colorSecondary = borderColor;
    this.colorTertiary = defaultColor;
  }

  // Public object used to determine text offset
  public void setOffset(int offX, int offY) {
    this.offsetX = offX;
    this.offsetY = offY;
  }

  // Public object sets the delay and repeat intervals
  public void setIntervals(long delayMs, long repeatMs) {
    this.delayMs = delayMs;
    this.repeatMs = repeatMs;
  }


} // End of Engine
