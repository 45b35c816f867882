import javax.microedition.lcdui.Graphics;

/**
 * The box of the menus and the pause: a title over rows (menu items, a table, text or the options
 * panel) or a name entry, drawn over the screen behind it, with up to three buttons on the left
 * soft key, fire and the right soft key. The box's left edge is at x and its bottom at y, and it
 * is w wide and h high inside its border; a w of 0 or less fits the title and centres the box on
 * x, an h of 0 or less fits the rows.
 */
public final class Dialog extends Screen {
  /**
   * The mode decides how update reads the keys and what paint draws below the title.
   */
  static final int MENU = 0, TEXT = 1, TABLE = 2, PANEL = 3, NAME = 4;
  // Key masks and label anchors of the button slots.
  private static final int[] BUTTON_KEYS = { 0x200, 0x100, 0x400 };
  /**
   * Slot i's label is drawn at canvas.width * i / 2 on the bottom edge, so these anchors keep the
   * three labels inside the screen.
   */
  private static final int[] BUTTON_ANCHORS = {
    Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.RIGHT
  };
  /**
   * The letters a name cycles through; the final space lets a letter be blanked, and
   * getEnteredName trims blanks from the ends.
   */
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
  /**
   * The cursor stops at index 7, so right arrow never grows the name past eight letters.
   */
  private static final int NAME_LENGTH = 8;
  
  public int lineHeight = 10;
  public int border = 3;
  public Sprite logo = null;
  public Sprite arrow = null;
  // The screen painted behind the box.
  public Screen owner = null;
  
  int mode = MENU;
  private String title = null;
  String[] rows = null;
  String[] values = null;
  private String[] buttons = null;
  private int x, y, w, h;
  private int selected = 0;
  int scroll = 0;
  private String choice = null;
  private StringBuffer name = null;
  private int cursor = 0;
  
  public final void showMenu(String title, String[] items, String[] buttons, int x, int y, int w, int h) {
    setup(MENU, title, items, null, buttons, x, y, w, h);
  }
  
  // Names on the left and values on the right, scrolled with up and down.
  public final void showTable(String title, String[] names, String[] values, String[] buttons, int x, int y, int w, int h) {
    setup(TABLE, title, names, values, buttons, x, y, w, h);
  }
  
  // Lines of text, scrolled with up and down.
  public final void show(String title, String[] lines, String[] buttons, int x, int y, int w, int h) {
    setup(TEXT, title, lines, null, buttons, x, y, w, h);
  }
  
  // The sound option, changed with fire, left or right.
  public final void showPanel(String title, String[] buttons, int x, int y, int w, int h) {
    setup(PANEL, title, new String[] { ResourceManager.getInstance().getText("Enable Sounds") }, new String[1], buttons, x, y, w, h);
    showSoundSetting();
  }
  
  /**
   * Lets the player edit the name letter by letter: up and down change the letter, left and right
   * move along it. The buttons of the box shown before stay.
   */
  public final void showNameEntry(String title, String[] lines, String name, int x, int y, int w, int h) {
    setup(NAME, title, lines, null, this.buttons, x, y, w, h);
    // A null name starts as the single letter "A".
    this.name = new StringBuffer(name != null ? name : LETTERS.substring(0, 1));
    this.cursor = 0;
  }
  
  private void setup(int mode, String title, String[] rows, String[] values, String[] buttons, int x, int y, int w, int h) {
    this.mode = mode;
    this.title = title;
    // Null rows become an empty array so the height, the scroll limit and the painting can all
    // read rows.length.
    this.rows = rows != null ? rows : new String[0];
    this.values = values;
    this.buttons = buttons;
    if (w <= 0) {
      // The title is measured in font 3 with a border on each side, and the box is shifted left by
      // half its width so that x ends up at its centre. For example, a 60-pixel title with a
      // border of 3 gives w = 66 and moves x left by 33.
      w = GameCanvas.getInstance().stringWidth(title, 3) + this.border * 2;
      x -= w / 2;
    }
    // For example, 5 rows of 10 pixels give h = 50.
    if (h <= 0) h = this.rows.length * this.lineHeight;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    // Every box opens on its first row at the top, with no choice made yet.
    this.selected = this.scroll = 0;
    this.choice = null;
  }
  
  private void showSoundSetting() {
    ResourceManager resources = ResourceManager.getInstance();
    // PANEL boxes always have a one-element values array; this fills it with the current sound
    // setting.
    this.values[0] = resources.getText(resources.getFlag(1) ? "Yes" : "No");
  }
  
  public final void setSelected(int selected) {
    this.selected = selected;
  }
  
  public final int getSelected() {
    return this.selected;
  }
  
  public final String getChoice() {
    return this.choice;
  }
  
  public final String getEnteredName() {
    return this.name.toString().trim();
  }
  
  // Runs the box until a button is chosen and returns that button's string.
  public final String waitForChoice() {
    // choice is cleared by setup and set only by a button, so this returns null when the box is
    // stopped without one.
    GameCanvas.getInstance().showScreen(this);
    return this.choice;
  }
  
  public final void update() {
    GameCanvas canvas = GameCanvas.getInstance();
    // Buttons and steps act on key release, so a held key acts once.
    int keys = canvas.keysReleased;
    for (int i = 0; i < BUTTON_KEYS.length; ++i) {
      // buttons must hold three slots; a null slot has no button. Fire is also the middle slot's
      // key, so it chooses that button before any mode sees it.
      if ((keys & BUTTON_KEYS[i]) != 0 && this.buttons[i] != null) {
        this.choice = this.buttons[i];
        this.running = false;
        return;
      }
    }
    
    // Down (also 8) steps forward, up (also 2) back.
    int step = (keys & 0x40) != 0 ? 1 : (keys & 0x2) != 0 ? -1 : 0;
    switch (this.mode) {
      case MENU:
        // Adding the length keeps the sum non-negative before the modulo, so the selection wraps
        // around: with 6 items, up from 0 gives (0 - 1 + 6) % 6 = 5.
        this.selected = (this.selected + step + this.rows.length) % this.rows.length;
        break;
      case TEXT:
      case TABLE:
        // Held keys scroll two pixels a tick, within the rows.
        int held = canvas.keysDown;
        this.scroll += (held & 0x40) != 0 ? 2 : (held & 0x2) != 0 ? -2 : 0;
        // The limit is the rows' height less the box's height; for example, 9 rows of 10 in a
        // 50-high box scroll from 0 to 40. When the rows fit, the limit is negative and the outer
        // max holds the scroll at 0.
        this.scroll = Math.max(0, Math.min(this.scroll, this.rows.length * this.lineHeight - this.h));
        break;
      case PANEL:
        // Fire, left or right toggle the option. Fire reaches this only when the middle button
        // slot is empty.
        if ((keys & (0x100 | 0x4 | 0x20)) != 0) {
          ResourceManager resources = ResourceManager.getInstance();
          resources.setFlag(1, !resources.getFlag(1));
          // The music is switched together with the flag so the two stay in step.
          JungleFlight.instance.toggleMusic();
          showSoundSetting();
        }
        break;
      case NAME:
        if (step != 0) {
          // The step is subtracted, so up moves forward through the letters (A to B) and down
          // moves back, wrapping from A to the space. Adding the length keeps the index
          // non-negative.
          int letter = LETTERS.indexOf(this.name.charAt(this.cursor)) - step + LETTERS.length();
          this.name.setCharAt(this.cursor, LETTERS.charAt(letter % LETTERS.length()));
        }
        if ((keys & 0x4) != 0 && this.cursor > 0) --this.cursor;
        // Stepping right onto the end of the name appends an "A", so the name grows one letter at
        // a time; for example, "B" becomes "BA".
        if ((keys & 0x20) != 0 && this.cursor < NAME_LENGTH - 1 && ++this.cursor == this.name.length()) this.name.append(LETTERS.charAt(0));
        break;
    }
  }
  
  public final void paint(Graphics g) {
    // The owner is painted first so the box lies over it.
    if (this.owner != null) this.owner.paint(g);
    
    GameCanvas canvas = GameCanvas.getInstance();
    // For example, y = 150, h = 50, border 3 and lineHeight 10 with a title give top = 84 and
    // contentTop = 97.
    int top = this.y - this.h - this.border * 2 - (this.title != null ? this.lineHeight : 0);
    int contentTop = this.y - this.border - this.h;
    g.setColor(0xFFFFFF);
    g.fillRect(this.x, top, this.w, this.y - top);
    g.setColor(0);
    g.drawRect(this.x, top, this.w, this.y - top);
    
    if (this.logo != null) this.logo.drawAt(g, this.x + (this.w - this.logo.getWidth()) / 2, top - this.logo.getHeight() - 2);
    if (this.title != null) canvas.drawShadowText(g, 3, this.title, this.x + this.w / 2, top + this.border, Graphics.HCENTER | Graphics.TOP);
    
    // The menu keeps the selected item in the middle of the box.
    int rowsTop = contentTop - (this.mode == MENU ? this.selected * this.lineHeight - (this.h - this.lineHeight) / 2 : this.scroll);
    int left = this.x + this.border;
    // The clip confines the rows to the content area; it is reset to the canvas bounds below so
    // the button labels can still be drawn.
    g.clipRect(this.x, contentTop, this.w, this.h);
    if (this.mode == MENU && this.arrow != null) {
      this.arrow.drawAt(g, left, rowsTop + this.selected * this.lineHeight + (this.lineHeight - this.arrow.getHeight()) / 2);
      left += this.arrow.getWidth() + 2;
    }
    // Rows that overflow the box fade out towards its edges.
    int fade = this.rows.length * this.lineHeight > this.h ? 0 : 15;
    // For a menu with item 3 selected in a 50-high box of 10-pixel lines, rowsTop is 10 above
    // contentTop, so row 3 starts 20 below it, in the middle of the box.
    canvas.drawTextLinesColored(g, 3, this.rows, left, rowsTop, Graphics.TOP | Graphics.LEFT, this.lineHeight, contentTop - fade, contentTop + this.h + fade, 0, 0xFFFFFF);
    if (this.values != null) canvas.drawTextLinesColored(g, 3, this.values, this.x + this.w - this.border, rowsTop, Graphics.TOP | Graphics.RIGHT, this.lineHeight, contentTop - fade, contentTop + this.h + fade, 0, 0xFFFFFF);
    
    if (this.mode == NAME) {
      // The letter at the cursor is framed.
      int nameTop = contentTop + (this.h + (this.rows.length - 1) * this.lineHeight) / 2;
      // Letters are 10 pixels apart and centred on the box: with two letters they sit at 5 pixels
      // left and 5 pixels right of the middle.
      for (int i = 0; i < this.name.length(); ++i) {
        canvas.drawCharShadow(g, i == this.cursor ? 1 : 3, this.name.charAt(i), this.x + this.w / 2 + (i * 2 + 1 - this.name.length()) * 5, nameTop, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // The clip is restored to the canvas bounds so the button labels can be drawn at the screen's
    // edges.
    g.setClip(canvas.clipBounds[0], canvas.clipBounds[1], canvas.clipBounds[2], canvas.clipBounds[3]);
    
    for (int i = 0; i < BUTTON_KEYS.length; ++i) {
      if (this.buttons[i] != null) canvas.drawShadowText(g, 3, this.buttons[i], canvas.width * i / 2, canvas.height, BUTTON_ANCHORS[i]);
    }
  }
}
