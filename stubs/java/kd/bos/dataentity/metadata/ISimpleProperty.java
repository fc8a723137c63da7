// Stand-in for the platform's simple (scalar) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    void setValue(Object dataEntity, Object value);
}
