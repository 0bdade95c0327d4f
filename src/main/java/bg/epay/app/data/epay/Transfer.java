/*
 * Declares a transfer record with a read-only id and a byte state, state text and redirect URL
 * that can be read and set.
 */
package bg.epay.app.data.epay;

public interface Transfer {
  String getId();
  byte getState();
  String getStateText();
  String getRedirectUrl();
  void setState(byte state);
  void setStateText(String text);
  void setRedirectUrl(String url);
}
