/*
 * Immutable event holding a required payload and priority plus optional product data; the code
 * field is always null. Equality and hashing use code, payload, priority and product data, where a
 * null code or null product data matches only null.
 */
package app.transport;

public final class Event<T> extends EventModel<T> {
    @Override
    public Integer getCode() {
        return code;
    }

    public final Integer code = null;
    @Override
    public T getPayload() {
        return payload;
    }
    public final T payload;
    @Override
    public Priority getPriority() {
        return priority;
    }
    public final Priority priority;
    @Override
    public ProductDataModel getProductData() {
        return productData;
    }
    public final ProductDataModel productData;

    /**
     * Rejects a null payload before checking priority, and each null throws a
     * NullPointerException. The payload is cast to T unchecked, and productData may be null.
     */
    public Event(Object payload, Priority priority, ProductData productData) {
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = (T) payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
                this.productData = productData;
            }
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Any EventModel is compared through its getters, so an instance of another subclass
            // holding the same values counts as equal.
            if (o instanceof EventModel) {
                EventModel that = (EventModel) o;
                if ((this.code == null ? that.getCode() == null : this.code.equals(that.getCode())) && this.payload.equals(that.getPayload()) && this.priority.equals(that.getPriority())) {
                    ProductDataModel ownProductData = this.productData;
                    ProductDataModel otherProductData = that.getProductData();
                    return ownProductData == null ? otherProductData == null : ownProductData.equals(otherProductData);
                }
            }

            return false;
        }
    }

    /**
     * Each step XORs in a field's hash and then multiplies by 1000003, wrapping on int overflow.
     * With code null, the first step gives 0 ^ 1000003 = 1000003 before the multiply.
     */
    public int hashCode() {
        int h = 1000003;
        int codeHash = this.code == null ? 0 : this.code.hashCode();
        int result = codeHash ^ h;
        result *= h;
        result ^= this.payload.hashCode();
        result *= h;
        result ^= this.priority.hashCode();
        result *= h;
        ProductDataModel ownProductData = this.productData;
        result ^= ownProductData == null ? 0 : ownProductData.hashCode();
        return result;
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + ", productData=" + this.productData + "}";
    }
}
