/*
 * Collects files and byte arrays for an upload and turns them into one multipart/related HTTP
 * entity. The first part, named -1, is an XML description built by toString. It gives the account,
 * the operation, the part count, the total size, and each part's name and size. In MODE_BOTH the
 * data parts follow, named 0, 1, 2 in the order they were added; any other mode sends only the XML
 * part. Parts can only be added, never removed, so the XML and the data parts always describe the
 * same list.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IHttpEntityProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class NetDiskMultiPart implements IHttpEntityProvider {
    /**
     * Mode value that sends the XML description followed by every added data part.
     */
    public static final int MODE_BOTH = 0;

    /**
     * Mode value under which getHttpEntity sends the XML part alone, although the XML still lists
     * every added part.
     */
    public static final int MODE_XML = 1;

    private int operation;

    private int mode;

    private String account;

    /**
     * Insertion order fixes both the order of the uploadContentInfo entries and the numeric part
     * names.
     */
    private List<NetdiskPart> parts = new ArrayList<NetdiskPart>();

    public void addFile(File file, String mimeType) {
        NetdiskPart part = new NetdiskPart();
        part.setData(file);
        part.setMimeType(mimeType);
        // The file size is read now, so the XML reports the length at add time even if the file
        // changes before sending.
        part.setLength(file.length());
        part.setName(file.getName());
        parts.add(part);
    }

    public void addByteArray(byte[] bytes, String mimeType, String name) {
        NetdiskPart part = new NetdiskPart();
        part.setData(bytes);
        part.setMimeType(mimeType);
        part.setLength(bytes.length);
        part.setName(name);
        parts.add(part);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int type) {
        mode = type;
    }

    @Override
    public HttpEntity getHttpEntity() {
        // A fresh entity is built on each call from the current parts.
        MultipartEntity entity = new NetdiskMultipartEntity();
        entity.addPart("-1", StringBody.create(this.toString(), "text/xml", Charset.forName("utf-8")));
        if (mode == MODE_BOTH) {
            // Part names count from 0, so they do not clash with the -1 name of the XML part.
            int index = 0;
            for (NetdiskPart part : parts) {
                Object data = part.getData();
                ContentBody body = null;
                if (data instanceof File) {
                    // Only File and byte[] are stored by the add methods, so one of these two
                    // branches sets the body.
                    body = new FileBody((File)part.getData(), part.getMimeType());
                } else if (data instanceof byte[]) {
                    body = new ByteArrayBody((byte[])part.getData(), part.getMimeType(), part.getName());
                }
                entity.addPart(String.valueOf(index), body);
                index++;
            }
        }
        return entity;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<uploadFileForURL>");

        // account 节点
        sb.append("<account>");
        sb.append(escapeXml(account));
        sb.append("</account>");

        // operation节点
        sb.append("<operation>");
        sb.append(operation);
        sb.append("</operation>");

        // fileCount节点
        sb.append("<fileCount>");
        sb.append(parts.size());
        sb.append("</fileCount>");

        // totalSize节点
        long size = 0;
        // Example: a 100-byte file and a 50-byte array give fileCount 2 and totalSize 150.
        for (NetdiskPart part : parts) {
            size += part.getLength();
        }
        sb.append("<totalSize>");
        sb.append(size);
        sb.append("</totalSize>");

        // uploadContentList节点
        sb.append("<uploadContentList length=\"");
        sb.append(parts.size());
        sb.append("\">");
        for (NetdiskPart part : parts) {
            sb.append("<uploadContentInfo>");
            // contentName节点
            sb.append("<contentName>");
            sb.append(escapeXml(part.getName()));
            sb.append("</contentName>");
            // contentSize节点
            sb.append("<contentSize>");
            sb.append(part.getLength());
            sb.append("</contentSize>");
            // contentDesc节点
            sb.append("<contentDesc></contentDesc>");
            sb.append("</uploadContentInfo>");
        }
        sb.append("</uploadContentList>");

        sb.append("</uploadFileForURL>");

        String result = sb.toString();
        sb.delete(0, sb.length());
        return result;
    }

    // Escapes text placed inside an XML element; null stays null
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // Ampersands are replaced first, so the ampersand in the later &lt; and &gt; is not
        // escaped again. Quotes are left as they are because the text only goes inside elements.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Holds one data source, either a File or a byte[], with the name, MIME type and byte length
     * written into the XML description.
     */
    private static class NetdiskPart {
        private Object data;

        private String mimeType;
        
        private String name;
        
        private long length;

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Changes the Content-Type to multipart/related with the boundary in quotes, in place of the
     * parent's multipart/form-data, and adds no charset parameter.
     */
    private static class NetdiskMultipartEntity extends MultipartEntity {
        @Override
        protected String generateContentType(String boundary, Charset charset) {
            return "multipart/related;boundary=\"" + boundary + "\"";
        }
    }
}
