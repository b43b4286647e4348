package io.github.lorlero.gta2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * The first-run setup screen in a Vista-style look: the player picks the
 * GTA 2 installer or an installed GTA 2 folder, optionally a translations
 * pack and a graphics driver; Install builds the game, Play then starts it.
 */
final class VistaSetupView extends View {

    // Callbacks to the hosting activity.
    interface Host {
        void pickFile(int row);
        void pickFolder(int row);
        void install();
        void play();
        void quit();
    }

    // Screen states.
    private static final int FORM = 0, INSTALLING = 1, DONE = 2;

    static final int ROW_INSTALLER = 0, ROW_TRANS = 1;
    static final int ROWS = 2;
    /**
     * It is kept outside 0..ROWS-1 so setRow can tell a driver pick from a row pick, and it must
     * never collide with a row index.
     */
    static final int PICK_DRIVER = 2;   // file-picker row meaning "Turnip driver from file"

    private static final String TITLE_FULL = "Grand Theft Auto 2 Recompiled",
            GAME = "Grand Theft Auto 2",
            GAME_FILES = "Game files: already installed";
    // Labels of the two file rows.
    private static final String[] ROW_LABEL = {
        "GTA 2 installer or folder:",
        "Translations (optional):"
    };

    // Design units - multiplied by the fit scale on screen.
    private static final float DW = 660, TITLE = 26, HEADER = 58, PAD = 22, ROW = 33, FOOTER = 48, FRAME = 7;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL),
            bold = Typeface.create("sans-serif", Typeface.BOLD);

    private final Host host;
    private final boolean adreno;   // Snapdragon/Adreno device: Turnip drivers offered
    // Shown driver name: "system driver" or the picked Turnip file's name.
    private String driver;

    private int state = FORM;
    // Modal overlays: QUIT = the "quit anyway?" question, MESSAGE = an info box,
    // DRIVER = the driver list.
    private static final int M_NONE = 0, M_QUIT = 1, M_MESSAGE = 2, M_DRIVER = 3;
    private int modal = M_NONE;
    private String modalText = "";
    // Control ids: main window 0..9, dialog buttons 10..13, driver list items from 100.
    private static final int C_BROWSE0 = 0, C_BROWSE1 = 1, C_FOLDER0 = 2,
            C_DRIVER = 3, C_GO = 4, C_QUIT = 5, C_CLOSE = 6;
    private static final int C_YES = 10, C_NO = 11, C_OK = 12, C_CANCEL = 13, C_ITEM = 100;
    /**
     * OK or Back restores focus to this control, which was set by whoever opened the message.
     */
    private int msgBack = C_GO;          // focus restored when the message box closes
    private final String[] rowName = {"", ""};
    private boolean gameFiles;      // the device already holds the game files: repair/reinstall instead of first install
    private final List<String> driverChoices = new ArrayList<>();
    private boolean driverByPlayer;             // the shown choice is a Turnip driver the player picked
    /**
     * This is the install progress from 0 to 1; it never decreases during an install.
     */
    private float fraction;
    private String stepText = "";
    private String stepName = "";    // current install step - the clock restarts when it changes
    private long stepStart;          // uptime of the current step's start
    private String note = "";       // extra sentence shown before the intro text
    /**
     * This is the common start time for the header and progress bar animations, reset when an
     * install starts.
     */
    private long animStart = SystemClock.uptimeMillis();
    private Bitmap backdrop;        // aurora background: gradient + blur curves, built once per size

    // Focusable controls in tab order: [id, rect]. Rebuilt on every draw by the
    // layout code, so hit targets and drawn controls can never disagree.
    private final List<Ctl> ctls = new ArrayList<>();
    private static final class Ctl {
        /**
         * r is the on-screen rectangle from the last draw, in view pixels.
         */
        final int id; final RectF r; final boolean enabled;
        Ctl(int id, RectF r, boolean enabled) { this.id = id; this.r = r; this.enabled = enabled; }
    }

    private int focus = C_GO;
    /**
     * This is cleared on any touch down and set by the first navigation or confirm key.
     */
    private boolean keyNav;     // focus ring only after the first arrow key - touches stay clean
    private float s;
    /**
     * This is the id of the control under a finger that is still down, or -1 when there is none.
     */
    private int pressed = -1;
    VistaSetupView(Context ctx, Host host, boolean adreno) {
        super(ctx);
        this.host = host;
        this.adreno = adreno;
        driver = "system driver";
        driverChoices.add("System driver");
        driverChoices.add("Turnip driver from a file (.adpkg.zip)...");
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // Shows a picked file name in a row; PICK_DRIVER sets the driver name
    // without its .adpkg.zip/.zip ending.
    void setRow(int row, String label) {
        if (row == PICK_DRIVER) {
            // The .adpkg.zip alternative is tried first at each position, so "turnip-24.ADPKG.zip"
            // becomes "turnip-24" and not "turnip-24.ADPKG"; "x.zip" becomes "x". The (?i) applies
            // to both alternatives.
            driver = label.replaceAll("(?i)\\.adpkg\\.zip$|\\.zip$", "");
            driverByPlayer = true;
        } else {
            // Only ROW_INSTALLER and ROW_TRANS are valid here; any other row that is not
            // PICK_DRIVER is outside rowName.
            rowName[row] = label;
        }
        invalidate();
    }

    boolean driverFromFile() {
        return driverByPlayer;
    }

    void back() {
        // Back closes an open dialog; while installing it asks before quitting.
        if (modal == M_QUIT) { modal = M_NONE; focus = C_QUIT; }
        else if (modal != M_NONE) { focus = modal == M_MESSAGE ? msgBack : C_DRIVER; modal = M_NONE; }
        else if (state == INSTALLING) askQuit();
        else host.quit();
        invalidate();
    }

    boolean key(KeyEvent e) {
        int k = e.getKeyCode();
        boolean nav = k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                || k == KeyEvent.KEYCODE_TAB;
        boolean act = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                || k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_BUTTON_START
                || k == KeyEvent.KEYCODE_SPACE;
        boolean bk = k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_BUTTON_B
                || k == KeyEvent.KEYCODE_ESCAPE;
        if (!nav && !act && !bk) return false;
        // Key-up and other actions of the handled keys are still consumed, so they do not reach
        // anything else. Only unrelated keys return false.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        // Key repeats are swallowed, except for up and down.
        if (e.getRepeatCount() > 0 && k != KeyEvent.KEYCODE_DPAD_UP && k != KeyEvent.KEYCODE_DPAD_DOWN)
            return true;
        switch (k) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                back();
                break;
            case KeyEvent.KEYCODE_TAB:
                move(e.isShiftPressed() ? -1 : 1, false);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                move(k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1, true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                move(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, false);
                break;
            default:
                // The same applies to confirm keys: the first press shows where focus is, and only
                // a later press activates that control.
                if (!keyNav) {
                    keyNav = true;          // the first click reveals the focus, does not push
                    invalidate();
                } else {
                    activate(focus);
                }
                break;
        }
        return true;
    }

    // Asks before quitting an unfinished install.
    private void askQuit() {
        modal = M_QUIT;
        modalText = "The installation is not finished. Quit anyway?\n\nThe game is not installed until the setup has finished; the next start begins again.";
        focus = C_NO;
    }

    private void message(String text, int back) {
        modal = M_MESSAGE;
        modalText = text;
        focus = C_OK;
        msgBack = back;
    }

    private void activate(int id) {
        // Only controls registered by the last draw can be activated. An id that is not on screen,
        // or is disabled, does nothing, including driver items before the list has been drawn.
        Ctl c = find(id);
        if (c == null || !c.enabled) return;
        switch (id) {
            case C_BROWSE0: case C_BROWSE1:
                // C_BROWSE0 and C_BROWSE1 equal ROW_INSTALLER and ROW_TRANS (0 and 1), so the
                // control id is passed straight on as the row; renumbering either set breaks the
                // picker's row.
                host.pickFile(id);
                break;
            case C_FOLDER0:
                host.pickFolder(ROW_INSTALLER);
                break;
            case C_DRIVER:
                modal = M_DRIVER;
                focus = C_ITEM;
                break;
            case C_GO:
                if (state == DONE) host.play();
                else {
                    // The installer or folder is needed unless the game files are already on the device.
                    if (rowName[ROW_INSTALLER].isEmpty() && !gameFiles) {
                        // After OK, focus returns to Browse... so the player can pick the
                        // installer right away.
                        message("Please choose your Grand Theft Auto 2 installer (GTA2.exe, the 2004 Rockstar freeware release) with Browse..., or an installed GTA 2 folder with Folder...",
                                C_BROWSE0);
                        break;
                    }
                    startInstall();
                }
                break;
            case C_QUIT: case C_CLOSE:
                if (state == INSTALLING) askQuit();
                else host.quit();
                break;
            case C_YES:
                modal = M_NONE;
                state = FORM;
                // The state is reset to FORM before quitting, so the view no longer counts as
                // installing.
                host.quit();
                break;
            case C_NO:
                modal = M_NONE;
                focus = C_QUIT;
                break;
            case C_OK:
                modal = M_NONE;
                focus = msgBack;
                break;
            case C_CANCEL:
                modal = M_NONE;
                focus = C_DRIVER;
                break;
            default:
                if (id >= C_ITEM) {     // driver list item
                    // Items are numbered C_ITEM + index, so subtracting C_ITEM gives the index in
                    // driverChoices.
                    String label = driverChoices.get(id - C_ITEM);
                    modal = M_NONE;
                    focus = C_DRIVER;
                    // This matches the second entry added in the constructor; changing that label
                    // changes which branch runs.
                    if (label.startsWith("Turnip driver")) {
                        if (!adreno)
                            message("Turnip drivers work only on Adreno GPUs (Snapdragon). This device needs the system driver.", C_DRIVER);
                        else
                            host.pickFile(PICK_DRIVER);
                    } else {
                        driver = "system driver";
                        driverByPlayer = false;
                    }
                }
                break;
        }
        invalidate();
    }

    private void startInstall() {
        animStart = SystemClock.uptimeMillis();
        state = INSTALLING;
        fraction = 0f;
        stepName = "";
        stepText = "";
        // Install is disabled during installing, so focus on it would point at a dead control.
        focus = C_QUIT;        // Quit is the only live button while installing
        host.install();
    }

    void progress(String step, float frac) {
        // Reports that arrive after finished(), failed() or a quit are dropped, so they cannot
        // overwrite the final state.
        if (state != INSTALLING) return;    // ignored unless installing
        // The clock restarts only when the step name changes. Repeated reports for the same step
        // keep counting from its first report.
        if (!step.equals(stepName)) {       // a new step: the clock starts over
            stepName = step;
            stepStart = SystemClock.uptimeMillis();
        }
        // Progress never moves backwards and is capped at 1. For example, 0.4 followed by 0.3
        // stays 0.4, and a report of 1.2 shows 1.
        fraction = Math.max(fraction, Math.min(1f, frac));
        invalidate();
    }

    void finished() {
        state = DONE;
        fraction = 1f;
        stepName = "Done";
        stepText = "Done";
        // Without this, a quit question left open at the end would hold focus and keep the Play
        // button out of reach.
        modal = M_NONE;         // an open quit dialog must not swallow the clicks
        focus = C_GO;           // the button is now "Play"
        invalidate();
    }

    void failed(String message, boolean retryable) {
        state = FORM;
        fraction = 0f;
        stepName = "";
        // A retryable failure puts focus back on Browse... to choose another installer; otherwise
        // focus goes to Install.
        message(message, retryable ? C_BROWSE0 : C_GO);
        invalidate();
    }

    void setNote(String note) {
        this.note = note == null ? "" : note;
        invalidate();
    }

    void setGameFiles(boolean present) {
        this.gameFiles = present;
        invalidate();
    }

    // Updates the status line with the current step and its elapsed M:SS.
    private void tick() {
        // Before the first progress report stepName is empty and stepText stays blank.
        if (state != INSTALLING || stepName.isEmpty()) return;
        // The time shown is whole seconds since the step began. For example, 125 s is shown as
        // "2:05".
        int sec = (int) ((SystemClock.uptimeMillis() - stepStart) / 1000);
        stepText = stepName + " - " + sec / 60 + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    private Ctl find(int id) {
        for (Ctl c : ctls) if (c.id == id) return c;
        return null;
    }

    private void move(int dir, boolean vertical) {
        // The first arrow or Tab press after touch input only reveals the ring on the current
        // focus; the second press moves it.
        if (!keyNav) {              // reveal only - moving focus is the next press's job
            keyNav = true;
            invalidate();
            return;
        }
        List<Ctl> live = new ArrayList<>();
        for (Ctl c : ctls)
            if (c.enabled && c.id != C_CLOSE) live.add(c);  // the title-bar close box is left out of key order
        if (live.isEmpty()) return;
        int i = 0, found = -1;
        for (int k = 0; k < live.size(); k++) if (live.get(k).id == focus) found = k;
        // The wrap is (found + dir + size) % size. With 5 live controls, going back from index 0
        // gives (0 - 1 + 5) % 5 = 4. If focus is not among the live controls, it lands on the
        // first one.
        if (found >= 0) i = (found + dir + live.size()) % live.size();
        focus = live.get(i).id;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch hides the focus ring until the next navigation key.
                keyNav = false;     // touch mode: no focus ring
                pressed = hit(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the pressed control cancels the press. Coming back onto it does not
                // restore the press, because pressed stays -1.
                if (pressed >= 0 && hit(x, y) != pressed) {  // drag off = cancel, as with a mouse
                    pressed = -1;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP: {
                int h = hit(x, y), was = pressed;
                pressed = -1;
                // A tap counts only if the finger goes up on the same enabled control it went down
                // on. Focus follows the tap, so a later key press continues from there.
                if (h >= 0 && h == was) {
                    focus = h;
                    activate(h);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                return true;
        }
        return false;
    }

    private int hit(float x, float y) {
        // The list is searched from the end, so a control registered later (drawn on top) wins
        // where rectangles overlap.
        for (int i = ctls.size() - 1; i >= 0; i--) {
            Ctl c = ctls.get(i);
            if (c.enabled && c.r.contains(x, y)) return c.id;
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        backdrop = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        tick();
        int w = getWidth(), h = getHeight();
        // The backdrop is rebuilt only when the size changes; onSizeChanged also clears it.
        if (backdrop == null || backdrop.getWidth() != w || backdrop.getHeight() != h)
            backdrop = aurora(w, h);
        canvas.drawBitmap(backdrop, 0, 0, null);

        ctls.clear();
        // The panel scales to fit the view - all coordinates below are design units * s.
        float body = bodyHeight();
        float dh = body + (TITLE + FRAME + HEADER) + FOOTER + FRAME;
        // The panel takes at most 94% of the width and 95% of the height. For a 1920x1080 view
        // with 3 intro lines, dh = 262 + 91 + 48 + 7 = 408, and s = min(1804.8 / 660, 1026 / 408)
        // = min(2.73, 2.51) = 2.51, so the height sets the scale.
        s = Math.min(w * 0.94f / DW, h * 0.95f / dh);
        float dx = (w - DW * s) / 2f, dy = (h - dh * s) / 2f;
        drawMain(canvas, dx, dy, dh);

        // The dialog is drawn last, so it lies over the main window and takes over the hit list.
        if (modal != M_NONE) drawModal(canvas, w, h);
        // Keep repainting while installing or while the quit question is open,
        // so the step clock and the animations run.
        if (state == INSTALLING || modal == M_QUIT) postInvalidateOnAnimation();
    }

    // Body height in design units; it grows with the wrapped intro text.
    private float bodyHeight() {
        // The body holds 16 units per intro line plus a fixed 214 for the padding, the two file
        // rows, the driver row, the hint line, the bar and the status line. drawMain's vertical
        // steps must fit inside this, or the footer overlaps them.
        return introLines() * 16 + 24 + 66 + 6 + 30 + 20 + 12 + 18 + 8 + 16 + 14;
    }

    // Most intro lines shown.
    private static final int MAX_INTRO = 6;

    private int introLines() {
        // Measured at design size (unscaled), so the count does not depend on the view size.
        Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(regular);
        measure.setTextSize(11.5f);
        // The text is measured at 11.5 on 602 units, which is DW 660 minus 2 * FRAME and 2 * PAD.
        // The line count is clamped to 3..6, so a short text still reserves 3 lines and a longer
        // one is cut after 6.
        return Math.max(3, Math.min(MAX_INTRO, wrap(measure, intro(), 602, MAX_INTRO).size()));
    }

    private String intro() {
        switch (state) {
            case INSTALLING:
                return "The game is being built - this happens only once. Please keep the app open; the device may get warm.";
            case DONE:
                return "Grand Theft Auto 2 is installed. Play starts the game - from now on the app starts it directly.";
        }
        String n = note.isEmpty() ? "" : note + " ";
        if (gameFiles)
            return n + "The game files are already installed on this device: Install builds the game again from them. To replace them, choose your Grand Theft Auto 2 installer (GTA2.exe) with Browse... or an installed GTA 2 folder with Folder... The translations pack (more languages) is optional.";
        return n + "Choose your Grand Theft Auto 2 installer (GTA2.exe, the 2004 Rockstar freeware release, ~360 MB) with Browse..., or a folder where GTA 2 is installed with Folder..., then Install. The game is built from it once, on this device (your files are only read). The translations pack (more languages) is optional.";
    }

    private void drawMain(Canvas canvas, float dx, float dy, float dh) {
        float dw = DW * s;
        frame(canvas, dx, dy, dw, dh * s, TITLE_FULL + " Setup", true);

        float x = dx + FRAME * s, y = dy + (TITLE + FRAME) * s;
        float hw = dw - FRAME * 2 * s, hh = HEADER * s;
        header(canvas, x, y, hw, hh, state == FORM ? "Install Grand Theft Auto 2"
                : state == INSTALLING ? "Building Grand Theft Auto 2" : "Grand Theft Auto 2 is ready",
                state == INSTALLING);
        y += hh;

        // Body: white working area, like the inside of a wizard page.
        float bh = bodyHeight() * s;
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        canvas.drawRect(x, y, x + hw, y + bh, p);

        float left = x + PAD * s, right = x + hw - PAD * s;
        float cy = y + 14 * s;
        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        p.setColor(0xFF1E395B);     // Vista task-text blue
        float lh = 16 * s;
        int introLines = introLines();
        int li = 0;
        // This wraps at the scaled width with the scaled font. The ratio is the same as in
        // introLines, so it yields the same line count that the layout reserved.
        for (String line : wrap(intro(), right - left, introLines))
            canvas.drawText(line, left, cy + 11 * s + li++ * lh, p);
        cy += introLines * lh + 10 * s;

        boolean formActive = state == FORM;
        float rowH = 24 * s, bw = 86 * s;
        // all input rows have a label plus a path box
        float labelW = 0;
        for (String label : ROW_LABEL) labelW = Math.max(labelW, p.measureText(label));
        float fieldGap = labelW + 10 * s;
        for (int i = 0; i < ROWS; i++, cy += ROW * s) {
            p.setTypeface(regular);
            p.setTextSize(11.5f * s);
            p.setColor(formActive ? Color.BLACK : 0xFF6D6D6D);
            canvas.drawText(ROW_LABEL[i], left, cy + rowH * 0.68f, p);

            float boxLeft = left + fieldGap;
            // The installer row reserves room at the right for the Folder button: 86 units plus an
            // 8-unit gap. Browse then sits left of that, and the path box ends another 94 units
            // before it.
            float boxRight = right - (i == ROW_INSTALLER ? bw + 8 * s : 0);
            RectF box = new RectF(boxLeft, cy, boxRight - bw - 8 * s, cy + rowH);
            // If no installer is chosen but game files are present, the row shows GAME_FILES
            // instead of the hint.
            field(canvas, box, i == ROW_INSTALLER && rowName[ROW_INSTALLER].isEmpty() && gameFiles
                            ? GAME_FILES : rowName[i],
                    i == ROW_INSTALLER ? "GTA2.exe or a GTA 2 folder" : "(none)", formActive);
            if (i == ROW_INSTALLER) {   // folder choice beside the installer
                RectF fb = new RectF(right - bw, cy, right, cy + rowH);
                button(canvas, fb, "Folder...", C_FOLDER0, formActive, false);
            }
            button(canvas, new RectF(boxRight - bw, cy, boxRight, cy + rowH),
                    "Browse...", C_BROWSE0 + i, formActive, false);
        }

        // Driver row: shows the current driver; pressing it opens the driver list.
        cy += 6 * s;
        RectF drvRow = new RectF(left, cy, right, cy + 30 * s);
        driverButton(canvas, drvRow, formActive);
        cy += 30 * s + 15 * s;

        {
            p.setShader(null);
            p.setTypeface(regular);
            p.setTextSize(10.5f * s);
            p.setColor(0xFF6D6D6D);
            canvas.drawText(driverByPlayer
                    ? "Turnip from your file - change it any time in the BACK menu."
                    : "No driver comes with the app. A Turnip driver (Snapdragon) can be chosen here or later in the BACK menu.", left, cy, p);
            cy += 17 * s;
        }

        // Progress bar with a status line (ellipsized) and the percentage underneath.
        progress(canvas, new RectF(left, cy, right, cy + 18 * s), state == FORM ? 0f : fraction);
        cy += 18 * s + 18 * s;
        p.setShader(null);
        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        p.setColor(Color.BLACK);
        canvas.drawText(ellipsize(state == FORM ? "Ready to install." : stepText, right - left - 60 * s),
                left, cy, p);
        if (state != FORM) {
            String pct = Math.round(fraction * 100) + "%";
            canvas.drawText(pct, right - p.measureText(pct), cy, p);
        }

        // OS-style command bar (wizard footer): flat, thin separator, no frame.
        p.setShader(null);
        p.setColor(0xFFF0F0F0);
        canvas.drawRect(x, y + bh, x + hw, y + bh + FOOTER * s, p);
        p.setColor(0xFFDFDFDF);
        canvas.drawRect(x, y + bh, x + hw, y + bh + Math.max(1, s), p);

        float bbw = 92 * s, bbh = 27 * s, by = y + bh + (FOOTER * s - bbh) / 2f;
        RectF quit = new RectF(right - bbw, by, right, by + bbh);
        RectF go = new RectF(right - 2 * bbw - 10 * s, by, right - bbw - 10 * s, by + bbh);
        // Install is disabled while installing and stands out as the default button at all other
        // times.
        button(canvas, go, state == DONE ? "Play" : "Install", C_GO, state != INSTALLING, state != INSTALLING);
        // Quit stays enabled throughout and stands out during installing, when it is the only live
        // button.
        button(canvas, quit, "Quit", C_QUIT, true, state == INSTALLING);

        p.setShader(null);
        p.setTypeface(regular);
        p.setTextSize(10f * s);
        p.setColor(0xFF8A8A8A);
    }

    // Aero Glass frame with the light-blue title bar: white glow, dark outline,
    // black title font. Both the main panel and the modal windows.
    private void frame(Canvas canvas, float dx, float dy, float dw, float dh, String title, boolean closable) {
        float rr = 7 * s;
        RectF dr = new RectF(dx, dy, dx + dw, dy + dh);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x55000000);
        // p is shared by every drawing helper. A mask filter, shader or style left set here would
        // carry over to the next draw, so each helper resets what it uses.
        p.setMaskFilter(new BlurMaskFilter(12 * s, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(new RectF(dx + 2 * s, dy + 6 * s, dx + dw + 2 * s, dy + dh + 8 * s), rr, rr, p);
        p.setMaskFilter(null);
        // Glass body: vertical blue gradient, then a diagonal light streak.
        p.setShader(new LinearGradient(0, dy, 0, dy + dh,
                new int[] { 0xFFD3E5F5, 0xFFB9D3EC, 0xFFAECBE8, 0xFFC4DCF1 },
                new float[] { 0f, 0.08f, 0.6f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(dr, rr, rr, p);
        p.setShader(new LinearGradient(dx, dy, dx + dw * 0.5f, dy + dh,
                new int[] { 0x00FFFFFF, 0x40FFFFFF, 0x00FFFFFF }, new float[] { 0.25f, 0.4f, 0.55f },
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(dr, rr, rr, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor(0xFF2B3F57);
        canvas.drawRoundRect(dr, rr, rr, p);
        p.setColor(0xB0FFFFFF);     // white glow under the outer line
        RectF inner = new RectF(dr);
        inner.inset(Math.max(1, s), Math.max(1, s));
        canvas.drawRoundRect(inner, rr - s, rr - s, p);
        p.setColor(0xFF7E9CBC);     // outline around the client area
        canvas.drawRect(dx + FRAME * s - s, dy + (TITLE + FRAME) * s - s,
                dx + dw - FRAME * s + s, dy + dh - FRAME * s + s, p);

        // Title bar: colored icon + black label.
        p.setStyle(Paint.Style.FILL);
        float cx = dx + 12 * s, cy = dy + 8 * s;
        icon(canvas, cx, cy, 16 * s);
        p.setTypeface(regular);
        p.setTextSize(12f * s);
        p.setColor(0xFFFFFFFF);     // white glow around the title
        p.setMaskFilter(new BlurMaskFilter(4 * s, BlurMaskFilter.Blur.NORMAL));
        canvas.drawText(title, cx + 22 * s, cy + 13 * s, p);
        p.setMaskFilter(null);
        p.setColor(Color.BLACK);
        canvas.drawText(title, cx + 22 * s, cy + 13 * s, p);

        // Dialog frames add no close box, so C_CLOSE is absent while a dialog is open.
        if (!closable) return;      // modal windows have no close button (the dialog answer is the exit)
        RectF cl = new RectF(dx + dw - 54 * s, dy + 1 * s, dx + dw - 10 * s, dy + 20 * s);
        closeButton(canvas, cl);
        ctls.add(new Ctl(C_CLOSE, cl, true));
    }

    // Title-bar icon: a shaded disc with a small green play triangle.
    private void icon(Canvas canvas, float x, float y, float size) {
        p.setShader(new RadialGradient(x + size * 0.4f, y + size * 0.35f, size * 0.7f,
                0xFFFFFFFF, 0xFF9DB7CF, Shader.TileMode.CLAMP));
        canvas.drawCircle(x + size / 2, y + size / 2, size / 2, p);
        p.setShader(null);
        p.setColor(0xFF5D7894);
        canvas.drawCircle(x + size / 2, y + size / 2, size * 0.12f, p);
        p.setColor(0xFF2EAF32);
        Path play = new Path();
        play.moveTo(x + size * 0.55f, y + size * 0.55f);
        play.lineTo(x + size * 1.05f, y + size * 0.78f);
        play.lineTo(x + size * 0.55f, y + size * 1.02f);
        play.close();
        canvas.drawPath(play, p);
    }

    // Title-bar close box: red button with a white X.
    private void closeButton(Canvas canvas, RectF r) {
        float rr = 3 * s;
        boolean press = pressed == C_CLOSE;
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                press ? new int[] { 0xFFC77866, 0xFFAD3A2A, 0xFF8E1F10, 0xFFB5442F }
                      : new int[] { 0xFFE9A99B, 0xFFD47462, 0xFFC0391F, 0xFFD8674E },
                new float[] { 0, 0.48f, 0.5f, 1 }, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, rr, rr, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor(0xFF5E1A10);
        canvas.drawRoundRect(r, rr, rr, p);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2.2f * s);
        p.setStrokeCap(Paint.Cap.ROUND);
        float cx = r.centerX(), cy = r.centerY(), k = 4.2f * s;
        canvas.drawLine(cx - k, cy - k * 0.8f, cx + k, cy + k * 0.8f, p);
        canvas.drawLine(cx - k, cy + k * 0.8f, cx + k, cy - k * 0.8f, p);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
    }

    private void header(Canvas canvas, float x, float y, float w, float h, String heading, boolean animate) {
        // Dark blue-to-teal header with a soft vertical sheen.
        p.setShader(new LinearGradient(x, 0, x + w, 0,
                new int[] { 0xFF0C3760, 0xFF114B6E, 0xFF1A6A79, 0xFF23807F },
                new float[] { 0, 0.45f, 0.8f, 1 }, Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + w, y + h, p);
        p.setShader(new LinearGradient(0, y, 0, y + h,
                new int[] { 0x22FFFFFF, 0x00FFFFFF, 0x18000000 }, new float[] { 0, 0.5f, 1 },
                Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + w, y + h, p);
        p.setShader(null);

        p.setTypeface(regular);
        p.setTextSize(19 * s);
        p.setColor(Color.WHITE);
        canvas.drawText(heading, x + 22 * s, y + h / 2 + 7 * s, p);

        // Glass panes at the right: a 2 s loop while animating, a still frame otherwise.
        float f = animate ? (SystemClock.uptimeMillis() - animStart) % 2000 / 2000f : 0.15f;
        float w0 = 30 * s, h0 = h - 16 * s, x0 = x + w - 82 * s, y0 = y + 8 * s;
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);    // panes and star stay inside
        float glow = animate ? 0.55f + 0.45f * (float) Math.sin(f * 2 * Math.PI) : 0.6f;
        p.setShader(new RadialGradient(x0 + w0 * 0.6f, y0 + h0 * 0.5f, 46 * s,
                new int[] { ((int) (glow * 110)) << 24 | 0x7FF6FF, 0x0040D0E0 }, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(x0 + w0 * 0.6f, y0 + h0 * 0.5f, 46 * s, p);  // soft bright spot behind the panes
        p.setShader(null);
        pane(canvas, x0 - 14 * s + 14 * s * f, y0 + h0 * 0.5f * (1 - (0.55f + 0.45f * f)), w0 * (0.55f + 0.45f * f),
                h0 * (0.55f + 0.45f * f), 0.15f + 0.45f * f, 0f);
        // The glint plays only while f goes from 0.3 to 0.65; outside that range star is 0 or 1
        // and nothing is drawn.
        float star = animate ? Math.max(0, Math.min(1, (f - 0.3f) / 0.35f)) : 0f;
        pane(canvas, x0 + 22 * s * f, y0, w0, h0, 0.6f * (1 - f * f), star);
        canvas.restore();
    }

    // One glass pane: diagonal translucent gradient, thin white border, and a
    // corner glint while star is between 0 and 1.
    private void pane(Canvas canvas, float x, float y, float w, float h, float a, float star) {
        // Panes below 1% opacity are not drawn.
        if (a <= 0.01f) return;
        int ai = (int) (a * 255);
        p.setShader(new LinearGradient(x, y, x + w, y + h,
                new int[] { (ai * 7 / 10) << 24 | 0xFFFFFF, (ai << 1) / 10 << 24 | 0xE0FFFF,
                        (ai * 3 / 10) << 24 | 0xC8F4FF },
                new float[] { 0, 0.55f, 1 }, Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + w, y + h, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor((ai << 3) / 10 << 24 | 0xFFFFFF);     // outer border
        canvas.drawRect(x, y, x + w, y + h, p);
        p.setStyle(Paint.Style.FILL);
        if (star > 0 && star < 1) {         // pane star at the top-right corner
            // sin(star * pi) grows from 0 to full size at star = 0.5 and back to 0, so the glint
            // swells and fades.
            float sz = w * 0.45f * (float) Math.sin(star * Math.PI);
            Path st = new Path();
            st.moveTo(x + w, y);
            st.lineTo(x + w - sz, y);
            st.lineTo(x + w, y + sz);
            st.close();
            p.setColor(ai << 24 | 0xFFFFFF);
            canvas.drawPath(st, p);
        }
    }

    private void field(Canvas canvas, RectF r, String text, String hint, boolean enabled) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(enabled ? Color.WHITE : 0xFFF4F4F4);
        canvas.drawRect(r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor(0xFFABADB3);
        canvas.drawRect(r, p);      // 3D edge in two lines
        p.setColor(0xFFE3E9EF);
        canvas.drawLine(r.left + s, r.bottom - s, r.right - s, r.bottom - s, p);
        p.setStyle(Paint.Style.FILL);

        p.setTypeface(regular);
        float font = 11.5f, avail = r.width() - 10 * s;
        p.setTextSize(font * s);
        boolean empty = text.isEmpty();
        if (empty) text = hint;
        // Shrink the font down to 8.5 before cutting the text.
        while (font > 8.5f && p.measureText(text) > avail) p.setTextSize((font -= 0.5f) * s);
        p.setColor(empty ? 0xFF8D8D8D : enabled ? 0xFF000000 : 0xFF6D6D6D);
        canvas.drawText(ellipsizeStart(text, avail), r.left + 5 * s, r.top + r.height() * 0.68f, p);
    }

    private void button(Canvas canvas, RectF r, String label, int id, boolean enabled, boolean primary) {
        // Disabled buttons are registered too, so find() sees them and activate() rejects them;
        // hit() skips them.
        ctls.add(new Ctl(id, r, enabled));
        boolean press = enabled && pressed == id;
        boolean kbFocus = enabled && keyNav && focus == id && modalOwns(id);
        // Colors: flat grey when disabled, deeper blue while pressed, light blue
        // for the focused or default button, grey otherwise.
        float rr = 3 * s;
        int[] fill;
        int border;
        if (!enabled) {
            fill = new int[] { 0xFFF4F4F4, 0xFFF4F4F4, 0xFFF4F4F4, 0xFFF4F4F4 };
            border = 0xFFADB2B5;
        } else if (press) {
            fill = new int[] { 0xFFE5F4FC, 0xFFC4E5F6, 0xFF98D1EF, 0xFF68B3DB };
            border = 0xFF2C628B;
        } else if (kbFocus || primary) {
            fill = new int[] { 0xFFEAF6FD, 0xFFD9F0FC, 0xFFBEE6FD, 0xFFA7D9F5 };
            border = 0xFF3C7FB1;
        } else {
            fill = new int[] { 0xFFF2F2F2, 0xFFEBEBEB, 0xFFDDDDDD, 0xFFCFCFCF };
            border = 0xFF707070;
        }
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom, fill,
                new float[] { 0, 0.49f, 0.5f, 1 }, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(r, rr, rr, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor(border);
        canvas.drawRoundRect(r, rr, rr, p);
        RectF inner = new RectF(r);
        inner.inset(Math.max(1, s), Math.max(1, s));
        p.setColor(0xCCFFFFFF);
        canvas.drawRoundRect(inner, rr, rr, p);         // inner white line - Vista plate edge

        if (kbFocus) {      // lit glow plus dotted outline (Vista focus rectangle)
            p.setColor(0x8048A8E8);
            p.setStrokeWidth(2.5f * s);
            RectF glow = new RectF(r);
            glow.inset(-2 * s, -2 * s);
            canvas.drawRoundRect(glow, rr + 2 * s, rr + 2 * s, p);
            p.setStrokeWidth(Math.max(1, s));
            p.setColor(0xFF000000);
            p.setPathEffect(new DashPathEffect(new float[] { s, s }, 0));
            RectF fr = new RectF(r);
            fr.inset(3.5f * s, 3.5f * s);
            canvas.drawRect(fr, p);     // classic dotted focus rectangle with black lines
            p.setPathEffect(null);
        }
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        p.setColor(enabled ? Color.BLACK : 0xFF838383);
        canvas.drawText(label, r.centerX() - p.measureText(label) / 2,
                r.centerY() + 4.2f * s, p);
    }

    private boolean modalOwns(int id) {
        // Ids below C_YES belong to the main window and the rest to dialogs, with driver items
        // from 100 counting as dialog ids. The focus ring therefore shows only on controls of
        // whichever layer is on top.
        return modal == M_NONE ? id < C_YES : id >= C_YES;
    }

    // Driver selection button: the label row shows the current status, changing
    // goes through a modal list dialog.
    private void driverButton(Canvas canvas, RectF r, boolean enabled) {
        // The label is empty because the driver text is drawn next in three parts: the regular
        // prefix, the bold name and the blue hint.
        button(canvas, r, "", C_DRIVER, enabled, false);    // frame + colors
        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        p.setColor(enabled ? Color.BLACK : 0xFF838383);
        float tx = r.left + 12 * s, ty = r.centerY() + 4.2f * s;
        canvas.drawText("Graphics driver: ", tx, ty, p);
        tx += p.measureText("Graphics driver: ");
        p.setTypeface(bold);
        canvas.drawText(driver, tx, ty, p);
        tx += p.measureText(driver);
        p.setTypeface(regular);
        p.setColor(enabled ? 0xFF0066CC : 0xFF838383);
        canvas.drawText("   (change...)", tx, ty, p);
    }

    private void progress(Canvas canvas, RectF r, float value) {
        float rr = 2.5f * s;
        p.setStyle(Paint.Style.FILL);
        // Sunken grey trough with a thin border; the filled part is a glossy green bar.
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                new int[] { 0xFFF3F3F3, 0xFFE6E6E6, 0xFFD6D6D6, 0xFFE2E2E2 },
                new float[] { 0f, 0.45f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, rr, rr, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1, s));
        p.setColor(0xFFB2B2B2);
        canvas.drawRoundRect(r, rr, rr, p);
        p.setStyle(Paint.Style.FILL);
        if (value <= 0) return;

        float ins = Math.max(1, s);
        RectF fill = new RectF(r.left + ins, r.top + ins,
                r.left + ins + (r.width() - ins * 2) * Math.min(1f, value), r.bottom - ins);
        canvas.save();
        // This clip keeps the dark edge and the shine inside the filled part of the bar.
        canvas.clipRect(fill);
        p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
                new int[] { 0xFFC8F7BC, 0xFF6FE35B, 0xFF33C52A, 0xFF22AE1E, 0xFF3BD236 },
                new float[] { 0f, 0.42f, 0.5f, 0.78f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(fill, p);
        // darker edge at the end of the fill
        p.setShader(new LinearGradient(fill.right - 6 * s, 0, fill.right, 0,
                0x00107A10, 0xC0107A10, Shader.TileMode.CLAMP));
        canvas.drawRect(fill.right - 6 * s, fill.top, fill.right, fill.bottom, p);
        // Shine sweeping along the fill: the first 600 ms of every 1.9 s while installing.
        if (state == INSTALLING) {
            // The shine crosses the fill during the first 600 ms of each 1900 ms cycle and is
            // absent for the remaining 1300 ms.
            long phase = (SystemClock.uptimeMillis() - animStart) % 1900;
            if (phase < 600) {
                // The shine is at least 40 design units wide, so it stays visible on a short fill.
                float pull = Math.max(s * 40, fill.width() * 0.35f);
                float cx = fill.left - pull + (fill.width() + pull * 2) * (phase / 600f);
                float cy = fill.centerY();
                // The vertical scale squashes the circle into an ellipse exactly as tall as the
                // fill.
                float sy = fill.height() / pull;
                canvas.save();
                canvas.translate(cx, cy);
                canvas.scale(1, sy);
                p.setShader(new RadialGradient(0, 0, pull / 2f,
                        new int[] { 0xD0FFFFFF, 0x80E8FFE0, 0x00E8FFE0 }, new float[] { 0, 0.45f, 1 },
                        Shader.TileMode.CLAMP));
                canvas.drawCircle(0, 0, pull / 2f, p);
                canvas.restore();
            }
        }
        canvas.restore();
        p.setShader(null);
    }

    // Modal dialog over the whole view: the quit question, a message, or the driver list.
    private void drawModal(Canvas canvas, float w, float h) {
        p.setShader(null);
        p.setColor(0x30000000);     // dim like a modal window
        canvas.drawRect(0, 0, w, h, p);
        // Dropping the main window's controls here means that, while a dialog is open, only the
        // dialog's controls can be hit, found or focused. drawModal runs after drawMain, so this
        // clear must stay after it.
        ctls.clear();

        if (modal == M_DRIVER) { driverBox(canvas, w, h); return; }

        float mw = 430 * s;
        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps empty pieces, so the "\n\n" in a message gives one blank line between
        // paragraphs.
        for (String part : modalText.split("\n", -1)) {
            if (part.isEmpty()) lines.add("");
            else lines.addAll(wrap(part, mw - 94 * s, 6));
        }
        // The body is at least 58 units tall so the 32-unit icon fits. Each text line adds 16
        // units on top of 28 units of padding.
        float mhBody = Math.max(58, 28 + lines.size() * 16) * s;
        float mh = mhBody + (TITLE + FRAME + FOOTER + FRAME) * s;
        float mx = (w - mw) / 2, my = (h - mh) / 2;
        frame(canvas, mx, my, mw, mh, TITLE_FULL + " Setup", false);

        // Message row in the white working area: info icon + text.
        float bodyX = mx + FRAME * s, bodyY = my + (TITLE + FRAME) * s;
        p.setShader(null);
        p.setColor(0xFFFFFFFF);
        // The white area is mw minus 14 units, which is two 7-unit frame borders.
        canvas.drawRect(bodyX, bodyY, bodyX + mw - 14 * s, bodyY + mhBody, p);

        float isz = 32 * s, ix = bodyX + 18 * s, iy = bodyY + 16 * s;
        p.setShader(new RadialGradient(ix + isz * 0.35f, iy + isz * 0.3f, isz * 0.8f,
                0xFF8FC8FF, 0xFF1F5FB8, Shader.TileMode.CLAMP));
        canvas.drawCircle(ix + isz / 2, iy + isz / 2, isz / 2, p);
        p.setShader(null);
        p.setColor(Color.WHITE);
        p.setTypeface(bold);
        p.setTextSize(20f * s);
        String mark = modal == M_QUIT ? "?" : "i";
        canvas.drawText(mark, ix + isz / 2 - p.measureText(mark) / 2, iy + isz / 2 + 7 * s, p);

        p.setTypeface(regular);
        p.setTextSize(11.5f * s);
        float tx = ix + isz + 16 * s, ty = bodyY + 26 * s;
        for (int i = 0; i < lines.size(); i++) {
            // The question (first line of the quit dialog) is larger and blue.
            boolean question = i == 0 && modal == M_QUIT;
            p.setColor(question ? 0xFF003399 : Color.BLACK);
            if (question) { p.setTypeface(regular); p.setTextSize(13f * s); }
            else { p.setTextSize(11.5f * s); }
            canvas.drawText(lines.get(i), tx, ty + i * 16 * s, p);
        }

        // Standard Vista command bar.
        float fy = bodyY + mhBody;
        p.setColor(0xFFF0F0F0);
        canvas.drawRect(bodyX, fy, bodyX + mw - 14 * s, fy + FOOTER * s, p);
        p.setColor(0xFFDFDFDF);
        canvas.drawRect(bodyX, fy, bodyX + mw - 14 * s, fy + Math.max(1, s), p);

        float bbw = 80 * s, bbh = 27 * s, by = fy + (FOOTER * s - bbh) / 2;
        float rightEdge = bodyX + mw - 14 * s - 16 * s;
        if (modal == M_QUIT) {
            button(canvas, new RectF(rightEdge - bbw * 2 - 10 * s, by, rightEdge - bbw - 10 * s, by + bbh),
                    "Yes", C_YES, true, false);
            button(canvas, new RectF(rightEdge - bbw, by, rightEdge, by + bbh),
                    "No", C_NO, true, true);
        } else {
            button(canvas, new RectF(rightEdge - bbw, by, rightEdge, by + bbh),
                    "OK", C_OK, true, true);
        }
    }

    // Driver list dialog - same frame as the modals, items clickable and
    // keyboard-selectable.
    private void driverBox(Canvas canvas, float w, float h) {
        float mw = 440 * s, ih = 30 * s;
        float bodyH = 44 * s + driverChoices.size() * ih + 12 * s;
        float mh = bodyH + (TITLE + FRAME + FOOTER + FRAME) * s;
        float mx = (w - mw) / 2, my = (h - mh) / 2;
        frame(canvas, mx, my, mw, mh, "Graphics driver", false);

        float bodyX = mx + FRAME * s, bodyY = my + (TITLE + FRAME) * s;
        p.setShader(null);
        p.setColor(0xFFFFFFFF);
        canvas.drawRect(bodyX, bodyY, bodyX + mw - 14 * s, bodyY + bodyH, p);

        p.setTypeface(regular);
        p.setTextSize(13f * s);
        p.setColor(0xFF003399);
        canvas.drawText("Which graphics driver should the game use?", bodyX + 16 * s, bodyY + 26 * s, p);

        float iy = bodyY + 44 * s;
        for (int i = 0; i < driverChoices.size(); i++, iy += ih) {
            RectF r = new RectF(bodyX + 12 * s, iy, bodyX + mw - 14 * s - 12 * s, iy + ih - 2 * s);
            int id = C_ITEM + i;
            ctls.add(new Ctl(id, r, true));
            String d = driverChoices.get(i);
            boolean current = isCurrent(d);
            boolean hot = pressed == id || (keyNav && focus == id);
            if (hot || current) {
                p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                        hot ? 0xFFF2F9FE : 0xFFF5F9FC, hot ? 0xFFD6EEFC : 0xFFE5EEF6,
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(r, 3 * s, 3 * s, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1, s));
                p.setColor(hot ? 0xFF7DA2CE : 0xFFC4D5E6);
                canvas.drawRoundRect(r, 3 * s, 3 * s, p);
                p.setStyle(Paint.Style.FILL);
            }
            p.setColor(0xFF2E9A35);
            Path marker = new Path();   // marker triangle
            marker.moveTo(r.left + 10 * s, r.centerY() - 5 * s);
            marker.lineTo(r.left + 17 * s, r.centerY());
            marker.lineTo(r.left + 10 * s, r.centerY() + 5 * s);
            marker.close();
            canvas.drawPath(marker, p);
            p.setTypeface(current ? bold : regular);
            p.setTextSize(12f * s);
            p.setColor(0xFF15428B);
            canvas.drawText(d + (current ? "   (chosen)" : ""), r.left + 26 * s, r.centerY() + 4.5f * s, p);
        }

        float fy = bodyY + bodyH;
        p.setColor(0xFFF0F0F0);
        canvas.drawRect(bodyX, fy, bodyX + mw - 14 * s, fy + FOOTER * s, p);
        p.setColor(0xFFDFDFDF);
        canvas.drawRect(bodyX, fy, bodyX + mw - 14 * s, fy + Math.max(1, s), p);
        float bbw = 80 * s, bbh = 27 * s, by = fy + (FOOTER * s - bbh) / 2;
        RectF cancel = new RectF(bodyX + mw - 14 * s - 16 * s - bbw, by,
                bodyX + mw - 14 * s - 16 * s, by + bbh);
        button(canvas, cancel, "Cancel", C_CANCEL, true, false);
        // This runs on every draw of the list. Focus left on a main-window control moves to the
        // first item, while Cancel and any item keep their focus.
        if (focus < C_ITEM && focus != C_CANCEL) focus = C_ITEM;    // keyboard starts in the list
    }

    // The choice the configured driver corresponds to.
    private boolean isCurrent(String choice) {
        // The system choice is matched by the shown name; the file choice counts as current
        // whenever the player picked a driver file.
        return choice.equals("System driver") ? driver.equals("system driver") : driverByPlayer;
    }

    // Window backdrop: dark teal gradient, two soft glows, five blurred curves
    // and four faint diagonal streaks. Built once per size.
    private static Bitmap aurora(int w, int h) {
        // Bitmap.createBitmap rejects a zero width or height, for example before the first layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bp.setShader(new LinearGradient(0, 0, w * 0.6f, h,
                new int[] { 0xFF0A4458, 0xFF0F6C70, 0xFF16857A, 0xFF0B5862 },
                new float[] { 0, 0.4f, 0.65f, 1 }, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, bp);
        bp.setShader(new RadialGradient(w * 0.15f, h * 1.05f, h * 0.7f,
                0x7060E070, 0x0060E070, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, bp);
        bp.setShader(new RadialGradient(w * 0.85f, h * 0.1f, h * 0.6f,
                0x3040B8D8, 0x0040B8D8, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, bp);
        bp.setShader(null);
        // The curves: wide, blurred, translucent bands.
        bp.setStyle(Paint.Style.STROKE);
        int[] waveC = { 0x2CB8FFC8, 0x22FFFFFF, 0x1E9CF0B0, 0x18FFFFFF, 0x2690F0A0 };
        float[] waveW = { 0.10f, 0.03f, 0.18f, 0.012f, 0.06f };
        for (int i = 0; i < 5; i++) {
            Path wave = new Path();
            // Each band starts lower on the left and ends higher on the right. Band i runs from
            // 72% + 6%·i of the height down the left side to 30% + 8%·i on the right.
            float startY = h * (0.72f + 0.06f * i), endY = h * (0.3f + 0.08f * i);
            wave.moveTo(-w * 0.05f, startY);
            wave.cubicTo(w * 0.30f, startY - h * 0.05f, w * 0.55f, endY + 0.35f * h,
                    w * 1.05f, endY);
            bp.setColor(waveC[i]);
            bp.setStrokeWidth(waveW[i] * h);
            bp.setMaskFilter(new BlurMaskFilter(Math.max(1, waveW[i] * h * 0.6f), BlurMaskFilter.Blur.NORMAL));
            c.drawPath(wave, bp);
        }
        bp.setStrokeWidth(Math.max(2, w * 0.004f));
        bp.setMaskFilter(new BlurMaskFilter(Math.max(1, w * 0.004f), BlurMaskFilter.Blur.NORMAL));
        for (int i = 0; i < 4; i++) {
            bp.setColor(0x14FFFFFF);
            float x = w * (0.02f + 0.035f * i);
            c.drawLine(x, 0, x + w * 0.02f, h, bp);
        }
        return bmp;
    }

    private List<String> wrap(String text, float width, int maxLines) {
        return wrap(p, text, width, maxLines);
    }

    // Breaks text at word boundaries to fit the given width, at most maxLines
    // lines; a word longer than a line is cut where the line ends.
    private static List<String> wrap(Paint p, String text, float width, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null) text = "";
        while (!text.isEmpty() && out.size() < maxLines) {
            // breakText gives the number of leading characters that fit in width.
            int n = p.breakText(text, true, width, null);   // chars that fit
            if (n < text.length()) {
                // The search begins at index n, so a space at the first character that does not
                // fit still counts. sp > 0 rules out a break at a leading space, which would
                // produce an empty line.
                int sp = text.lastIndexOf(' ', n);
                if (sp > 0) n = sp;
            }
            out.add(text.substring(0, n).trim());
            // Trimming drops the space at the break, so the next line does not start with it.
            text = text.substring(n).trim();
        }
        return out;
    }

    private String ellipsize(String text, float width) {
        if (p.measureText(text) <= width) return text;
        width -= p.measureText("...");
        // The 3 characters of "..." were subtracted first, so the cut text plus the ellipsis still
        // fits the width.
        int n = Math.max(0, p.breakText(text, true, width, null));
        return text.substring(0, n) + "...";
    }

    // Elides from the left: the file name at the right end stays readable instead of "C:\U...".
    private String ellipsizeStart(String text, float width) {
        if (p.measureText(text) <= width) return text;
        width -= p.measureText("...");
        int n = text.length();
        while (n > 0 && p.measureText(text, n - 1, text.length()) <= width) n--;
        return "..." + text.substring(n);
    }
}
