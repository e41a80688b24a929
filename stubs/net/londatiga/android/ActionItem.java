package net.londatiga.android;

/**
 * Stand-in for QuickAction's ActionItem (net.londatiga, a copied-in library, not served by the
 * registry): one menu action, its id and the string resource of its title.
 */
public class ActionItem {
    private final int actionId;
    private final int title;

    public ActionItem(int actionId, int title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    /** The string resource of the title. */
    public int getTitle() {
        return title;
    }
}
