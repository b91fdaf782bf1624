/*
 * IOException for an HTTP status of 400 or more, keeping the status in code for retry decisions.
 */
package app.dalnevia.sports;

import java.io.IOException;

public final class HttpFailure extends IOException{
  public final int code;
  public HttpFailure(int code,String url){super("HTTP "+code+" for "+url);this.code=code;}
}
