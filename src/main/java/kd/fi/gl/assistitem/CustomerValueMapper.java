package kd.fi.gl.assistitem;

/**
 * Maps a bd_customer to its bd_bizpartner, bos_org and the related bd_supplier.
 */
public class CustomerValueMapper extends AbstractMerchantsValueMapper {

    /**
     * Protected, so the instance comes from EntityRelationValueMapperFactory in this package.
     */
    protected CustomerValueMapper() {
    }

    @Override
    public String getFromMerchantsKey() {
        return "bd_customer";
    }

    @Override
    public String getToMerchantsKey() {
        return "bd_supplier";
    }
}
