package app.dalnevia.sports;

/** Asked by a stream check whether it should stop; Resolver.probe answers with the thread's interrupt flag. */
public interface ProbeListener {
    boolean stopped();
}
