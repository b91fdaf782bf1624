/*
 * Checks the thread's interrupt flag before every read and throws InterruptedIOException, so a
 * cancelled request stops between chunks.
 */
package app.dalnevia.sports;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HttpStoppable extends FilterInputStream{
  public HttpStoppable(InputStream source){super(source);}
  @Override public final int read()throws IOException{Http.cancelled();return in.read();}
  @Override public final int read(byte[]buffer,int offset,int length)throws IOException{Http.cancelled();return in.read(buffer,offset,length);}
}
