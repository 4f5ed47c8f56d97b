package app.transport;

import com.google.auto.value.AutoValue;

/**
 * Additional data attached to an event, identified by a product id.
 */
@AutoValue
public abstract class ProductDataModel {

  /**
   * May be null; two null ids compare as equal.
   */
  public abstract Integer getProductId();
}
