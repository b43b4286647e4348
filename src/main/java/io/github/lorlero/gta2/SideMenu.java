package io.github.lorlero.gta2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A left-hand side menu: a semi-transparent panel of item rows over a scrim.
 * Items are labels; some carry a value you move left or right, some open a
 * deeper page. Back goes one page up, and closes the menu from the root page.
 */
final class SideMenu extends FrameLayout {

    /**
     * Something a page lists. Subclasses render and act; the menu owns the
     * highlight and the keys.
     */
    static class Item {
        final String title;

        Item(String title) {
            this.title = title;
        }

        /** Null for a plain action; otherwise the current value, laid inline. */
        String value() {
            return null;
        }

        /** Confirm. */
        void run() {
        }

        /** A value line cycles: +1, -1. */
        void step(int dir) {
            // A value item that does not override step treats both directions as a confirm.
            run();
        }

        boolean isValue() {
            return value() != null;
        }
    }

    /**
     * A page of the menu: a title and its items.
     */
    interface Page {
        String title();

        List<Item> items();
    }

    private static final int ANIM_MS = 180;

    private final float dp;
    private final View scrim;
    private final LinearLayout panel;
    private final TextView header;
    private final ScrollView scroll;
    private final LinearLayout list;

    private final List<Page> stack = new ArrayList<>();
    private final List<TextView> rows = new ArrayList<>();
    private List<Item> items = new ArrayList<>();
    private int sel;
    private long lastAxisMove;
    private boolean open;
    private Runnable onClosed;

    SideMenu(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        setVisibility(View.INVISIBLE);

        scrim = new View(context);
        scrim.setBackgroundColor(0x99000000);
        scrim.setAlpha(0f);
        scrim.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                close();
            }
            return true;   // a scrim never leaks the tap through
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF2181C24);     // translucent
        panel.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
        // A clickable panel takes taps on its own empty space, so they never reach the scrim
        // beneath it and close the menu.
        panel.setClickable(true);

        header = new TextView(context);
        header.setTextColor(0xFFE8B04A);
        header.setTextSize(18f);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding((int) (20 * dp), (int) (8 * dp), (int) (20 * dp), (int) (12 * dp));
        panel.addView(header);

        scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START));
    }

    /** Width is a fraction of the screen, clamped: a phone and a tablet both. */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Clamped between a 300 dp floor (or 34% of the width, whichever is larger) and 85% of the
        // width. At density 2: w=1080 gives min(918, max(600, 367)) = 600; w=2560 gives 870; w=600
        // gives 510, so the floor never pushes the panel past 85%.
        int target = (int) Math.min(w * 0.85f, Math.max(300 * dp, w * 0.34f));
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp.width != target) {
            lp.width = target;
            panel.setLayoutParams(lp);
        }
        if (!open) {
            // A closed panel is moved off-screen by its new width, so a resize does not leave an
            // edge showing.
            panel.setTranslationX(-target);
        }
    }

    boolean isOpen() {
        return open;
    }

    void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    /** Opens at a root page, animating in from the left. */
    void open(Page root) {
        stack.clear();
        stack.add(root);
        show(0);
        // The stack is reset even when the menu is already open, so a second open() re-roots the
        // menu without animating again.
        if (open) {
            return;
        }
        open = true;
        setVisibility(View.VISIBLE);
        bringToFront();
        // Before the first layout the width is 0, so the 300 dp floor stands in for it.
        float width = panel.getWidth() > 0 ? panel.getWidth() : 300 * dp;
        panel.setTranslationX(-width);
        panel.animate().translationX(0).setDuration(ANIM_MS)
                .setInterpolator(new DecelerateInterpolator()).start();
        scrim.animate().alpha(1f).setDuration(ANIM_MS).start();
    }

    void close() {
        if (!open) {
            return;
        }
        open = false;
        panel.animate().translationX(-panel.getWidth()).setDuration(ANIM_MS)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // A menu reopened during the slide-out animation stays visible.
                    if (!open) {
                        setVisibility(View.INVISIBLE);
                    }
                }).start();
        scrim.animate().alpha(0f).setDuration(ANIM_MS).start();
        // Runs as the slide-out begins, not after the animation ends.
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /** Descends into a deeper page. */
    void push(Page page) {
        stack.add(page);
        show(0);
    }

    /** Back: one page up, and off the menu at the bottom. */
    void back() {
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            show(0);
        } else {
            close();
        }
    }

    /** Re-lays the top page in place, keeping the selection. */
    void refresh() {
        show(sel);
    }

    private void show(int select) {
        Page page = stack.get(stack.size() - 1);
        header.setText(page.title());
        items = page.items();
        if (stack.size() > 1) {
            // The page's own list is copied, so the added Back row never ends up in it; the root
            // page gets no Back row.
            items = new ArrayList<>(items);
            items.add(new Item("\u2039  Back") {
                @Override
                void run() {
                    back();
                }
            });
        }
        list.removeAllViews();
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            TextView row = new TextView(getContext());
            row.setTextSize(16f);
            row.setTextColor(0xFFFFFFFF);
            row.setPadding((int) (20 * dp), (int) (10 * dp), (int) (20 * dp), (int) (10 * dp));
            int index = i;
            row.setOnClickListener(v -> {
                sel = index;
                activate(1);
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rows.add(row);
        }
        // Clamps the selection into range. With no items this still gives 0 and no rows exist, so
        // cur() returns null and activate() does nothing.
        sel = Math.max(0, Math.min(select, items.size() - 1));
        if (sel == 0) {
            scroll.post(() -> scroll.scrollTo(0, 0));
        }
        paint();
    }

    private void paint() {
        for (int i = 0; i < rows.size(); i++) {
            Item item = items.get(i);
            String value = item.value();
            rows.get(i).setText(value != null
                    ? item.title + ":  \u2039 " + value + " \u203a"
                    : item.title);
            rows.get(i).setBackgroundColor(i == sel ? 0x40E8B04A : 0x00000000);
        }
        // Keep the cursor on the panel. Rows may wrap, so follow the geometry:
        // ask for the selected row's rectangle and let the scroll view bring it
        // into view.
        if (sel >= 0 && sel < rows.size()) {
            View row = rows.get(sel);
            // Posted so the row has been laid out and its size is known before the scroll view is
            // asked to show it.
            scroll.post(() -> scroll.requestChildRectangleOnScreen(row,
                    new Rect(0, 0, row.getWidth(), row.getHeight()), false));
        }
    }

    private void activate(int dir) {
        if (sel < 0 || sel >= items.size()) {
            return;
        }
        Item item = items.get(sel);
        if (item.isValue()) {
            item.step(dir);
        } else {
            item.run();
        }
        // Skips repainting when the item's action has closed the menu.
        if (open && sel < rows.size()) {
            paint();   // values change under the cursor; the action may have closed the menu
        }
    }

    private void move(int dir) {
        if (items.isEmpty()) {
            return;
        }
        // Adding the size keeps the sum non-negative, because Java's % keeps the sign of the left
        // operand: sel 0, dir -1, 5 items gives (0 - 1 + 5) % 5 = 4, wrapping to the last row.
        sel = (sel + dir + items.size()) % items.size();
        paint();
    }

    /**
     * A pad or keyboard key while open: Up/Down select, Left/Right change a
     * value, A/Enter/Center confirm, B/Back/Escape back out, Start/Select/Mode
     * close. All keys are consumed; an open menu eats its input.
     */
    boolean onKey(KeyEvent key) {
        if (key.getAction() != KeyEvent.ACTION_DOWN) {
            // Key-ups and repeats are swallowed as well, so nothing gets through to the game while
            // the menu is open.
            return true;
        }
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: move(1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Sideways presses change only value rows, so Left or Right never fires a plain
                // action.
                if (cur() != null && cur().isValue()) {
                    activate(1);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (cur() != null && cur().isValue()) {
                    activate(-1);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                activate(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                activate(1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                back();
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                close();
                return true;
            default:
                return true;   // a held panel swallows its keys
        }
    }

    private Item cur() {
        return sel >= 0 && sel < items.size() ? items.get(sel) : null;
    }

    /**
     * A pad while open: the hat, or the sticks past a generous dead zone (used
     * as a hat, since nobody wants a free-floating cursor in a table). Up/down
     * moves the selection, left/right changes a value. Auto-repeats about
     * every 220 ms, so holding scrolls instead of strobing.
     */
    boolean onMotion(MotionEvent event) {
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The stick is read only when the hat is centred, so a hat press wins over a stick that is
        // slightly tilted.
        if (Math.abs(y) < 0.5f && Math.abs(x) < 0.5f) {
            x = event.getAxisValue(MotionEvent.AXIS_X);
            y = event.getAxisValue(MotionEvent.AXIS_Y);
        }
        long t = event.getEventTime();
        if (Math.abs(y) < 0.6f && Math.abs(x) < 0.6f) {
            lastAxisMove = 0;   // released: the next push moves at once
            return true;
        }
        // Pushes at t=1000 and t=1220 both move the selection, but one at t=1100 does not. After a
        // release, lastAxisMove is 0, so the gap is always large enough and the next push acts at
        // once.
        if (t - lastAxisMove < 220) {
            return true;        // still physically held, not yet due
        }
        lastAxisMove = t;
        // Vertical wins when both axes are equal. A positive y means down, so the selection moves
        // one row down.
        if (Math.abs(y) >= Math.abs(x)) {
            move(y > 0 ? 1 : -1);
        } else if (cur() != null && cur().isValue()) {
            activate(x > 0 ? 1 : -1);
        }
        return true;
    }
}
