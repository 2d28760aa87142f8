/*
 * A state model that passes a null settings interface to the StateModel constructor.
 */
package ly.img.android.pesdk.backend.model.state.manager;

public class ImglyState extends StateModel {
  public ImglyState() {
    super((Class) null);
  }
}
