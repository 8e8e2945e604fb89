package jmms.core.model;

/**
 * Identifies a deployed api.
 */
public class MetaApiKey {

}
