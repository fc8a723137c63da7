package kd.fi.gl.assistitem;

/**
 * Maps a bd_supplier to its bd_bizpartner, bos_org and the related bd_customer.
 */
public class SupplierValueMapper extends AbstractMerchantsValueMapper {

    /**
     * Protected, so the instance comes from EntityRelationValueMapperFactory in this package.
     */
    protected SupplierValueMapper() {
    }

    @Override
    public String getFromMerchantsKey() {
        return "bd_supplier";
    }

    @Override
    public String getToMerchantsKey() {
        return "bd_customer";
    }
}
