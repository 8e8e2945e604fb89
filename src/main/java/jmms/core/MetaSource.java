package jmms.core;

/**
 * The meta files of an app, merged from all of its roots.
 */
public interface MetaSource {

    /**
     * All files under the directory, e.g. "entities".
     */
    MetaResource[] getDirFiles(String dirName);

    /**
     * Like getDirFiles, but only the files whose names match the pattern.
     */
    MetaResource[] getDirFilesByPattern(String dirName, String filenamePattern);

    /**
     * The root files with the name and any extension, e.g. "tags" gives "tags.json".
     */
    MetaResource[] getRootFiles(String filenameWithoutExt);

    /**
     * Like getRootFiles, but selects the root files by a filename pattern.
     */
    MetaResource[] getRootFilesByPattern(String filenamePattern);

}
