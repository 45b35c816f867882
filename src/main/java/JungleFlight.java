/*
 * Runs the game as a MIDlet: startApp starts one game thread, and run loads resources, builds a
 * menu scene with a background and tile grid, then loops showing the main menu and dispatching
 * each choice to a game, highscores, text pages, options or exit. Highscores live in two parallel
 * nine-entry arrays sorted descending, loaded from and saved to the resource manager's settings.
 * destroyApp releases canvas, level, sound and resources, then waits for the game thread to set
 * finished before notifying the platform. Pause and resume callbacks ask a running level to pause
 * unless its pause menu is open.
 */
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class JungleFlight extends MIDlet implements Runnable {
  /**
   * Parallel to highscoreValues: the same index is one entry, with values kept descending; stored
   * entries replace these defaults in loadHighscores.
   */
  private String[] highscoreNames = {
    "ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO", "FOXTROT", "GOLF", "HOTEL", "INDIA"
  };
  
  private int[] highscoreValues = {
    900, 800, 700, 600, 500, 400, 300, 200, 100
  };
  
  private String[] menuItems = null;
  /**
   * Button labels reused by every dialog; runMenu compares the returned choice by reference with
   * slot 2.
   */
  private String[] menuButtons = new String[3];
  
  private Dialog menu = null;
  
  private Thread gameThread;
  
  private boolean quitRequested = false;
  /**
   * finished is set by the game thread on every way out of run; destroyApp spins on it. destroyed
   * is set once by destroyApp and checked by run after blocking calls.
   */
  private volatile boolean finished = false;
  private volatile boolean destroyed = false;
  private int selectedItem = 0;
  /**
   * Row of the most recently inserted score, or -1; it prefills the name entry.
   */
  private int lastHighscoreIndex = -1;
  private Scene scene = null;
  
  private SoundPlayer music = null;
  
  public Object[] backgroundFrames = null;
  public Object[] tileFrames = null;
  
  public Object[] arrowFrames = null;
  public Object[] logoFrames  = null;
  
  /**
   * Set on the first startApp; GameCanvas uses it to reach the Display.
   */
  public static JungleFlight instance = null;
  
  public final void destroyApp(boolean unconditional) {
    // The guard makes repeated calls do nothing. run sets finished before calling this itself, so
    // the spin below ends on that thread too.
    if (!destroyed) {
      destroyed = true;
      GameCanvas.release();
      GameLevel.releaseInstance();
      SoundPlayer.stop();
      ResourceManager.release();
      
      while (!finished) Thread.yield();
      instance = null;
      notifyDestroyed();
    }
  }
  
  public final void pauseApp() {
    GameLevel levelInstance = GameLevel.getInstance();
    if (levelInstance != null && !levelInstance.pauseMenuOpen) levelInstance.pauseRequested = true;
    notifyPaused();
  }
  
  public final void startApp() {
    if (instance == null) {
      instance   = this;
      // Later startApp calls mean a resume, so they only ask the level to pause instead of
      // starting a second thread.
      gameThread = new Thread(this);
      gameThread.start();
    } else {
      GameLevel levelInstance = GameLevel.getInstance();
      if (levelInstance != null && !levelInstance.pauseMenuOpen) levelInstance.pauseRequested = true; 
    }
  }
  
  public final void run() {
    // Leaving the menu loop through "Exit" falls through to shutting the app down.
    menuLoop:
    try {
      ResourceManager resources = ResourceManager.getInstance();
      GameCanvas canvas = GameCanvas.getInstance();
      canvas.initViewport();
      
      // Progress -1 keeps the bar hidden while the text is stored.
      canvas.setLoadingText(-1, resources.getText("Please Wait..."), false);
      SoundPlayer.releaseCurrent();
      
      menuItems = new String[] { 
          resources.getText("Start"),
          resources.getText("Highscores"),
          resources.getText("Instructions"),
          resources.getText("About"),
          resources.getText("Options"),
          resources.getText("Exit")
      };
      
      (new SplashScreen()).reset();
      // The app may be destroyed during a blocking step; setting finished lets destroyApp's wait
      // end.
      if (destroyed) {
        finished = true;
        return;
      }
      
      System.gc();
      
      // The second argument to openPack is passed as true for every pack loaded here.
      resources.openPack("/res/jungle.pak", true);
      this.backgroundFrames = resources.loadSpriteData("background.s");
      this.tileFrames = resources.loadSpriteData("tiles.s");
      
      resources.openPack("/res/menu.pak", true);
      
      this.arrowFrames = resources.loadSpriteData("arrow.s");
      this.logoFrames  = resources.loadSpriteData("logo.s");
          
      // Flag 1 is the music setting, the same one toggleMusic reads.
      if (resources.getFlag(1)) {
        this.music = new SoundPlayer();
        startMusic();
      }
      
      this.scene = new Scene();
      scene.backgroundColor = 0xE5EA9B;
      
      Sprite background = new Sprite(this.backgroundFrames);
      // Negative depths keep the background and the tile grid behind other sprites, with the
      // background at -256 below the tile grid at -128.
      background.depth  = -256;
      background.visible = true;
      background.active  = true;
      
      scene.sprites.addElement(background);
      
      resources.openPack("/res/level1.pak", true);
      byte[] levelData = resources.loadBytes("level");
      
      Sprite tileGrid = new TileGrid(this.tileFrames, levelData); 
      tileGrid.depth  = -128;
      tileGrid.visible = true;
      tileGrid.active  = true;
      
      scene.sprites.addElement(tileGrid);
      
      // Assigned directly, so paint draws this scene behind dialogs without starting a frame loop
      // here.
      canvas.screen = scene;
      resources.setLoading(false);
          
      loadHighscores();
      do {
        if (quitRequested) break menuLoop;

        System.gc();
        // Returns the chosen item index, or 5 when the Exit button was pressed.
        selectedItem = runMenu();
        if (destroyed) {
          finished = true;
          return;
        }
        
        System.gc();
        switch (selectedItem) {
          case 0:
            // The viewport is reset and title music stopped before the level; enterGame returns
            // when the game ends.
            GameCanvas.getInstance().initViewport();
            SoundPlayer.stop();
            
            GameLevel levelInstance = GameLevel.createInstance(this.backgroundFrames, this.tileFrames);
            levelInstance.enterGame();
            
            if (destroyed) {
              finished = true;
              return;
            }
            
            System.gc();
            // Title music resumes after a game, then the final score is checked.
            startMusic();
            
            checkHighscore(levelInstance.score);
            break;
          case 1:
            showHighscores();
            break;
          case 2:
            showInstructions();
            break;
          case 3:
            showAbout();
            break;
          case 4:
            showOptions();
            break;
          case 5:
            quitRequested = true;
            break;
        }
      } while (!destroyed);
      
      finished = true;
      return;
    } catch (Exception error) {
      error.printStackTrace();
      GameCanvas.showError(error.toString());
    }
    finished = true;
    destroyApp(true);
  }
  
  /**
   * Loads the title track only once; if loading fails the player is dropped, so later calls do
   * nothing until toggleMusic creates a new one.
   */
  private void startMusic() {
    if (this.music != null) {
      if (!this.music.isLoaded()) {
        try {
          this.music.load("title");
        } catch (IOException e) {
          this.music = null;
          return;
        }
      }
      
      if (!this.music.isPlaying()) this.music.play(-1);
    }
  }
  
  /**
   * Built on first use and reused for every dialog after that, with logo and arrow sprites from
   * the menu frames.
   */
  private Dialog getMenu() throws IOException {
    if (this.menu == null) {
      GameCanvas canvas = GameCanvas.getInstance();
      canvas.setLoadingText(-1, ResourceManager.getInstance().getText("Please Wait..."), true);
      
      this.menu = new Dialog();
      this.menu.lineHeight = canvas.lineHeight(1);
      this.menu.owner = this.scene;
      this.menu.logo = new Sprite(this.logoFrames);
      this.menu.arrow = new Sprite(this.arrowFrames);
      
      canvas.setProgress(-1, true);
    }
    return this.menu;
  }
  
  private int runMenu() throws IOException {
    GameCanvas canvas = GameCanvas.getInstance();
    Dialog menu = getMenu();
    
    this.menuButtons[0] = ResourceManager.getInstance().getText("Select");
    this.menuButtons[1] = "";
    this.menuButtons[2] =ResourceManager.getInstance().getText("Exit");
    
    // x = centerX - 45 with width 90 centres the box: a 128-pixel screen gives x 19.
    menu.showMenu(null, this.menuItems, this.menuButtons, canvas.centerX - 45, canvas.height - 13, 90, 22);
    // Reselects the item chosen last time, so returning to the menu keeps the cursor in place.
    menu.setSelected(this.selectedItem);
    
    // Exit button and Exit item both yield 5, so either quits.
    return menu.waitForChoice() != this.menuButtons[2] ? menu.getSelected() : 5; 
  }
  
  private void showHighscores() throws IOException {
    GameCanvas canvas = GameCanvas.getInstance();
    Dialog menu = getMenu();
    
    this.menuButtons[0] = null;
    this.menuButtons[1] = null;
    this.menuButtons[2] = ResourceManager.getInstance().getText("Back");
    
    String[] highscoreValues = new String[this.highscoreValues.length];
    for (int i = 0; i < highscoreValues.length; ++i) highscoreValues[i] = String.valueOf(this.highscoreValues[i]);
    
    String[] highscoreItems = new String[this.highscoreNames.length];
    // Rows read like "1.ALPHA", ranked by array position.
    for (int i = 0; i < highscoreItems.length; ++i) highscoreItems[i] = (i + 1) + "." + this.highscoreNames[i];
    
    menu.showTable(ResourceManager.getInstance().getText("Highscores"), highscoreItems, highscoreValues, this.menuButtons, canvas.centerX - 45, canvas.height - 13, 90, 50);
    menu.waitForChoice();
  }
  
  private void showInstructions() throws IOException {
    showText(ResourceManager.getInstance().getText("Instructions"), ResourceManager.getInstance().getText("InstructionsText"));
  }
  
  private void showAbout() throws IOException {
    showText(ResourceManager.getInstance().getText("About"), ResourceManager.getInstance().getText("AboutText") + getAppProperty("MIDlet-Version"));
  }
  
  private void showText(String title, String text) throws IOException {
    GameCanvas canvas = GameCanvas.getInstance();
    Dialog menu = getMenu();
    
    this.menuButtons[0] = null;
    this.menuButtons[1] = null;
    this.menuButtons[2] = ResourceManager.getInstance().getText("Back");
    
    // Wrap width is the dialog width minus the border on both sides.
    menu.show(title, canvas.wrapText(text, 0, 90 - menu.border * 2), this.menuButtons, canvas.centerX - 45, canvas.height - 13, 90, 50);
    menu.waitForChoice();
  }
  
  private void showOptions() throws IOException {
    GameCanvas canvas  = GameCanvas.getInstance();
    Dialog menu = getMenu();
    ResourceManager resources = ResourceManager.getInstance();
    
    this.menuButtons[0] = null;
    this.menuButtons[1] = null;
    this.menuButtons[2] = resources.getText("Back");
    
    menu.showPanel(resources.getText("Options"), this.menuButtons, canvas.centerX - 45, canvas.height - 13, 90, -1);
    menu.waitForChoice();
  }
  
  /**
   * Reads the current flag 1: enabled with no player creates one and starts music; disabled stops
   * sound and drops the player.
   */
  public final void toggleMusic() {
    ResourceManager resources = ResourceManager.getInstance();
    
    boolean musicEnabled = resources.getFlag(1);
    if (musicEnabled) {
      if (this.music == null) {
        this.music = new SoundPlayer();
        startMusic();
      }
    } else {
      SoundPlayer.stop();
      this.music = null;
    }
  }
  
  private void checkHighscore(int score) throws IOException {
    // Only a score above the lowest entry qualifies, as insertHighscore only places scores strictly
    // above an entry.
    if (score > this.highscoreValues[this.highscoreValues.length - 1]) {
      // The logo is hidden during the text and name entry and put back afterwards.
      GameCanvas canvas = GameCanvas.getInstance();
      Dialog dialog = getMenu();
      
      Sprite logo = dialog.logo;
      dialog.logo = null;
      
      String[] body = canvas.wrapText(ResourceManager.getInstance().getText("HighscoresText"), 0, 90 - dialog.border * 2);
      this.menuButtons[0] = ResourceManager.getInstance().getText("Continue");
      this.menuButtons[1] = null;
      this.menuButtons[2] = null;
      dialog.show(null, body, this.menuButtons, canvas.centerX - 45, canvas.height - 13, 90, 50);
      dialog.waitForChoice();
      
      // When the last insert placed a row, that name prefills the entry; -1 gives no prefill.
      dialog.showNameEntry(null, null, this.lastHighscoreIndex >= 0 ? this.highscoreNames[this.lastHighscoreIndex] : null, canvas.centerX - 45, canvas.height - 2, 90, 0x3D);
      dialog.waitForChoice();
      
      dialog.logo = logo;
      // The new row index is kept for the next prefill and saved with the table.
      this.lastHighscoreIndex = insertHighscore(dialog.getEnteredName(), score);
      saveHighscores();
    }
  }
  
  private void loadHighscores() {
    ResourceManager resources = ResourceManager.getInstance();
    // Reads ScoreName1 to ScoreName9 in order and stops at the first missing one, so the remaining
    // rows keep their defaults; a missing value reads as 0.
    for (int i = 0; i < this.highscoreNames.length; ++i) {
      String highscoreName = resources.findString(new StringBuffer("ScoreName").append((i + 1)).toString());
      if (highscoreName != null) { 
        this.highscoreNames[i] = highscoreName; 
        this.highscoreValues[i] = resources.getInt(new StringBuffer("ScoreValue").append((i + 1)).toString(), 0);
      } else break;
    }
    
    String lastHighscore = resources.findString("LastHighscore");
    // A stored value that is not a number makes parseInt throw, which run's handler catches.
    if (lastHighscore != null) this.lastHighscoreIndex = Integer.parseInt(lastHighscore);
  }

  /**
   * Writes all nine rows and the last index; a failed save is only printed and the scores stay in
   * memory.
   */
  private void saveHighscores() {
    ResourceManager resources = ResourceManager.getInstance();
    for (int i = 0; i < this.highscoreNames.length; ++i) {
      resources.setString(new StringBuffer("ScoreName").append((i + 1)).toString(), this.highscoreNames[i]);
      resources.setInt(new StringBuffer("ScoreValue").append((i + 1)).toString(), this.highscoreValues[i]);
    }
    resources.setInt("LastHighscore", this.lastHighscoreIndex);
    
    try {
      resources.save(false);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  private int insertHighscore(String name, int score) {
    // Scans upward while the entry above is lower, so equal scores stay above the new one.
    // Example: values 900 to 100 and score 650 stop at index 3, rows 3 to 7 move to 4 to 8,
    // dropping 100.
    int index = this.highscoreValues.length;
    for (; index > 0 && this.highscoreValues[index - 1] < score; --index);

    if (index < this.highscoreValues.length) {
      for (int i = this.highscoreValues.length - 1; i > index; --i) {
        this.highscoreValues[i] = this.highscoreValues[i - 1];
        this.highscoreNames[i]  = this.highscoreNames[i - 1];
      }
      this.highscoreValues[index] = score;
      this.highscoreNames[index]  = name;
      
      return index; 
    }
    // -1 means the score did not beat the lowest entry.
    return -1;
  }
}
