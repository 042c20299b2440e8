/*
 * Windows are built by callers and handed to the game screen, which draws them and feeds them one
 * frame of keys at a time through tick. Choice windows write the chosen value into a script
 * variable and close. Shop and trade windows instead buy or sell and rebuild their list in place
 * until the leave line is chosen. The menu window saves or opens the status. close removes the
 * window from the screen only if it is still the active one, then resumes the caller's script.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog window drawn over the map. While it is open it takes the keys: up and down move the
 * choice, fire chooses or closes. Closing lets the script of the actor that opened it go on.
 */
public final class Window {
    static final int TALK = 0;
    static final int PANEL = 1;
    static final int NOTICE = 2;
    static final int CHOICE = 3;
    static final int QUEST = 4;
    static final int ITEMS = 5;
    static final int STATUS = 6;
    static final int TIMED = 7;
    static final int SUMMARY = 8;
    static final int SHOP = 9;
    static final int TRADE = 10;
    static final int MENU = 11;

    final int type;
    final String title;
    final String[] lines;
    final Actor caller;
    /**
     * Choices shown, and the value each choice puts in the script variable (its index when
     * values is null).
     */
    String[] options;
    int[] values;
    int selected;
    /**
     * -1 means no variable, and then choose stores nothing.
     */
    int resultVar = -1;
    boolean cancelable;
    Actor portrait;
    /**
     * For TIMED windows this is the top y. For the others, 1 places the window near the top and
     * any other value near the bottom.
     */
    int position;
    /**
     * Frames left before a TIMED window closes by itself.
     */
    int timer;

    Window(int type, String title, String[] lines, Actor caller) {
        this.type = type;
        this.title = title;
        this.lines = lines;
        this.caller = caller;
    }

    /**
     * Drops the empty slots from options; each choice keeps its slot number as its value.
     */
    void skipNulls() {
        if (options == null) {
            return;
        }
        ObjectList shown = new ObjectList();
        ObjectList slots = new ObjectList();
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                shown.add(options[i]);
                slots.add(new Integer(i));
            }
        }
        // Example: options {null, "A", null, "B"} with selected 3 become {"A", "B"}, values {1, 3}
        // and selected 1.
        options = new String[shown.size];
        shown.copyInto(options);
        values = new int[slots.size];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) slots.get(i)).intValue();
            // selected holds a slot number on entry and becomes an index into the shortened list.
            if (values[i] == selected) {
                selected = i;
            }
        }
        // A slot number past the shortened list falls back to the first choice.
        if (selected >= options.length) {
            selected = 0;
        }
    }

    /**
     * The shop lists every item with a price; the trade lists what the hero holds. Fire buys or
     * sells one, and the last line leaves.
     */
    static Window trade(boolean shop, Actor caller) {
        // The single line is filled with the gold total by fillTrade.
        Window window = new Window(shop ? SHOP : TRADE, shop ? "\u5546\u5e97" : "\u4ea4\u6613", new String[1], caller);
        window.fillTrade();
        return window;
    }

    private void fillTrade() {
        ObjectList names = new ObjectList();
        ObjectList ids = new ObjectList();
        for (int i = 0; i < Game.itemDefs.length; i++) {
            // The array slot i is also the item's index in inventory, and it is the value stored
            // for its line.
            ItemDef def = Game.itemDefs[i];
            if (def == null) {
                continue;
            }
            // The integer halving rounds down: a price of 15 sells for 7.
            int price = type == SHOP ? def.price : def.price / 2;
            if (def.price > 0 && (type == SHOP || Game.inventory[i] > 0)) {
                names.add(new StringBuffer(def.name).append(' ').append(price)
                        .append(type == SHOP ? "" : Game.text(" x", Game.inventory[i], "")).toString());
                ids.add(new Integer(i));
            }
        }
        // The leave line gets no entry in values, so selected == values.length means leave.
        names.add("\u79bb\u5f00");
        options = new String[names.size];
        names.copyInto(options);
        values = new int[ids.size];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) ids.get(i)).intValue();
        }
        lines[0] = Game.text("\u91d1 ", Game.gold, "");
        if (selected >= options.length) {
            // Selling the last of an item shortens the list, so the choice is pulled back onto it.
            selected = options.length - 1;
        }
    }

    /**
     * Runs one frame of the window with the key bits pressed this frame.
     */
    void tick(int pressed) {
        if (type == TIMED) {
            // Fire closes early only when skipping is enabled.
            if (--timer <= 0 || Game.skipEnabled && (pressed & 16) != 0) {
                close();
            }
            return;
        }
        if (options != null && options.length > 0) {
            if ((pressed & 4) != 0) {
                // Up wraps: with 3 options, 0 becomes 2.
                selected = (selected + options.length - 1) % options.length;
            } else if ((pressed & 8) != 0) {
                selected = (selected + 1) % options.length;
            }
        }
        // Fire is checked before cancel, so pressing both chooses.
        if ((pressed & 16) != 0) {
            choose();
        } else if (cancelable && (pressed & 64) != 0) {
            Game.scriptVars[resultVar] = -1;
            close();
        }
    }

    private void choose() {
        if (type == SHOP || type == TRADE) {
            // The leave line fails this test and falls through to close.
            if (selected < values.length) {
                ItemDef def = Game.itemDefs[values[selected]];
                if (type == SHOP && Game.gold >= def.price && Game.addItem(def.id, 1, false)) {
                    Game.gold -= def.price;
                } else if (type == TRADE) {
                    Game.removeItem(def.id, 1);
                    Game.gold += def.price / 2;
                }
                // The list and the gold line are rebuilt after every attempt, even a refused buy,
                // and the window stays open.
                fillTrade();
                return;
            }
        } else if (type == MENU) {
            if (selected == 0) {
                try {
                    Game.save();
                    Game.screen().showMessage("\u5df2\u4fdd\u5b58", false, true);
                } catch (Exception e) {
                    Game.screen().showMessage("\u4fdd\u5b58\u5931\u8d25", false, true);
                }
            } else if (selected == 1) {
                Game.showStatus(Game.screen(), caller, null);
                // Returns without closing, so the caller's script is not resumed here.
                return;
            }
        } else if (options != null && resultVar >= 0 && options.length > 0) {
            // With values set, the stored value is the slot number rather than the shown index.
            Game.scriptVars[resultVar] = (short) (values != null ? values[selected] : selected);
        }
        close();
    }

    /**
     * Takes the window off the screen and lets the waiting script go on.
     */
    public void close() {
        // closeWindow does nothing if another window has replaced this one, but the caller is
        // still resumed.
        Game.screen().closeWindow(this);
        if (caller != null) {
            caller.continueScript();
        }
    }

    void draw(Graphics g) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        // One row for each line, plus one for the title and one for each option.
        int count = lines.length + (title != null ? 1 : 0) + (options != null ? options.length : 0);
        int height = count * lineHeight + 12;
        // Example: 3 rows at a line height of 14 give a height of 54. A bottom window then starts
        // at VIEW_HEIGHT - 62.
        int top = type == TIMED ? position : position == 1 ? 24 : Game.VIEW_HEIGHT - height - 8;
        // A portrait moves the box right, to x 70, to leave room for it.
        int left = portrait != null ? 70 : 8;
        g.setColor(0x102040);
        g.fillRect(left, top, Game.VIEW_WIDTH - left - 8, height);
        g.setColor(0xffffff);
        // One pixel narrower and shorter than the fill because drawRect covers width + 1 pixels.
        g.drawRect(left, top, Game.VIEW_WIDTH - left - 9, height - 1);
        if (portrait != null) {
            // The portrait is drawn at x 36, with y at the bottom edge of the box.
            portrait.drawAt(g, 36, top + height, false, false);
        }
        int y = top + 6;
        if (title != null) {
            g.setColor(0xffe060);
            g.drawString(title, left + 6, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++, y += lineHeight) {
            if (lines[i] != null) {
                g.drawString(lines[i], left + 6, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; options != null && i < options.length; i++, y += lineHeight) {
            g.setColor(i == selected ? 0xffe060 : 0xa0a0a0);
            if (i == selected) {
                // The marker sits at left + 6 and the option text 12 px further right.
                g.drawString(">", left + 6, y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(options[i], left + 18, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
