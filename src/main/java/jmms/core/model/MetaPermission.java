/*
 * A named permission that has only the name, title, summary and description it inherits.
 */
package jmms.core.model;

public class MetaPermission extends MetaObjNamed {

}
