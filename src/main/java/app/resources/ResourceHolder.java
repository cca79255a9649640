/*
 * Resource that keeps the given source together with a new Buffer created for each instance; both
 * fields are public and final.
 */
package app.resources;

import resource.Resource;
import resource.ResourceSource;

import buffer.Buffer;

public final class ResourceHolder implements Resource {
    public final ResourceSource source;
    public final Buffer buffer;

    public ResourceHolder(ResourceSource resourceSource) {
        Buffer newBuffer = new Buffer(8);
        this.source = resourceSource;
        this.buffer = newBuffer;
    }
}
