package app.dalnevia.sports;

/**
 * Posted and menu actions of the multiview screen, picked by kind: 0 shows the selected spot
 * alone (or the whole wall again), 1 changes the selected spot's game, 2 adds a game in the first
 * empty spot, 3 lays the wall out again after a size change, 4 removes the selected spot, 5 leaves.
 */
public final class MultiviewActivityAction implements Runnable {
    public final MultiviewActivity activity;
    public final int kind;

    public MultiviewActivityAction(MultiviewActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MultiviewActivity a = activity;
        if (a.destroyed) return;
        switch (kind) {
            case 0:
                a.full = a.full == a.at ? -1 : a.at;
                a.layout();
                break;
            case 1:
                a.target = a.at;
                a.openPanel();
                break;
            case 2: {
                int empty = a.first(false);
                if (empty < 0) return;
                a.target = empty;
                a.openPanel();
                break;
            }
            case 3:
                a.layout();
                break;
            case 4:
                a.remove(a.at);
                break;
            default:
                a.finish();
                break;
        }
    }
}
