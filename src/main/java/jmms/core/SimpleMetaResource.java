/*
 * Wraps a resource and fixes its path relative to the root it was found under, computed once in
 * the constructor either from the root's URL through MetaResource.pathByUrl or from a
 * caller-supplied function. Every other Resource method delegates straight to the wrapped
 * resource, so getPath and getReal are the only behaviour this class adds.
 */
package jmms.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.function.Function;

import leap.lang.exception.NestedIOException;
import leap.lang.resource.FileResource;
import leap.lang.resource.Resource;

public class SimpleMetaResource implements MetaResource {

    /**
     * The wrapped resource; all I/O and metadata calls go to it.
     */
    private final Resource real;
    /**
     * Computed once at construction, so later changes to the root are not reflected.
     */
    private final String   path;

    public SimpleMetaResource(Resource root, Resource real) {
        this.real = real;
        // For root "file:/p/app" (a trailing slash is added if missing) and real
        // "file:/p/app/entities/user.json" this stores "entities/user.json".
        this.path = MetaResource.pathByUrl(root, real);
    }

    public SimpleMetaResource(Resource real, Function<Resource, String> pathFn) {
        this.real = real;
        // The function result is stored as is; since getPath promises never null, the function
        // must not return null.
        this.path = pathFn.apply(real);
    }

    @Override
    public Resource getReal() {
        return real;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return real.getInputStream();
    }

    @Override
    public InputStreamReader getInputStreamReader() throws NestedIOException {
        return real.getInputStreamReader();
    }

    @Override
    public InputStreamReader getInputStreamReader(Charset charset) throws NestedIOException {
        return real.getInputStreamReader(charset);
    }

    @Override
    public String getContent() throws NestedIOException {
        return real.getContent();
    }

    @Override
    public boolean exists() {
        return real.exists();
    }

    @Override
    public boolean isReadable() {
        return real.isReadable();
    }

    @Override
    public boolean isOpen() {
        return real.isOpen();
    }

    @Override
    public boolean isFile() {
        return real.isFile();
    }

    @Override
    public boolean isDirectory() {
        return real.isDirectory();
    }

    @Override
    public URL getURL() throws IOException {
        // The full URL of the underlying resource, not the relative path.
        return real.getURL();
    }

    @Override
    public String getURLString() throws IllegalStateException {
        return real.getURLString();
    }

    @Override
    public URI getURI() throws IOException {
        return real.getURI();
    }

    @Override
    public File getFile() throws NestedIOException, IllegalStateException {
        return real.getFile();
    }

    @Override
    public long contentLength() throws IOException {
        return real.contentLength();
    }

    @Override
    public long lastModified() throws IOException {
        return real.lastModified();
    }

    @Override
    public Resource createRelative(String relativePath) throws IOException {
        // Returns the resource created by the wrapped one, not a SimpleMetaResource, so the result
        // carries no root-relative path.
        return real.createRelative(relativePath);
    }

    @Override
    public FileResource toFileResource() throws IllegalStateException {
        return real.toFileResource();
    }

    @Override
    public String getFilename() {
        // The bare file name from the wrapped resource, e.g. "user.json", whereas getPath keeps
        // the directories under the root.
        return real.getFilename();
    }

    @Override
    public String getFilepath() throws IllegalStateException {
        return real.getFilepath();
    }

    @Override
    public String getClasspath() {
        return real.getClasspath();
    }

    @Override
    public String getDescription() {
        return real.getDescription();
    }

    @Override
    public String toString() {
        // Shows the underlying resource, not the relative path.
        return real.toString();
    }
}
