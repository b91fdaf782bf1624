/*
 * Counts the bytes read through an HttpStoppable stream in the public count field; page compares
 * that total with Content-Length after reading the body.
 */
package app.dalnevia.sports;

import java.io.FilterInputStream;
import java.io.IOException;

public final class HttpCounted extends FilterInputStream{
  public long count;
  public HttpCounted(HttpStoppable source){super(source);}
  @Override public final int read()throws IOException{int value=in.read();if(value>=0)count++;return value;}
  @Override public final int read(byte[]buffer,int offset,int length)throws IOException{int read=in.read(buffer,offset,length);if(read>0)count+=read;return read;}
}
