/*
 * Holds an optional product id. It is equal to any ProductDataModel whose getProductId matches,
 * where null matches only null.
 */
package app.transport;

public final class ProductData extends ProductDataModel {
    @Override
    public Integer getProductId() {
        return productId;
    }

    public final Integer productId;

    public ProductData(Integer productId) {
        this.productId = productId;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Other ProductDataModel subclasses are compared by their getter, the same way Event
            // compares its fields.
            if (o instanceof ProductDataModel) {
                ProductDataModel that = (ProductDataModel) o;
                Integer ownProductId = this.productId;
                Integer otherProductId = that.getProductId();
                return ownProductId == null ? otherProductId == null : ownProductId.equals(otherProductId);
            } else {
                return false;
            }
        }
    }

    public int hashCode() {
        int h = 1000003;
        int result = 1;
        Integer ownProductId = this.productId;
        // Multiplication binds before XOR, so this computes 1000003 ^ idHash: an id of 5 gives
        // 1000006, and a null id gives 1000003.
        result = result * h ^ (ownProductId == null ? 0 : ownProductId.hashCode());
        return result;
    }

    public String toString() {
        return "ProductData{productId=" + this.productId + "}";
    }
}
