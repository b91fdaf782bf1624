package app.dalnevia.sports;

/**
 * Abstract transport whose only obligation on subclasses is close.
 */
public abstract class DaddyTransport {

    public abstract void close();

}
