package app.dalnevia.sports;

import java.io.IOException;

/**
 * Subclasses IOException, so existing IOException handlers also catch it.
 */
public abstract class DaddySession$Closed extends IOException {
}
