/*
 * Result of Http.page: body text, final URL after redirects and the Last-Modified, Date and Age
 * values, with negative ages stored as zero.
 */
package app.dalnevia.sports;

public final class HttpPage {
  public final String body;
  public final String url;
  public final long modified;
  public final long date;
  public final long ageSeconds;
  public final boolean permanentSameOriginRedirect;

  public HttpPage(String body,String url,long modified,long date,long ageSeconds,boolean permanentSameOriginRedirect) {
    this.permanentSameOriginRedirect=permanentSameOriginRedirect;
    this.body=body;this.url=url;this.modified=modified;this.date=date;this.ageSeconds=Math.max(0L,ageSeconds);
  }
}
