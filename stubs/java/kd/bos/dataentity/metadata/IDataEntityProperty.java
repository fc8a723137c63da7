// Stand-in for the platform's entity property: a name and the column (alias) it maps to.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
