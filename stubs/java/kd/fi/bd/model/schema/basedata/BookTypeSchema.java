// Stand-in for the base-data module's schema of a base-data entity (only its type is used, as a property's target).
package kd.fi.bd.model.schema.basedata;

public class BookTypeSchema {
}
