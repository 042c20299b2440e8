/**
 * The game menu that script op 14 opens.
 */
public final class Menu {
    /**
     * Page 1: save, status and back.
     */
    public void open(int page, Actor caller) {
        // The lines are empty. In Window.choose, option 0 saves, option 1 shows the status and any
        // other closes.
        Window window = new Window(Window.MENU, "\u83dc\u5355", new String[0], caller);
        window.options = new String[]{"\u4fdd\u5b58", "\u72b6\u6001", "\u8fd4\u56de"};
        Game.screen().open(window);
    }
}
