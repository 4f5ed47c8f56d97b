package app.transport;

import com.google.auto.value.AutoValue;

/**
 * An event carrying a payload with its code, priority and optional product data.
 *
 * @param <T> The type of the payload.
 */
@AutoValue
public abstract class EventModel<T> {

  /**
   * May be null; Event treats two null codes as equal.
   */
  public abstract Integer getCode();

  public abstract T getPayload();

  public abstract Priority getPriority();

  public abstract ProductDataModel getProductData();
}
