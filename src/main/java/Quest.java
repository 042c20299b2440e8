/**
 * A quest from quests.bin. claimed means its reward was taken, finished that it is done and
 * tracked that it shows on the map screen.
 */
public final class Quest {
    public int id;
    public String name;
    public String text;
    /**
     * A separate flag from finished and claimed.
     */
    public boolean accepted;
    public boolean claimed;
    public boolean finished;
    public boolean tracked;
}
