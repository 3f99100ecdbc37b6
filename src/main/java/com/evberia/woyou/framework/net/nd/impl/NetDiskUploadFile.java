/*
 * Wraps a single file or byte array as an HTTP entity for an upload, with a content type made of
 * the MIME type followed by ,name= and the name. A file can be sent from a start offset. The
 * returned entity carries the id and reports progress to the observer with that offset added, so
 * positions stay relative to the whole file.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IHttpEntityProvider;
import com.evberia.woyou.framework.net.nd.MultiPartUploader;

import java.io.File;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class NetDiskUploadFile implements IHttpEntityProvider {
    private Object data;

    private String mimeType;
    
    private String name;
    
    private MultiPartUploader.UploadObserver uploadObserver;
    
    private String id;
    
    /**
     * Used only for File data; setFile without an offset leaves any earlier value in place.
     */
    private int startPos;

    public Object getData() {
        return data;
    }

    public void setFile(File data) {
        this.data = data;
    }
    
    public void setFile(File data, int startPos) {
      setFile(data);
      this.startPos = startPos;
    }

    public void setBytes(byte[] data) {
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
      this.id = id;
    }
    
    public void setUploadObserver(MultiPartUploader.UploadObserver observer) {
        uploadObserver = observer;
    }
    
    @Override
    public org.apache.http.HttpEntity getHttpEntity() {
      // Stays null when no data was set.
      org.apache.http.HttpEntity entity = null;
      if (data != null) {
        if (data instanceof File) {
          RangedFileEntity rangeEntity = new RangedFileEntity((File)data, mimeType + ",name=" + name);
          rangeEntity.setStartPos(startPos);
          entity = new HttpEntity(rangeEntity, uploadObserver);
        } else if (data instanceof byte[]) {
          ByteArrayEntity b = new ByteArrayEntity((byte[])data);
          b.setContentType(mimeType + ",name=" + name);
          entity = new HttpEntity(b, uploadObserver);
        }
      }
      return entity;
    }

    /**
     * Named like the library interface, which is why the enclosing code spells out
     * org.apache.http.HttpEntity. It reads id and startPos from the outer object when called, but
     * keeps its own reference to the observer.
     */
    private class HttpEntity extends HttpEntityWrapper implements MultiPartUploader.ProgressHttpEntity,
        MultiPartUploader.UploadObserver {
      private MultiPartUploader.UploadObserver uploadObserverCopy;

      public HttpEntity(org.apache.http.HttpEntity wrapped, MultiPartUploader.UploadObserver observer) {
        super(wrapped);
        uploadObserverCopy = observer;
      }

      @Override
      public String getId() {
        return id;
      }

      @Override
      public MultiPartUploader.UploadObserver getUploadObserver() {
        // Hands out this wrapper rather than the observer, so that every update passes through the
        // offset below.
        return (uploadObserverCopy == null ? null : this);
      }

      @Override
      public void onProgressUpdate(String id, int type, int pos, int len) {
        // Example: with startPos 4096, pos 100 and len 1000 become 4196 and 5096.
        uploadObserverCopy.onProgressUpdate(id, type, startPos + pos, startPos + len);
      }
    }

}
