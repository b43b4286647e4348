package io.github.lorlero.gta2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Touch controls drawn over the game: two virtual sticks, buttons, triggers
    and a D-pad. Their state is passed to native code. In auto mode the
    controls hide while a physical pad is in use and come back on the next
    touch.

    The layout is editable: drag any control into place and pinch it with two
    fingers to resize it. Position, size, visibility, opacity, scale and stick
    sensitivity persist in shared preferences. */
public class TouchOverlay extends View {
    // Control indices: face buttons, shoulders, START, triggers, sticks,
    // BACK, stick clicks and the D-pad. Every D-pad direction is its own
    // draggable control, so any of them can be moved without touching the
    // others.
    static final int BTN_A = 0, BTN_B = 1, BTN_X = 2, BTN_Y = 3,
            LB = 4, RB = 5, START = 6, LT = 7, RT = 8, STICK = 9,
            BACK = 10, LS = 11, RS = 12, UP = 13, DOWN = 14, LEFT = 15, RIGHT = 16,
            RSTICK = 17, N = 18;
    /** Display names of the controls, in the order above. */
    static final String[] NAMES  = {
        "A", "B", "X", "Y", "LB", "RB", "START", "LT", "RT", "LEFT STICK", "BACK",
        "LS", "RS", "D-PAD UP", "D-PAD DOWN", "D-PAD LEFT", "D-PAD RIGHT", "RIGHT STICK" };
    /**
     * Empty labels belong to controls drawn with a letter or a knob instead.
     */
    private static final String[] LABELS = {
        "", "", "", "", "LB", "RB", "START", "LT", "RT", "", "BACK", "LS", "RS",
        "\u25B2", "\u25BC", "\u25C0", "\u25B6", "" };

    /* Face buttons draw a coloured letter. */
    private static final String[] FACE_LETTER = { "A", "B", "X", "Y" };
    private static final int[] FACE_RGB = { 0x6CCB3A, 0xFF5A4E, 0x3C8CFF, 0xF5C02E };

    private static boolean centred(int i) { return i == START || i == BACK; }
    private static boolean face(int i) { return i <= BTN_Y; }

    /** LS, RS and the D-pad start hidden; everything else defaults to
        visible. */
    private static boolean hiddenByDefault(int i) {
        // Only the first load and a reset use this; saved visibility wins otherwise.
        return i == LS || i == RS || (i >= UP && i <= RIGHT);
    }

    static final int MODE_AUTO = 0, MODE_ALWAYS = 1, MODE_OFF = 2;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sym = new Paint(Paint.ANTI_ALIAS_FLAG);

    /* The layout: centre of each control in dp from the left/top edge, or
       from the right/bottom edge when negative (START and BACK count x from
       the middle), radius in dp, visibility. */
    private final float[] cx = new float[N], cy = new float[N], r = new float[N];
    private final boolean[] hidden = new boolean[N];
    private final float[] sc = new float[N];   // per-control size multiplier
    private float gscale = 1f, sens = 1f;      // global size, stick sensitivity
    private int mode = MODE_AUTO, opacity = 50;

    private final float dp;
    private final SharedPreferences prefs;

    /**
     * Each row must sit at its control's index; a row out of place moves the wrong control.
     */
    private void defaults() {
        /* { x, y, radius } */
        float[][] d = {
            {  -110, -70, 34 }, {  -50, -130, 34 }, { -170, -130, 34 },
            {  -110, -190, 34 },
            {    70, 112, 26 }, {  -70, 112, 26 }, {   60, -36, 26 },
            {   70,  48, 34 }, {  -70,  48, 34 },
            {   150, -150, 70 }, {  -60, -36, 26 },
            { 150, -270, 24 }, {  -300, -200, 24 },
            { 250, -170, 22 }, { 250,  -70, 22 }, { 200, -120, 22 }, { 300, -120, 22 },
            { -300, -100, 50 },
        };
        for (int i = 0; i < N; i++) { cx[i] = d[i][0]; cy[i] = d[i][1]; r[i] = d[i][2]; }
    }

    private void load() {
        // Defaults are loaded first so any key missing from the preferences falls back to the
        // built-in layout.
        defaults();
        for (int i = 0; i < N; i++) {
            // Keys are the control index ("x3" is Y's x), so renumbering controls hands saved
            // layouts to different controls.
            cx[i] = prefs.getFloat("x" + i, cx[i]);
            cy[i] = prefs.getFloat("y" + i, cy[i]);
            hidden[i] = prefs.getBoolean("h" + i, hiddenByDefault(i));
            sc[i] = prefs.getFloat("s" + i, 1f);
        }
        gscale = prefs.getFloat("gscale", 1f);
        sens = prefs.getFloat("sens", 1f);
        mode = prefs.getInt("mode", MODE_AUTO);
        opacity = prefs.getInt("opacity", 50);
        updateVisibility();
    }

    void save() {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < N; i++) {
            e.putFloat("x" + i, cx[i]).putFloat("y" + i, cy[i])
             .putBoolean("h" + i, hidden[i]).putFloat("s" + i, sc[i]);
        }
        // apply() writes in the background; the fields already hold the new values.
        e.putFloat("gscale", gscale).putFloat("sens", sens)
         .putInt("mode", mode).putInt("opacity", opacity).apply();
    }

    /**
     * Sensitivity, mode and opacity are kept; only layout, sizes and visibility revert.
     */
    void resetLayout() {
        defaults();
        gscale = 1f;
        for (int i = 0; i < N; i++) { hidden[i] = hiddenByDefault(i); sc[i] = 1f; }
        save();
        invalidate();
    }

    /** The effective radius of control i in pixels: per-control size times
        the global multiplier. */
    private float radius(int i) { return r[i] * sc[i] * gscale * dp; }

    int getMode()       { return mode; }
    /**
     * Mode is stored as its int value, so the MODE constants must keep their numbers.
     */
    void setMode(int m) { mode = m; save(); updateVisibility(); }
    int getOpacity()    { return opacity; }
    float getScale()    { return gscale; }
    float getSensitivity() { return sens; }
    void setSensitivity(float v) { sens = v; save(); }
    void setScale(float s) { gscale = s; save(); invalidate(); }
    void setOpacity(int v) { opacity = v; save(); invalidate(); }

    boolean isHidden(int i)         { return hidden[i]; }
    void setHidden(int i, boolean h) { hidden[i] = h; save(); invalidate(); }

    private boolean editing;

    /* Whether a physical gamepad is in use, and whether the game is running. */
    private boolean padActive, gameRunning;

    void setEditing(boolean e) { editing = e; updateVisibility(); invalidate(); }
    boolean isEditing()        { return editing; }
    /**
     * Held touches are let go first, so nothing stays pressed while the controls are hidden.
     */
    void onGamepadInput()      { if (!padActive) { padActive = true; release(); updateVisibility(); } }

    /** The controls are shown only once the game is running. */
    void setGameRunning() {
        gameRunning = true;
        // a connected physical gamepad counts as in use
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            // Only real devices whose sources include every gamepad bit count.
            if (d != null && !d.isVirtual()
                    && (d.getSources() & android.view.InputDevice.SOURCE_GAMEPAD)
                            == android.view.InputDevice.SOURCE_GAMEPAD)
                padActive = true;
        }
        updateVisibility();
    }
    boolean isGameRunning()    { return gameRunning; }

    private void updateVisibility() {
        // Until the game runs, neither the editor nor the mode can show the controls.
        if (!gameRunning) { setVisibility(View.INVISIBLE); return; }
        // the editor always shows the controls
        if (editing) { setVisibility(View.VISIBLE); return; }
        // OFF only hides them outside the editor; ALWAYS ignores the pad.
        boolean show = (mode == MODE_ALWAYS) || (mode == MODE_AUTO && !padActive);
        setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** Absolute position of control i on the current view: negative
        coordinates count from the right/bottom edge. */
    private float pixelX(int i) {
        float w = getWidth();
        // START with cx 60 on a 1000 px view at density 2 is at 500 + 120 = 620 px.
        return centred(i) ? w / 2 + cx[i] * dp
                           : (cx[i] < 0 ? w + cx[i] * dp : cx[i] * dp);
    }

    private float pixelY(int i) {
        float h = getHeight();
        // A y of -70 dp on a 600 px view at density 2 is 460 px.
        return cy[i] < 0 ? h + cy[i] * dp : cy[i] * dp;
    }

    private int hit(float x, float y) {
        for (int i = 0; i < N; i++) {
            if (hidden[i] && !editing) continue;   // hidden controls take no touches outside the editor
            // The left stick is tested last, so every other control wins over its large catch
            // area.
            if (i == STICK) continue;              // the left stick is checked below
            float dx = x - pixelX(i), dy = y - pixelY(i);
            // the right stick's hit area is its own radius, the others get a margin
            float rr = (i == RSTICK) ? radius(i) : radius(i) + 12 * dp;
            // The first control in index order whose area holds the point wins when areas overlap.
            if (dx * dx + dy * dy <= rr * rr) return i;
        }
        // outside the editor the left stick answers anywhere in the lower left
        // area and starts where touched; in the editor only its circle counts
        if (!hidden[STICK] || editing) {
            if (editing) {
                float dx = x - pixelX(STICK), dy = y - pixelY(STICK);
                float sr = radius(STICK);
                if (dx * dx + dy * dy <= sr * sr) return STICK;
            } else if (x < getWidth() * 0.4f && y > getHeight() * 0.25f) {
                // Catch area is the left 40% of the width below the top quarter; on a 1000x600
                // view that is x < 400, y > 150.
                return STICK;
            }
        }
        return -1;
    }

    /**
     * A control held by a pointer stays pressed until that pointer lifts or the gesture is
     * cancelled.
     */
    private final int[] owner = new int[N];   // pointer id per control, -1 free

    public TouchOverlay(Context context) {
        super(context);
        dp = getContext().getResources().getDisplayMetrics().density;
        prefs = getContext().getSharedPreferences("touch", Context.MODE_PRIVATE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        line.setStyle(Paint.Style.STROKE);
        sym.setTextAlign(Paint.Align.CENTER);
        sym.setFakeBoldText(true);
        // -1 marks a control as not held; a pointer id is never negative.
        for (int i = 0; i < N; i++) owner[i] = -1;
        load();
    }

    private int dragControl = -1;
    private float dragDx, dragDy;
    private float pinchStart, pinchScale;   // two-finger resize of one control

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex(), pid = e.getPointerId(idx);
        // in auto mode a touch brings the controls back
        if (padActive && mode == MODE_AUTO) { padActive = false; updateVisibility(); }
        // Auto mode has already brought the controls back before an editor touch is handled.
        if (editing) return editTouch(e, action, idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int c = hit(e.getX(idx), e.getY(idx));
                // Returning false for the first finger means this view gets no more events of that
                // gesture, so touches beside the controls pass through.
                if (c < 0) {
                    // a first finger that misses every control is not consumed
                    return action != MotionEvent.ACTION_DOWN;
                }
                owner[c] = pid;
                // The stick starts centred where the finger lands, and later moves are measured
                // from that point.
                if (c == STICK) { stickOx = e.getX(idx); stickOy = e.getY(idx); stickX = 0; stickY = 0; }
                if (c == RSTICK) { moveRStick(e.getX(idx), e.getY(idx)); }
                send();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (owner[STICK] == e.getPointerId(i)) {
                        // Higher sensitivity shrinks the travel needed for full deflection: 70 dp
                        // at density 2 and scale 1 is 140 px, so sens 2 needs only 70 px.
                        float rr = radius(STICK) / sens;
                        float dx = (e.getX(i) - stickOx) / rr;
                        float dy = (e.getY(i) - stickOy) / rr;
                        float len = (float) Math.sqrt(dx * dx + dy * dy);
                        // Clamped to the unit circle so diagonals never exceed full deflection.
                        if (len > 1) { dx /= len; dy /= len; }
                        stickX = dx;
                        stickY = dy;
                    }
                    if (owner[RSTICK] == e.getPointerId(i)) {
                        moveRStick(e.getX(i), e.getY(i));
                    }
                }
                send();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < N; i++) {
                    // CANCEL frees every control, not just the one held by the pointer in the
                    // event.
                    if (owner[i] == pid || action == MotionEvent.ACTION_CANCEL) {
                        owner[i] = -1;
                        if (i == STICK) { stickX = 0; stickY = 0; }
                        if (i == RSTICK) { rstickX = 0; rstickY = 0; }
                    }
                }
                send();
                invalidate();
                return true;
        }
        // Any other action still resends the current state.
        send();
        invalidate();
        return true;
    }

    private boolean editTouch(MotionEvent e, int action, int idx) {
        float tx = e.getX(idx), ty = e.getY(idx);
        if (action == MotionEvent.ACTION_DOWN) {
            dragControl = hit(tx, ty);
            // pinchStart stays non-zero after a pinch until the next first finger, so lifting one
            // finger does not resume dragging.
            pinchStart = 0;
            if (dragControl >= 0) {
                // The grab offset keeps the control from jumping its centre to the finger.
                dragDx = pixelX(dragControl) - tx;
                dragDy = pixelY(dragControl) - ty;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && dragControl >= 0
                   && e.getPointerCount() == 2) {
            // second finger: resize the selected control by the distance change
            pinchStart = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
            pinchScale = sc[dragControl];
        } else if (action == MotionEvent.ACTION_MOVE && dragControl >= 0
                   && pinchStart > 0 && e.getPointerCount() >= 2) {
            float d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
            // Scale follows the finger distance ratio, limited to 0.5..2.5; starting at 1 with
            // fingers 100 px apart, 150 px gives 1.5.
            sc[dragControl] = Math.max(0.5f, Math.min(2.5f, pinchScale * d / pinchStart));
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE && dragControl >= 0
                   && pinchStart == 0) {
            // The no-index getX reads pointer 0, so a drag follows the first finger.
            float x = e.getX() + dragDx, y = e.getY() + dragDy;
            float w = getWidth(), h = getHeight();
            // START and BACK keep x relative to the middle so they stay centred.
            if (centred(dragControl))
                cx[dragControl] = (x - w / 2) / dp;
            else
                cx[dragControl] = ((x < w / 2) ? x : x - w) / dp;
            cy[dragControl] = ((y < h / 2) ? y : y - h) / dp;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragControl = -1;
            save();
        }
        return true;
    }

    /** Let go of all controls. */
    void release() {
        for (int i = 0; i < N; i++) owner[i] = -1;
        stickX = 0; stickY = 0; rstickX = 0; rstickY = 0;
        send();
        invalidate();
    }

    // where the left stick was touched, for a relative position
    private float stickOx, stickOy, stickX, stickY, rstickX, rstickY;

    /** Right stick: the offset from its centre (relative to the sensitivity),
        clamped to the unit circle, becomes the axis. */
    private void moveRStick(float x, float y) {
        float rr = radius(RSTICK) / sens;
        float dx = (x - pixelX(RSTICK)) / rr, dy = (y - pixelY(RSTICK)) / rr;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len > 1) { dx /= len; dy /= len; }
        rstickX = dx;
        rstickY = dy;
    }

    private void send() {
        int bits = 0;
        // The bit position is the control index, so reordering the index constants changes what
        // native code sees; triggers and both sticks go as analog values instead.
        for (int i = BTN_A; i < N; i++)
            if (owner[i] >= 0 && i != LT && i != RT && i != STICK && i != RSTICK) bits |= 1 << i;
        // Without the native library loaded the overlay still works; input is simply dropped.
        try {
            nativeTouchPad(bits, stickX, stickY,
                           owner[LT] >= 0 ? 1f : 0f,
                           owner[RT] >= 0 ? 1f : 0f, rstickX, rstickY);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    private void drawSymbol(Canvas c, int i, float x, float y, float rad, int alpha, boolean pressed) {
        // Only valid for face buttons; FACE_RGB has one entry per face button.
        int rgb = FACE_RGB[i];
        sym.setTextSize(rad * 0.95f);
        sym.setColor(pressed ? Color.argb(alpha, 20, 20, 20)
                             : Color.argb(alpha, (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255));
        // centre the letter vertically on the button
        float off = (sym.descent() + sym.ascent()) / 2;
        c.drawText(FACE_LETTER[i], x, y - off, sym);
    }

    @Override protected void onDraw(Canvas c) {
        // Opacity 50 gives alpha 127; the editor uses a fixed 200 so faint layouts stay editable.
        int alpha = editing ? 200 : opacity * 255 / 100;   // opacity as a percentage
        line.setStrokeWidth(2 * dp);
        for (int i = 0; i < N; i++) {
            if (hidden[i] && !editing) continue;
            float x = pixelX(i), y = pixelY(i);
            float rad = radius(i);
            boolean active = owner[i] >= 0;
            if (i == STICK) {
                // While held, the stick is drawn at the touch origin instead of its layout
                // position.
                if (owner[STICK] >= 0) { x = stickOx; y = stickOy; }  // origin while dragging
                fill.setColor(Color.argb(alpha / 3, 255, 255, 255));
                c.drawCircle(x, y, rad, fill);
                // Hidden controls appear in the editor with a faded outline.
                line.setColor(Color.argb(hidden[i] ? alpha / 3 : alpha, 255, 255, 255));
                c.drawCircle(x, y, rad, line);
                fill.setColor(Color.argb(alpha, 255, 255, 255));
                c.drawCircle(x + stickX * rad, y + stickY * rad, rad * 0.45f, fill);
                continue;
            }
            if (i == RSTICK) {
                fill.setColor(Color.argb(alpha / 3, 255, 255, 255));
                c.drawCircle(x, y, rad, fill);
                line.setColor(Color.argb(hidden[i] ? alpha / 3 : alpha, 255, 255, 255));
                c.drawCircle(x, y, rad, line);
                fill.setColor(Color.argb(alpha, 255, 255, 255));
                c.drawCircle(x + rstickX * rad, y + rstickY * rad, rad * 0.45f, fill);
                continue;
            }
            fill.setColor(active ? Color.argb(alpha, 255, 255, 255) : Color.argb(alpha / 2, 40, 40, 40));
            line.setColor(Color.argb(hidden[i] ? alpha / 3 : alpha, 255, 255, 255));
            // Shoulders, triggers, START, BACK and stick clicks are pills 2.8 radii wide and 1.4
            // tall.
            if (i == LB || i == RB || i == LT || i == RT || i == START || i == BACK || i == LS || i == RS) {
                RectF rect = new RectF(x - 1.4f * rad, y - 0.7f * rad,
                                       x + 1.4f * rad, y + 0.7f * rad);
                c.drawRoundRect(rect, 0.5f * rad, 0.5f * rad, fill);
                c.drawRoundRect(rect, 0.5f * rad, 0.5f * rad, line);
            } else {
                c.drawCircle(x, y, rad, fill);
                c.drawCircle(x, y, rad, line);
            }
            if (face(i)) {
                drawSymbol(c, i, x, y, rad, alpha, active);
            } else {
                // Label size follows the control's scale but never beyond 1.5 times.
                text.setTextSize((centred(i) ? 12 : 15) * dp * Math.min(1.5f, sc[i] * gscale));
                text.setColor(active ? Color.argb(alpha, 0, 0, 0) : Color.argb(alpha, 255, 255, 255));
                // centre the label vertically on the control
                c.drawText(LABELS[i], x, y - (text.descent() + text.ascent()) / 2, text);
            }
        }
        if (editing) {
            text.setColor(0xFFFFFFFF);
            text.setTextSize(16 * dp);
            c.drawText("Drag a button to move it, pinch it with two fingers to resize - BACK when done",
                       getWidth() / 2f, 40 * dp, text);
        }
    }

    static native void nativeTouchPad(int buttons, float sx, float sy, float lt, float rt,
                                      float rsx, float rsy);
}
