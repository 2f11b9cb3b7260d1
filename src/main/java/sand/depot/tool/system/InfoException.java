/*
 * Marks a message as type INFO by setting the inherited type field, optionally also url.
 */
package sand.depot.tool.system;

public class InfoException
    extends ControllableException {
  public InfoException(String msg) {
    super(msg);
    this.type = "INFO";
  }

  public InfoException(String msg, String url){
    super(msg);
    this.type = "INFO";
    this.url=url;
  }

}
